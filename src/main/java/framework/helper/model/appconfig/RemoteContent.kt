/*
 * Pairs a content "Key" with its "Url", both strings filled by @Key from JSON, and moves the pair
 * through a Parcel.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class RemoteContent() : Parcelable {
    @Key("Key")
    lateinit var key: String

    @Key("Url")
    lateinit var url: String

    constructor(parcel: Parcel) : this() {
        // Reads follow the write order, key then url; if swapped, the two values would trade
        // places in the copy.
        key = parcel.readString().toString()
        url = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RemoteContent> {
        override fun createFromParcel(parcel: Parcel): RemoteContent {
            return RemoteContent(parcel)
        }

        override fun newArray(size: Int): Array<RemoteContent?> {
            return arrayOfNulls(size)
        }
    }
}
