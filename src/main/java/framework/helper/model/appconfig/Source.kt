/*
 * Carries the single Termine value of the app configuration, mapped from JSON by @Key and passed
 * between components as a one-string Parcelable whose constructor reads back what writeToParcel
 * writes.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class Source() : Parcelable {
    @Key("Termine")
    lateinit var termine: String

    constructor(parcel: Parcel) : this() {
        termine = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(termine)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Source> {
        override fun createFromParcel(parcel: Parcel): Source {
            return Source(parcel)
        }

        override fun newArray(size: Int): Array<Source?> {
            return arrayOfNulls(size)
        }
    }
}
