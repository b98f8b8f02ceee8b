/*
 * Describes one configured view as a type, a title and a payload string, read from configuration
 * JSON through the Key annotations and Parcelable for passing between components.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class View_() : Parcelable {
    @Key("Payload")
    lateinit var payload: String

    @Key("Title")
    lateinit var title: String

    @Key("ViewType")
    lateinit var viewType: String

    /**
     * Reads by position in the order payload, title, viewType, which is the order writeToParcel
     * uses.
     */
    constructor(parcel: Parcel) : this() {
        payload = parcel.readString().toString()
        title = parcel.readString().toString()
        viewType = parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(payload)
        parcel.writeString(title)
        parcel.writeString(viewType)
    }

    /**
     * Returns zero because none of the contents are file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<View_> {
        override fun createFromParcel(parcel: Parcel): View_ {
            return View_(parcel)
        }

        override fun newArray(size: Int): Array<View_?> {
            return arrayOfNulls(size)
        }
    }

}
