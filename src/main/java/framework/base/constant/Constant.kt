/*
 * Shared values live in a companion object and are read without an instance: an error code, a log
 * tag, reassignable base URLs, button codes, event type ids and reload intervals.
 */
package framework.base.constant

class Constant {

    companion object {
        val ERROR = 0

        //GLOBAL VARIABLES
        var TAG = "FrameworkV2"

        //URLS
        var BASE_API = "https://api.mediaservice.example/v2/"
        var BASE_DOWNLOAD = "https://apps.mediaservice.example/"
        var BASE_API_V2 = "https://http.backend.example/v1.0/app/"
        var BASE_API_V3 = "https://api.backend.example/v1.0/"
        var BASE_CHAT = "https://chat.backend.example/api/" //old.
        var BASE_CHAT_V2 = "https://chat.backend.example/api/" //new.
        // Base of the photo upload calls (moments/prepare/, moments/commit/).
        var BASE_URI = "https://api.mediaservice.example/v2/"

        //DOWN-STREAM, PLACEHOLDER OR BUTTONS(POSITIVE, NEUTRAL, NEGATIVE)
        val NEXT = 1
        val CANCEL = 2
        val RETRY = 3

        //EVENTS
        val WEBVIEW = 1
        /**
         * Event ids reuse the numbers of the button codes above (WEBVIEW and NEXT are both 1), so
         * a value only has meaning within its own group.
         */
        val TEXTVIEW = 2
        val FACEBOOK = 3
        val TWITTER = 4
        val PHOTOSTREAM = 5
        val RSS = 6
        val USERS = 7
        val FAVORITES = 8
        val CHATS = 9
        val INSTAGRAM = 10
        val VOTING = 11
        val NOTIFICATION = 12
        val NOTIFICATION_CONTENT = 13

        val REMOTECONTENT_RELOAD_TIME = 120000
        /**
         * The debug reload interval is one twelfth of the normal one (10000 against 120000).
         */
        val REMOTECONTENT_RELOAD_TIME_DEBUG = 10000
    }
}
