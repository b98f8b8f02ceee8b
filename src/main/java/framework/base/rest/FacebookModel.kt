package framework.base.rest

/**
 * A Facebook post attachment: its media image address.
 */
object FacebookModel {

    data class FacebookItemAttachement(val media: Media = Media())

    data class Media(val image: Image = Image())

    data class Image(val src: String = "")
}
