/*
 * Groups the reminder data types: a wrapper holding a mutable list of entries, and serializable
 * entries carrying titles, links and notification ids.
 */
package framework.base.model

import java.io.Serializable

class ReminderData {
 data class ReminderList(
        val items: MutableList<ReminderEntry> = mutableListOf())

 /**
  * timeStampUTCInMs and notificationId have no defaults, so every caller must supply them.
  */
 data class ReminderEntry(
    val id: String = "",
    val timeStampUTC: String = "",
    val timeStampUTCInMs:Long,
        val title: String = "",
        val url: String = "",
        val keyToOpen: String = "",
        var notificationId:Int,
 var disabled:Boolean = false
) :  Serializable {
}
}
