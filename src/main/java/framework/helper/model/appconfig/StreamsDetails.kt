/*
 * Describes which stream tabs and stream address parts the app configuration shows, plus a nested
 * Viewer section, all mapped from JSON by @Key. As a Parcelable it writes a string list, five
 * strings and the Viewer in that order. The Parcel constructor reads them back in the same order,
 * so the two methods must change together.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class StreamsDetails() : Parcelable {
    @Key("AvailableTabs")
    lateinit var availableTabs: List<String>

    @Key("ShowStreamCity")
    lateinit var showStreamCity: String

    @Key("ShowStreamCountry")
    lateinit var showStreamCountry: String

    @Key("ShowStreamInfo")
    lateinit var showStreamInfo: String

    @Key("ShowStreamStreet")
    lateinit var showStreamStreet: String

    @Key("ShowStreamZip")
    lateinit var showStreamZip: String

    @Key("Viewer")
    lateinit var viewer: Viewer

    constructor(parcel: Parcel) : this() {
        availableTabs = parcel.createStringArrayList()!!
        showStreamCity = parcel.readString().toString()
        showStreamCountry = parcel.readString().toString()
        showStreamInfo = parcel.readString().toString()
        showStreamStreet = parcel.readString().toString()
        showStreamZip = parcel.readString().toString()
        // writeParcelable stores the class name ahead of the Viewer's data, so Viewer's class
        // loader is passed to resolve that class again; !! throws if a null was written.
        viewer = parcel.readParcelable<Viewer>(Viewer::class.java.classLoader)!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(availableTabs)
        parcel.writeString(showStreamCity)
        parcel.writeString(showStreamCountry)
        parcel.writeString(showStreamInfo)
        parcel.writeString(showStreamStreet)
        parcel.writeString(showStreamZip)
        // The flags are handed on so the nested Viewer is written under the same conditions as
        // this object.
        parcel.writeParcelable(viewer, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StreamsDetails> {
        override fun createFromParcel(parcel: Parcel): StreamsDetails {
            return StreamsDetails(parcel)
        }

        override fun newArray(size: Int): Array<StreamsDetails?> {
            return arrayOfNulls(size)
        }
    }
}
