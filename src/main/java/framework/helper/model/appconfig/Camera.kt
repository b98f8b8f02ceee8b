/*
 * Holds the camera section of the app config, keeping each value, even UploadSearchRadius, as a
 * raw string, and parcels all five strings in a fixed order.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class Camera() : Parcelable {
    @field:Key("CanCreateNewStream")
    lateinit var canCreateNewStream: String
    @field:Key("GeoRestrictedPublishing")
    lateinit var geoRestrictedPublishing: String
    @field:Key("PublishingWithoutGeolocation")
    lateinit var publishingWithoutGeolocation: String
    @field:Key("RenderWeather")
    lateinit var renderWeather: String
    @field:Key("UploadSearchRadius")
    lateinit var uploadSearchRadius: String

    /**
     * Rebuilds a Camera by reading the five strings back in the order writeToParcel writes them;
     * since every field is a string, swapping two reads or writes puts values in the wrong fields
     * without any error.
     */
    constructor(parcel: Parcel) : this() {
        canCreateNewStream = parcel.readString().toString()
        geoRestrictedPublishing = parcel.readString().toString()
        publishingWithoutGeolocation = parcel.readString().toString()
        renderWeather = parcel.readString().toString()
        uploadSearchRadius = parcel.readString().toString()
    }

    /**
     * Every lateinit field must be assigned before this call, or reading it throws.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(canCreateNewStream)
        parcel.writeString(geoRestrictedPublishing)
        parcel.writeString(publishingWithoutGeolocation)
        parcel.writeString(renderWeather)
        parcel.writeString(uploadSearchRadius)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Camera> {
        override fun createFromParcel(parcel: Parcel): Camera {
            return Camera(parcel)
        }

        override fun newArray(size: Int): Array<Camera?> {
            return arrayOfNulls(size)
        }
    }
}
