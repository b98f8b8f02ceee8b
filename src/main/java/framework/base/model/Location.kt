package framework.base.model

/**
 * A selectable row of the camera flow: a photo stream (id, name) or a social network to share
 * to. checked is toggled by the row's click handler.
 */
data class Location(
    val id: String,
    val name: String,
    var checked: Boolean? = false
)
