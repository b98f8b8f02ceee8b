/*
 * Carries the tab bar's list of Configuration entries, read from the "Configurations" JSON key by
 * @Key, through a Parcel. writeTypedList writes the count and each entry, and the Parcel
 * constructor rebuilds them with Configuration's CREATOR.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class MainViewTabBar() : Parcelable {
    @Key("Configurations")
    lateinit var configurations: List<Configuration>

    constructor(parcel: Parcel) : this() {
        // The !! fails the read if a null list was written.
        configurations = parcel.createTypedArrayList(Configuration.CREATOR)!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(configurations)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MainViewTabBar> {
        override fun createFromParcel(parcel: Parcel): MainViewTabBar {
            return MainViewTabBar(parcel)
        }

        override fun newArray(size: Int): Array<MainViewTabBar?> {
            return arrayOfNulls(size)
        }
    }
}
