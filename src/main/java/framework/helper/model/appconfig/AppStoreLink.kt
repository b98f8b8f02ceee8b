/*
 * Holds two store link strings, read from app config data under the keys "Apple" and "GooglePlay",
 * and passes them between Android components as a Parcelable by writing and reading both in one
 * fixed order.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class AppStoreLink() : Parcelable {
    @field:Key("Apple")
    lateinit var apple: String
    @field:Key("GooglePlay")
    lateinit var googlePlay: String

    /**
     * Reads the fields in the order writeToParcel wrote them; a null string comes back as the text
     * "null" because toString is applied.
     */
    constructor(parcel: Parcel) : this() {
        apple = parcel.readString().toString()
        googlePlay = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(apple)
        parcel.writeString(googlePlay)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppStoreLink> {
        override fun createFromParcel(parcel: Parcel): AppStoreLink {
            return AppStoreLink(parcel)
        }

        override fun newArray(size: Int): Array<AppStoreLink?> {
            return arrayOfNulls(size)
        }
    }
}
