/*
 * Wraps the single "Enabled" setting of the comments section as a string and parcels it as one
 * string.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class Comments() : Parcelable {
    @field:Key("Enabled")
    lateinit var enabled: String

    /**
     * A null written for enabled is read back as the text "null", since toString is called on the
     * nullable result.
     */
    constructor(parcel: Parcel) : this() {
        enabled = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(enabled)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Comments> {
        override fun createFromParcel(parcel: Parcel): Comments {
            return Comments(parcel)
        }

        override fun newArray(size: Int): Array<Comments?> {
            return arrayOfNulls(size)
        }
    }
}
