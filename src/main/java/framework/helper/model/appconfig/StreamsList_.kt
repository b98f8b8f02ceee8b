/*
 * Carries four stream display settings, each kept as text, parsed from configuration JSON through
 * the Key annotations and moved across Android components as a Parcelable. The Parcel constructor
 * reads the fields back by position, so its order has to mirror writeToParcel exactly.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class StreamsList_() : Parcelable {
    /**
     * Typed as String like the other settings, and nothing in this class turns it into a flag.
     */
    @Key("HideUserGeneratedStreamsWhenNotLoggedIn")
    lateinit var hideUserGeneratedStreamsWhenNotLoggedIn: String

    @Key("OfficialStreamsType")
    lateinit var officialStreamsType: String

    @Key("ShowDistance")
    lateinit var showDistance: String

    @Key("StreamDetailsViewType")
    lateinit var streamDetailsViewType: String

    constructor(parcel: Parcel) : this() {
        hideUserGeneratedStreamsWhenNotLoggedIn = parcel.readString().toString()
        officialStreamsType = parcel.readString().toString()
        showDistance = parcel.readString().toString()
        streamDetailsViewType = parcel.readString().toString()
    }

    /**
     * Fails if any field was never assigned, because reading an unset lateinit property throws.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(hideUserGeneratedStreamsWhenNotLoggedIn)
        parcel.writeString(officialStreamsType)
        parcel.writeString(showDistance)
        parcel.writeString(streamDetailsViewType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StreamsList_> {
        override fun createFromParcel(parcel: Parcel): StreamsList_ {
            return StreamsList_(parcel)
        }

        override fun newArray(size: Int): Array<StreamsList_?> {
            return arrayOfNulls(size)
        }
    }

}
