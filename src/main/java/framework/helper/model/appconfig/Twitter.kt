/*
 * Holds a Twitter key pair taken from configuration JSON through the Key annotations, and is
 * Parcelable so it can be passed in an Intent or Bundle.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class Twitter() : Parcelable {
    @Key("TwitterKey")
    lateinit var twitterKey: String

    @Key("TwitterSecret")
    lateinit var twitterSecret: String

    /**
     * Reads the key first and then the secret, matching the write order below, so swapping either
     * side would swap the two values.
     */
    constructor(parcel: Parcel) : this() {
        twitterKey = parcel.readString().toString()
        twitterSecret = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(twitterKey)
        parcel.writeString(twitterSecret)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Twitter> {
        override fun createFromParcel(parcel: Parcel): Twitter {
            return Twitter(parcel)
        }

        override fun newArray(size: Int): Array<Twitter?> {
            return arrayOfNulls(size)
        }
    }

}
