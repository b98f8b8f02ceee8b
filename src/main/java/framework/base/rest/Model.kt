/*
 * Holds the data classes read from and sent to the backend and the feed services, grouped as
 * remote content pages, registration and users, photo streams, feeds, and events and video. The
 * content, user and photo stream classes are Serializable so they can travel in a Bundle, as
 * RemoteContentItem does under "data". Any type nested in a Serializable class must be
 * Serializable too, or writing it fails at runtime. Counts and flags mostly arrive as strings,
 * such as imagesTotal "0" or loginRequired "false".
 */
package framework.base.rest

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * The JSON types of ApiService. Every property has a default, so Moshi (reflectively, or through
 * the two handwritten adapters) and Gson build them with the no-argument constructor, and a
 * missing key keeps its default.
 */
object Model {

    // Remote content

    data class RemoteContent(val items: List<RemoteContentItem> = listOf()) : Serializable

    /**
     * A list of RemoteContent pages, Serializable like the pages it holds.
     */
    data class RemoteContentList(val items: List<RemoteContent> = listOf()) : Serializable

    /**
     * Model_RemoteContentItemJsonAdapter reads and writes this class; its constructor parameters
     * must keep the adapter's names, order and types.
     */
    @JsonClass(generateAdapter = true)
    data class RemoteContentItem(
            val label: String = "",
            val contentType: String = "",
            val content: String = "",
            val contentItems: MutableList<RemoteContentItemListItem>? = null,
            val image: String = "",
            val imageWidth: String = "",
            val imageHeight: String = "",
            val imageMode: String = "",
            val imageTapTarget: String = "",
            var imageTapAction: String = "",
            val url: String = "",
            val account: String = "",
            val type: String = "",
            val key: String = "",
            val tableCellType: String = "",
            val tableCellHeight: String = "",
            val tableCellSeparatorStyle: String? = null,
            val bottomButton: String = "",
            val bottomButtonTarget: String = "",
            val bottomButtonId: String = "",
            val bottomButtonBehaviour: String = "",
            val bottomButtonDateTime: String = "",
            val bottomButton1: String = "",
            val bottomButtonTarget1: String = "",
            val bottomButtonId1: String = "",
            val bottomButtonBehaviour1: String = "",
            val bottomButton2: String = "",
            val bottomButtonTarget2: String = "",
            val bottomButtonId2: String = "",
            val bottomButtonBehaviour2: String = "",
            val title: String = "",
            val visibility: String = "",
            var theme: String = "",
            val data: MutableList<RemoteContentItemListItem> = mutableListOf()
    ) : Serializable

    /** One row of a remote content item's list (table cells, scroll images). */
    data class RemoteContentItemListItem(
            val label: String = "",
            val content: String = "",
            val image: String = "",
            val url: String = ""
    ) : Serializable

    // Registration, login and users

    data class RegisterApp(val appId: String = "", val deviceId: String = "")

    /**
     * The version fields are strings, so comparing versions means parsing them first.
     */
    data class HelloApp(
            val payload: String = "",
            val currentAppVersion: String = "",
            val requiredAppVersion: String = "",
            val hashtags: String = ""
    )

    /**
     * UserLogin and User share the profile fields. UserLogin adds groups, email and active state,
     * all as strings, and in both classes contactAllowed is an Int that defaults to 0. In User,
     * avatarUrl is nullable, while UserLogin's is not.
     */
    data class UserLogin(
            val userId: String = "",
            val userGroups: String = "",
            val email: String = "",
            val isActive: String = "",
            val firstname: String = "",
            val lastname: String = "",
            val property1: String = "",
            val property2: String = "",
            val tagsOffering: String = "",
            val tagsSeekingFor: String = "",
            val avatarUrl: String = "",
            val contactAllowed: Int = 0
    ) : Serializable

    data class User(
            val userId: String = "",
            val firstname: String = "",
            val lastname: String = "",
            val property1: String = "",
            val property2: String = "",
            val tagsOffering: String = "",
            val tagsSeekingFor: String = "",
            val avatarUrl: String? = null,
            val contactAllowed: Int = 0
    ) : Serializable

    /** A user's last known location, shown as a map marker. */
    data class Car(
            val userId: String = "",
            val firstname: String = "",
            val lastname: String = "",
            val lat: Double = 0.0,
            val lon: Double = 0.0
    ) : ClusterItem {
        /**
         * The position is built from lat and lon on each read, so a car with missing coordinates
         * sits at 0.0, 0.0.
         */
        override val position: LatLng get() = LatLng(lat, lon)
        /**
         * The first and last name are joined and then trimmed, so a missing last name leaves no
         * trailing space, and with both names empty the title is the empty string rather than
         * null.
         */
        override val title: String? get() = "$firstname $lastname".trim()
        /**
         * The marker has no snippet.
         */
        override val snippet: String? get() = null
    }

    data class Tag(val name: String = "")

    data class Chat(val channelId: String = "", val userId: String = "", val lastMessage: String = "")

    data class Message(
            val senderId: String = "",
            val message: String = "",
            val created: String = ""
    )

    data class Voting(val id: String = "", val title: String = "")

    data class NotificationItem(
            val title: String = "",
            val message: String = "",
            val created: String = ""
    )

    // Photo streams and uploads

    data class PhotoStream(
            var title: String = "",
            val allAvailableStreams: MutableList<ServerStream> = mutableListOf()
    ) : Serializable

    /**
     * Wraps the stream groups under the JSON key fotoStreamList.
     */
    data class FotoStreamList(val fotoStreamList: MutableList<PhotoStream> = mutableListOf())

    /**
     * A stream of the photo stream list. The three-argument constructor makes an ad row: the
     * image name of the ad stands in streamName and its tap target in streamInfo.
     */
    data class ServerStream(
            val streamId: String = "",
            val streamName: String = "",
            val streamType: String = "",
            val imagesTotal: String = "0",
            val streamInfo: String = "",
            val thumbnail: String = "",
            val media: List<ServerStreamMedia> = listOf()
    ) : Serializable {
        /**
         * Only streamType, streamName and streamInfo are set; every other field keeps its default,
         * so imagesTotal is "0" and media is empty.
         */
        constructor(streamType: String, adImageName: String, streamInfo: String) :
                this(streamName = adImageName, streamType = streamType, streamInfo = streamInfo)
    }

    /**
     * rating defaults to the string "0", like imagesTotal.
     */
    data class ServerStreamMedia(
            val URL: String = "",
            val rating: String = "0",
            val createdUtc: String = "",
            val userComment: String = ""
    ) : Serializable

    /**
     * Both fields are strings and default to empty.
     */
    data class ImageInitUpload(val picture: String = "", val thumbnail: String = "")

    /**
     * For the IMAGE type, openImage is given this class serialized by Gson, which holds only the
     * url field.
     */
    data class Image(val url: String = "")

    // Instagram (old API) and other feeds

    data class Instagram(
            val imageUrl: String = "",
            val captionText: String = "",
            val carousel_media: List<CarouselMedia> = listOf()
    )

    /**
     * InstagramFragment maps each response of this type to its items.
     */
    data class InstagramList(val items: List<Instagram> = listOf())

    /**
     * Both carousel levels are nullable, so an entry without images or without standard_resolution
     * reads as null instead of a default object, and every level must be checked before use.
     */
    data class CarouselMedia(val images: CarouselImages? = null)

    /**
     * standard_resolution keeps its JSON key as the property name, as carousel_media does above.
     */
    data class CarouselImages(val standard_resolution: CarouselImage? = null)

    /**
     * The image address, empty when missing.
     */
    data class CarouselImage(val url: String = "")

    // Events, video

    @JsonClass(generateAdapter = true)
    data class Anmeldung(
            val id: String = "",
            val app: String = "",
            val vorname: String = "",
            val nachname: String = "",
            val email: String = "",
            val firma: String = "",
            val created: String = "",
            val anzPersonen: String = ""
    )

    /**
     * loginRequired and ticketRequired are strings that default to "false", so they have to be
     * compared as text.
     */
    data class OTTMovie(
            val id: String = "",
            val title: String = "",
            val description: String = "",
            val image: String = "",
            val date: String = "",
            val movieUrl: String = "",
            val loginRequired: String = "false",
            val ticketRequired: String = "false"
    )

    /**
     * Holds the files of a video; an absent list reads as empty.
     */
    data class VimeoData(val files: List<VimeoFile> = listOf())

    /**
     * Each file carries its type, quality and link as strings, each empty when missing.
     */
    data class VimeoFile(val type: String = "", val quality: String = "", val link: String = "")
}
