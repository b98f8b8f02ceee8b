package framework.base.model

/**
 * The photos taken in the app, kept as JSON (Gson) under the preference "photo_list".
 */
class MyPhotoData {
    data class MyPhotoList(
        val items: MutableList<MyPhoto> = mutableListOf())

    data class MyPhoto(
        val nameImage: String = "",
        val dateCreated: String = "",
        val imageRating: String = "",
        val lat: String = "",
        val lon: String = "",
        val imageStreamId: String = "",
        val userId: String = "",
        val nameFile: String = ""
    )
}
