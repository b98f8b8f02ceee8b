package framework.base

import android.content.Context
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * The hello call's payload, "key=value,key=value": each pair is stored as a top-level String in
 * the stored app config (Config.STORAGE), where Config serves it; a pair without "=" is skipped.
 */
class Payload(val context: Context) {

    @Suppress("UNCHECKED_CAST")
    fun storeValues(payload: String) {
        if (payload.isEmpty()) return
        val map = LinkedHashMap<String, Any>()
        try {
            ObjectInputStream(context.openFileInput(Config.STORAGE)).use { map.putAll(it.readObject() as Map<String, Any>) }
        } catch (e: IOException) {
            // nothing stored yet: the payload alone is stored
        }
        for (pair in payload.split(",")) {
            val index = pair.indexOf("=")
            if (index > 0) map[pair.substring(0, index).trim()] = pair.substring(index + 1).trim()
        }
        ObjectOutputStream(context.openFileOutput(Config.STORAGE, Context.MODE_PRIVATE)).use { it.writeObject(map) }
    }
}
