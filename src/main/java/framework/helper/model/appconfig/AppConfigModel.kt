/*
 * Holds an app's configuration as read from JSON, with each property bound to a JSON field by the
 * @Key name, and lets Android components pass it around as a Parcelable. Every property is
 * lateinit, so reading one before JSON parsing or unparceling has set it throws
 * UninitializedPropertyAccessException. writeToParcel writes nested objects, strings and the
 * remote-content list in one fixed order, and the Parcel constructor reads them back in exactly
 * that order. The CREATOR companion is what Android calls to rebuild instances from a Parcel.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

// reading the values from JSON
class AppConfigModel() : Parcelable {
    
    @Key("Advertisements")
    lateinit var advertisements: Advertisements

    @Key("AppStoreLink")
    lateinit var appStoreLink: AppStoreLink

    @Key("BundleId")
    lateinit var bundleId: String

    @Key("Calendar")
    lateinit var calendar: Calendar

    @Key("Camera")
    lateinit var camera: Camera

    @Key("Comments")
    lateinit var comments: Comments

    @Key("Facebook")
    lateinit var facebook: Facebook

    @Key("Favorites")
    lateinit var favorites: Favorites

    @Key("MainViewTabBar")
    lateinit var mainViewTabBar: MainViewTabBar

    @Key("PackageName")
    lateinit var packageName: String

    @Key("ProductName")
    lateinit var productName: String

    @Key("PushNotifications")
    lateinit var pushNotifications: PushNotifications

    @Key("RadioPlayer")
    lateinit var radioPlayer: RadioPlayer

    @Key("Ratings")
    lateinit var ratings: Ratings

    /**
     * This JSON array becomes a list, so it is parceled as a typed list rather than through
     * writeParcelable like the other nested objects.
     */
    @Key("RemoteContent")
    lateinit var remoteContent: List<RemoteContent>

    @Key("Settings")
    lateinit var settings: Settings

    @Key("SideMenu")
    lateinit var sideMenu: SideMenu

    @Key("StartUp")
    lateinit var startUp: StartUp

    @Key("StreamsDetails")
    lateinit var streamsDetails: StreamsDetails

    @Key("StreamsList")
    lateinit var streamsList: StreamsList_

    @Key("Team")
    lateinit var team: String

    @Key("Twitter")
    lateinit var twitter: Twitter

    /**
     * Unlike the other keys, this one is lowercase, and it must still match the JSON exactly.
     */
    @Key("realm")
    lateinit var realm: String

    /**
     * A Parcel carries no field names, so reads must follow the write order and kinds exactly;
     * swapping two lines shifts every later value. Each !! throws NullPointerException when a
     * nested object was written as null.
     */
    constructor(parcel: Parcel) : this() {
        advertisements = parcel.readParcelable(Advertisements::class.java.classLoader)!!
        appStoreLink = parcel.readParcelable(AppStoreLink::class.java.classLoader)!!
        // Calling toString() on a null read yields the text "null", so string fields are never
        // null after unparceling.
        bundleId = parcel.readString().toString()
        calendar = parcel.readParcelable(Calendar::class.java.classLoader)!!
        camera = parcel.readParcelable(Camera::class.java.classLoader)!!
        comments = parcel.readParcelable(Comments::class.java.classLoader)!!
        facebook = parcel.readParcelable(Facebook::class.java.classLoader)!!
        favorites = parcel.readParcelable(Favorites::class.java.classLoader)!!
        mainViewTabBar = parcel.readParcelable(MainViewTabBar::class.java.classLoader)!!
        packageName = parcel.readString().toString()
        productName = parcel.readString().toString()
        pushNotifications = parcel.readParcelable(PushNotifications::class.java.classLoader)!!
        radioPlayer = parcel.readParcelable(RadioPlayer::class.java.classLoader)!!
        ratings = parcel.readParcelable(Ratings::class.java.classLoader)!!
        // Reads with RemoteContent.CREATOR directly to pair with writeTypedList, which writes a
        // count and then each element without its class name.
        remoteContent = parcel.createTypedArrayList(RemoteContent.CREATOR)!!
        settings = parcel.readParcelable(Settings::class.java.classLoader)!!
        sideMenu = parcel.readParcelable(SideMenu::class.java.classLoader)!!
        startUp = parcel.readParcelable(StartUp::class.java.classLoader)!!
        streamsDetails = parcel.readParcelable(StreamsDetails::class.java.classLoader)!!
        streamsList = parcel.readParcelable(StreamsList_::class.java.classLoader)!!
        team = parcel.readString().toString()
        twitter = parcel.readParcelable(Twitter::class.java.classLoader)!!
        realm = parcel.readString().toString()
    }

    /**
     * Every lateinit property must be set before this call or it throws; flags are passed on
     * unchanged to each nested object.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(advertisements, flags)
        parcel.writeParcelable(appStoreLink, flags)
        parcel.writeString(bundleId)
        parcel.writeParcelable(calendar, flags)
        parcel.writeParcelable(camera, flags)
        parcel.writeParcelable(comments, flags)
        parcel.writeParcelable(facebook, flags)
        parcel.writeParcelable(favorites, flags)
        parcel.writeParcelable(mainViewTabBar, flags)
        parcel.writeString(packageName)
        parcel.writeString(productName)
        parcel.writeParcelable(pushNotifications, flags)
        parcel.writeParcelable(radioPlayer, flags)
        parcel.writeParcelable(ratings, flags)
        parcel.writeTypedList(remoteContent)
        parcel.writeParcelable(settings, flags)
        parcel.writeParcelable(sideMenu, flags)
        parcel.writeParcelable(startUp, flags)
        parcel.writeParcelable(streamsDetails, flags)
        parcel.writeParcelable(streamsList, flags)
        parcel.writeString(team)
        parcel.writeParcelable(twitter, flags)
        parcel.writeString(realm)
    }

    /**
     * 0 means no file descriptors are among the parceled contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android requires on every
     * Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<AppConfigModel> {
        override fun createFromParcel(parcel: Parcel): AppConfigModel {
            return AppConfigModel(parcel)
        }

        override fun newArray(size: Int): Array<AppConfigModel?> {
            return arrayOfNulls(size)
        }
    }

}
