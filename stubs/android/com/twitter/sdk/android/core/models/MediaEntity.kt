// Stand-in for Twitter Kit's media model (the SDK is not served): only the field the app reads,
// under the name the Twitter API gives it, so Gson reads it from a tweet's entities.media.
package com.twitter.sdk.android.core.models

import com.google.gson.annotations.SerializedName

class MediaEntity(@SerializedName("media_url_https") val mediaUrlHttps: String = "")
