/*
 * Parsed by @Key from the "Enabled" entry of its config section and parcelled as one string;
 * nothing here reads the value as true or false.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class Ratings() : Parcelable {
    @Key("Enabled")
    lateinit var enabled: String

    constructor(parcel: Parcel) : this() {
        // Reads back the one string that writeToParcel writes.
        enabled = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(enabled)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Ratings> {
        override fun createFromParcel(parcel: Parcel): Ratings {
            return Ratings(parcel)
        }

        override fun newArray(size: Int): Array<Ratings?> {
            return arrayOfNulls(size)
        }
    }
}
