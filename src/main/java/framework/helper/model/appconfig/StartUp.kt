/*
 * Keeps the start-up settings of the app configuration, mapped from JSON by @Key and moved between
 * components as a Parcelable holding a string, a string list and a string.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class StartUp() : Parcelable {
    @Key("AbortAppStartWithoutGeoPosition")
    lateinit var abortAppStartWithoutGeoPosition: String

    @Key("Sequences")
    lateinit var sequences: List<String>

    @Key("SplashPageAdDelay")
    lateinit var splashPageAdDelay: String

    /**
     * Mirrors writeToParcel in order; createStringArrayList pairs with writeStringList, and the !!
     * throws if no list was written.
     */
    constructor(parcel: Parcel) : this() {
        abortAppStartWithoutGeoPosition = parcel.readString().toString()
        sequences = parcel.createStringArrayList()!!
        splashPageAdDelay = parcel.readString().toString()
    }

    /**
     * All three lateinit fields must be set before this is called.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(abortAppStartWithoutGeoPosition)
        parcel.writeStringList(sequences)
        parcel.writeString(splashPageAdDelay)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StartUp> {
        override fun createFromParcel(parcel: Parcel): StartUp {
            return StartUp(parcel)
        }

        override fun newArray(size: Int): Array<StartUp?> {
            return arrayOfNulls(size)
        }
    }
}
