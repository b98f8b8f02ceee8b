/*
 * Holds the "StreamsList" entries of the config's advertisement section, filled from JSON by
 * google-api-client's @Key names. It carries them across a Parcel as a typed list, rebuilt with
 * the entries' own CREATOR.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class Advertisements() : Parcelable {
    @Key("StreamsList")
    lateinit var streamsList: List<StreamsList>

    constructor(parcel: Parcel) : this() {
        // The !! fails the read if the parcel held a null list.
        streamsList = parcel.createTypedArrayList(StreamsList.CREATOR)!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(streamsList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Advertisements> {
        override fun createFromParcel(parcel: Parcel): Advertisements {
            return Advertisements(parcel)
        }

        override fun newArray(size: Int): Array<Advertisements?> {
            return arrayOfNulls(size)
        }
    }
}
