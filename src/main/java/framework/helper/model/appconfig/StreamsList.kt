/*
 * Holds one ad entry's six text fields, filled from configuration JSON through the Key annotations
 * and passed between Android components as a Parcelable. A Parcel carries no field names, so
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class StreamsList() : Parcelable {
    @Key("AdId")
    lateinit var adId: String

    @Key("MediaImageName")
    lateinit var mediaImageName: String

    @Key("MediaImageUrl")
    lateinit var mediaImageUrl: String

    @Key("StreamPosition")
    lateinit var streamPosition: String

    @Key("TapTarget")
    lateinit var tapTarget: String

    @Key("TapTargetUrl")
    lateinit var tapTargetUrl: String

    /**
     * Reads back in exactly the order writeToParcel wrote, so a new field has to be added at the
     * same position in both places.
     */
    constructor(parcel: Parcel) : this() {
        adId = parcel.readString().toString()
        mediaImageName = parcel.readString().toString()
        mediaImageUrl = parcel.readString().toString()
        streamPosition = parcel.readString().toString()
        tapTarget = parcel.readString().toString()
        tapTargetUrl = parcel.readString().toString()
    }

    /**
     * Every lateinit field must be assigned before this runs, because reading an unset one throws.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adId)
        parcel.writeString(mediaImageName)
        parcel.writeString(mediaImageUrl)
        parcel.writeString(streamPosition)
        parcel.writeString(tapTarget)
        parcel.writeString(tapTargetUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StreamsList> {
        override fun createFromParcel(parcel: Parcel): StreamsList {
            return StreamsList(parcel)
        }

        override fun newArray(size: Int): Array<StreamsList?> {
            return arrayOfNulls(size)
        }
    }

}
