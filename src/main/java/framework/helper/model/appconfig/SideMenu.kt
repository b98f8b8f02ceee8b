/*
 * Holds the side-menu section of the app configuration, filled by the google-api-client JSON
 * parser through the @Key names. As a Parcelable it can be passed between Android components.
 * writeToParcel and the Parcel constructor handle the nine fields in one fixed order, and CREATOR
 * rebuilds instances by calling that constructor.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class SideMenu() : Parcelable {
    @Key("DisplayCompactLegalView")
    lateinit var displayCompactLegalView: String

    @Key("DisplayLoginView")
    lateinit var displayLoginView: String

    @Key("DisplayNotificationsList")
    lateinit var displayNotificationsList: String

    @Key("DisplayOwnMomentsList")
    lateinit var displayOwnMomentsList: String

    @Key("DisplaySeperatedLegalViews")
    lateinit var displaySeperatedLegalViews: String

    @Key("DisplayUploadQueue")
    lateinit var displayUploadQueue: String

    @Key("Enabled")
    lateinit var enabled: String

    @Key("SearchStreamsEnabled")
    lateinit var searchStreamsEnabled: String

    @Key("Views")
    lateinit var views: List<View_>

    /**
     * Reads values in exactly the order writeToParcel wrote them; swapping two lines would
     * silently give fields each other's values.
     */
    constructor(parcel: Parcel) : this() {
        displayCompactLegalView = parcel.readString().toString()
        displayLoginView = parcel.readString().toString()
        displayNotificationsList = parcel.readString().toString()
        displayOwnMomentsList = parcel.readString().toString()
        displaySeperatedLegalViews = parcel.readString().toString()
        displayUploadQueue = parcel.readString().toString()
        enabled = parcel.readString().toString()
        searchStreamsEnabled = parcel.readString().toString()
        // View_.CREATOR builds each element, and the !! throws NullPointerException when the
        // parcel held no list.
        views = parcel.createTypedArrayList(View_.CREATOR)!!
    }

    /**
     * Every lateinit field must be set before this runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(displayCompactLegalView)
        parcel.writeString(displayLoginView)
        parcel.writeString(displayNotificationsList)
        parcel.writeString(displayOwnMomentsList)
        parcel.writeString(displaySeperatedLegalViews)
        parcel.writeString(displayUploadQueue)
        parcel.writeString(enabled)
        parcel.writeString(searchStreamsEnabled)
        parcel.writeTypedList(views)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the static CREATOR field by name when unparcelling, which a companion named
     * CREATOR provides.
     */
    companion object CREATOR : Parcelable.Creator<SideMenu> {
        override fun createFromParcel(parcel: Parcel): SideMenu {
            return SideMenu(parcel)
        }

        override fun newArray(size: Int): Array<SideMenu?> {
            return arrayOfNulls(size)
        }
    }
}
