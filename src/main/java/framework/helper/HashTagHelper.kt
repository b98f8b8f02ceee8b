package framework.helper

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Keeps the hashtags the hello call names ("#one, two #three": separated by commas or blanks) as
 * the string set "hashtags" in the default preferences, each with its leading "#".
 */
class HashTagHelper(val context: Context) {

    fun generate(hashtags: String) {
        val set = hashtags.split(",", " ", "\n").map { it.trim() }.filter { it.isNotEmpty() && it != "#" }
                .map { if (it.startsWith("#")) it else "#$it" }.toSet()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("hashtags", set).apply()
    }
}
