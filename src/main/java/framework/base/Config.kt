package framework.base

import android.content.Context
import java.io.IOException
import java.io.ObjectInputStream

/**
 * Reads a stored config. STORAGE is the app config the app keeps in its files, map_any.txt (a
 * serialized Map<String, Any> written at start, with the hello payload's values added by
 * Payload). Call load() before reading; getString gives a top-level value, or "" when it is
 * missing or no config is stored.
 */
class Config(val context: Context, val type: String) {

    companion object {
        val STORAGE = "map_any.txt"
    }

    private var mMap: Map<String, Any> = HashMap()

    @Suppress("UNCHECKED_CAST")
    fun load(): Config {
        mMap = try {
            ObjectInputStream(context.openFileInput(type)).use { it.readObject() as Map<String, Any> }
        } catch (e: IOException) {
            HashMap()
        }
        return this
    }

    fun getString(key: String): String {
        return mMap[key]?.toString() ?: ""
    }
}
