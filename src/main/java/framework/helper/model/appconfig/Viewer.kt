/*
 * Keeps two strings of the config, bound to "CanShareForeignMoments" and "CanShareOfficialMoments"
 * by @Key, and passes them through a Parcel.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class Viewer() : Parcelable {
    @Key("CanShareForeignMoments")
    lateinit var canShareForeignMoments: String

    @Key("CanShareOfficialMoments")
    lateinit var canShareOfficialMoments: String

    constructor(parcel: Parcel) : this() {
        // Read in the write order, foreign first; both are strings, so a swap would pass the type
        // checks and silently exchange the values.
        canShareForeignMoments = parcel.readString().toString()
        canShareOfficialMoments = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(canShareForeignMoments)
        parcel.writeString(canShareOfficialMoments)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Viewer> {
        override fun createFromParcel(parcel: Parcel): Viewer {
            return Viewer(parcel)
        }

        override fun newArray(size: Int): Array<Viewer?> {
            return arrayOfNulls(size)
        }
    }
}
