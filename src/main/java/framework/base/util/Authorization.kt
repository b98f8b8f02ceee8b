package framework.base.util

import android.content.Context
import android.util.Base64
import androidx.preference.PreferenceManager

/**
 * The Authorization header of the app's API calls. generate(appId, deviceId) makes it from the
 * ids the register call hands out ("Basic " and base64 of "appId:deviceId") and keeps it in the
 * default preferences under "authorization"; key is null until then.
 */
class Authorization(val context: Context) {

    companion object {
        private const val PREF_KEY = "authorization"
    }

    val key: String?
        @JvmName("keyOf") get() = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY, null)

    // Java name differs from the property's getter; Kotlin callers use both forms.
    fun getKey(): String? = key

    fun generate(appId: String, deviceId: String): String {
        val key = "Basic " + Base64.encodeToString("$appId:$deviceId".toByteArray(), Base64.NO_WRAP)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY, key).apply()
        return key
    }
}
