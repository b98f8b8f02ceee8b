/*
 * Holds a sponsor's logo image and tap URL taken from the JSON fields named in @Key, and parcels
 * the two strings in a fixed order that the Parcel constructor reads back.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class AppSponsor() : Parcelable {
    @Key("LogoImage")
    lateinit var logoImage: String

    @Key("TapUrl")
    lateinit var tapUrl: String

    /**
     * A null string read becomes the text "null" through toString(), so neither field is left
     * null.
     */
    constructor(parcel: Parcel) : this() {
        logoImage = parcel.readString().toString()
        tapUrl = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(logoImage)
        parcel.writeString(tapUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppSponsor> {
        override fun createFromParcel(parcel: Parcel): AppSponsor {
            return AppSponsor(parcel)
        }

        override fun newArray(size: Int): Array<AppSponsor?> {
            return arrayOfNulls(size)
        }
    }

}
