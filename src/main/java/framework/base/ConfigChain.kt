package framework.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Walks a JSON config from the assets ("appconfig", "apptheme" or another theme, by name):
 * load(name) then reset() to the root, getMap(key) / getArray(key) / getArrayItem(index) to go
 * down, and getString / getBoolean / getDrawable to read into mString / mBoolean / mDrawable.
 * getColor returns the colour, or -1 when the key is missing or not a colour. A step to a missing
 * key leads to an empty map, so every read below it gives its default.
 */
class ConfigChain(val context: Context?) {

    companion object {
        val APPCONFIG = "appconfig"
        val APPTHEME = "apptheme"
    }

    private var mRoot: Map<String, Any> = HashMap()
    var mMap: Map<String, Any> = HashMap()
    private var mArray: List<Any> = ArrayList()

    var mString: String = ""
    var mBoolean: Boolean = false
    var mDrawable: Drawable? = null

    /**
     * An empty name, or a name without its own file in the assets, loads "apptheme".
     */
    fun load(name: String): ConfigChain {
        mRoot = read(name.ifEmpty { APPTHEME }) ?: read(APPTHEME) ?: HashMap()
        return reset()
    }

    fun reset(): ConfigChain {
        mMap = mRoot
        mArray = ArrayList()
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun getMap(key: String): ConfigChain {
        mMap = mMap[key] as? Map<String, Any> ?: HashMap()
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun getArray(key: String): ConfigChain {
        mArray = mMap[key] as? List<Any> ?: ArrayList()
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun getArrayItem(index: Int): ConfigChain {
        mMap = mArray.getOrNull(index) as? Map<String, Any> ?: HashMap()
        return this
    }

    fun getString(key: String): ConfigChain {
        mString = mMap[key]?.toString() ?: ""
        return this
    }

    /**
     * Takes a JSON boolean or the strings "true" / "false" (any case); anything else gives the
     * default.
     */
    fun getBoolean(key: String, default: Boolean): ConfigChain {
        val value = mMap[key]
        mBoolean = when {
            value is Boolean -> value
            value is String && value.equals("true", true) -> true
            value is String && value.equals("false", true) -> false
            else -> default
        }
        return this
    }

    /**
     * The value names a drawable of the app; null when it is empty or no such drawable exists.
     */
    fun getDrawable(key: String): ConfigChain {
        val name = mMap[key]?.toString() ?: ""
        mDrawable = null
        if (name.isNotEmpty() && context != null) {
            val id = context.resources.getIdentifier(name, "drawable", context.packageName)
            if (id != 0) mDrawable = ResourcesCompat.getDrawable(context.resources, id, null)
        }
        return this
    }

    /**
     * "#RRGGBB" or "#AARRGGBB" (or a colour name Color.parseColor knows).
     */
    fun getColor(key: String): Int {
        val value = mMap[key]?.toString() ?: return -1
        return try {
            Color.parseColor(value.trim())
        } catch (e: RuntimeException) {
            // IllegalArgumentException, or StringIndexOutOfBoundsException for an empty value
            -1
        }
    }

    private fun read(name: String): Map<String, Any>? {
        val assets = context?.assets ?: return null
        return try {
            val json = assets.open("$name.json").bufferedReader().use { it.readText() }
            toMap(JSONObject(json))
        } catch (e: java.io.IOException) {
            null
        }
    }

    private fun toMap(json: JSONObject): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        for (key in json.keys()) map[key] = toValue(json.get(key))
        return map
    }

    private fun toValue(value: Any): Any = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
        else -> value
    }
}
