package framework.helper

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateHelper {

    /** The date in local time, or null when value does not match format. */
    fun getDateFromString(format: String, value: String): Date? {
        return try {
            SimpleDateFormat(format, Locale.US).parse(value)
        } catch (e: ParseException) {
            null
        }
    }
}
