/*
 * Keeps the "Enabled" string of its config section as parsed by @Key. writeToParcel and the Parcel
 * constructor move exactly that one string, so both sides stay in step.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class Favorites() : Parcelable {
    @Key("Enabled")
    lateinit var enabled: String

    constructor(parcel: Parcel) : this() {
        // readString() returns String?; toString() makes it non-null, turning a null into "null".
        enabled = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(enabled)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Favorites> {
        override fun createFromParcel(parcel: Parcel): Favorites {
            return Favorites(parcel)
        }

        override fun newArray(size: Int): Array<Favorites?> {
            return arrayOfNulls(size)
        }
    }
}
