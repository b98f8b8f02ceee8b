/*
 * Holds four string switches of the settings section, each under its own JSON key via @Key, and
 * sends them through a Parcel as four strings in a fixed order. Nothing here converts the strings
 * to booleans; the Parcel constructor restores them in the order writeToParcel writes.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class Settings() : Parcelable {
    @Key("AddLoginView")
    lateinit var addLoginView: String

    @Key("RemoveLegalViews")
    lateinit var removeLegalViews: String

    @Key("RemoveSaveToApp")
    lateinit var removeSaveToApp: String

    @Key("RemoveSaveToPhotoalbum")
    lateinit var removeSaveToPhotoalbum: String

    constructor(parcel: Parcel) : this() {
        // The order must match writeToParcel line for line: addLoginView, removeLegalViews,
        // removeSaveToApp, removeSaveToPhotoalbum.
        addLoginView = parcel.readString().toString()
        removeLegalViews = parcel.readString().toString()
        removeSaveToApp = parcel.readString().toString()
        removeSaveToPhotoalbum = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(addLoginView)
        parcel.writeString(removeLegalViews)
        parcel.writeString(removeSaveToApp)
        parcel.writeString(removeSaveToPhotoalbum)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Settings> {
        override fun createFromParcel(parcel: Parcel): Settings {
            return Settings(parcel)
        }

        override fun newArray(size: Int): Array<Settings?> {
            return arrayOfNulls(size)
        }
    }
}
