/*
 * Converts Model.RemoteContentItem to and from a flat JSON object with Moshi. Field adapters are
 * built once in the constructor and shared by both directions. fromJson reads each key into a
 * local variable matched by its position in options. It then copies a default-constructed
 * RemoteContentItem, replacing only the fields that were read. toJson writes every field, in a
 * fixed order, with the same adapters.
 */
package framework.base.rest

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Needs a Moshi instance only to resolve the String and list adapters, so any custom adapter
 * registered for RemoteContentItemListItem is used for the two list fields.
 */
class Model_RemoteContentItemJsonAdapter(moshi: Moshi) : JsonAdapter<Model.RemoteContentItem>() {
  /**
   * selectName returns a key's position in this list, and the when branches in fromJson depend on
   * that position, so order matters: "image" is index 4 and lands in branch 4. A new key must be
   * appended here and given a branch with the same number.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("label", "contentType",
      "content", "contentItems", "image", "imageWidth", "imageHeight", "imageMode",
      "imageTapTarget", "imageTapAction", "url", "account", "type", "key", "tableCellType",
      "tableCellHeight", "tableCellSeparatorStyle", "bottomButton", "bottomButtonTarget",
      "bottomButtonId", "bottomButtonBehaviour", "bottomButtonDateTime", "bottomButton1",
      "bottomButtonTarget1", "bottomButtonId1", "bottomButtonBehaviour1", "bottomButton2",
      "bottomButtonTarget2", "bottomButtonId2", "bottomButtonBehaviour2", "title", "visibility",
      "theme", "data")

  /**
   * One adapter serves every non-nullable string field, even though it was created with the name
   * "label". When it yields null for a JSON null, the elvis in each branch turns that into a
   * JsonDataException.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "label")

  /**
   * Used only for contentItems, whose declared type is a nullable list, so a JSON null is stored
   * rather than rejected.
   */
  private val nullableMutableListOfRemoteContentItemListItemAdapter:
      JsonAdapter<MutableList<Model.RemoteContentItemListItem>?> = moshi.adapter(Types.newParameterizedType(
      List::class.java, Model.RemoteContentItemListItem::class.java), emptySet(), "contentItems")

  /**
   * Used only for tableCellSeparatorStyle, the one string field where a JSON null is kept as a
   * real value.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "tableCellSeparatorStyle")

  /**
   * Used only for data, which may not be null; a JSON null there is rejected in fromJson.
   */
  private val mutableListOfRemoteContentItemListItemAdapter:
      JsonAdapter<MutableList<Model.RemoteContentItemListItem>> =
      moshi.adapter(Types.newParameterizedType(MutableList::class.java,
      Model.RemoteContentItemListItem::class.java), emptySet(), "data")

  override fun toString(): String = "GeneratedJsonAdapter(Model.RemoteContentItem)"

  /**
   * Throws JsonDataException when a non-nullable key holds null. Missing keys are not an error:
   * they simply keep the value from the no-argument RemoteContentItem.
   */
  override fun fromJson(reader: JsonReader): Model.RemoteContentItem {
    // A null local means "key not seen", because the non-nullable branches below never store null.
    var label: String? = null
    var contentType: String? = null
    var content: String? = null
    var contentItems: MutableList<Model.RemoteContentItemListItem>? = null
    var image: String? = null
    var imageWidth: String? = null
    var imageHeight: String? = null
    var imageMode: String? = null
    var imageTapTarget: String? = null
    var imageTapAction: String? = null
    var url: String? = null
    var account: String? = null
    var type: String? = null
    var key: String? = null
    var tableCellType: String? = null
    var tableCellHeight: String? = null
    var tableCellSeparatorStyle: String? = null
    var bottomButton: String? = null
    var bottomButtonTarget: String? = null
    var bottomButtonId: String? = null
    var bottomButtonBehaviour: String? = null
    var bottomButtonDateTime: String? = null
    var bottomButton1: String? = null
    var bottomButtonTarget1: String? = null
    var bottomButtonId1: String? = null
    var bottomButtonBehaviour1: String? = null
    var bottomButton2: String? = null
    var bottomButtonTarget2: String? = null
    var bottomButtonId2: String? = null
    var bottomButtonBehaviour2: String? = null
    var title: String? = null
    var visibility: String? = null
    var theme: String? = null
    var data: MutableList<Model.RemoteContentItemListItem>? = null

    // For the two nullable fields, null cannot mean "absent", so these flags record whether the
    // key appeared. For example, {"contentItems": null} sets contentItems to null with the flag
    // true, so the result holds null. If the key is omitted, the result keeps the default list.
    var contentItems_isSet = false
    var tableCellSeparatorStyle_isSet = false

    // The input must be a JSON object; beginObject fails on any other token.
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key appears twice, the later value overwrites the earlier one, because each branch
      // simply reassigns its local.
      when (reader.selectName(options)) {
        // For {"label": null}, the adapter yields null and this throws with a path such as
        // $.label, ending the whole parse.
        0 -> label = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'label' was null at ${reader.path}")
        1 -> contentType = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'contentType' was null at ${reader.path}")
        2 -> content = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'content' was null at ${reader.path}")
        3 -> {
          // No null check here: a JSON null is a legal value for contentItems.
          contentItems = nullableMutableListOfRemoteContentItemListItemAdapter.fromJson(reader)
          contentItems_isSet = true
        }
        4 -> image = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'image' was null at ${reader.path}")
        5 -> imageWidth = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'imageWidth' was null at ${reader.path}")
        // Same null rule as the other string fields, just written on one line.
        6 -> imageHeight = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'imageHeight' was null at ${reader.path}")
        7 -> imageMode = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'imageMode' was null at ${reader.path}")
        8 -> imageTapTarget = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'imageTapTarget' was null at ${reader.path}")
        9 -> imageTapAction = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'imageTapAction' was null at ${reader.path}")
        10 -> url = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'url' was null at ${reader.path}")
        11 -> account = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'account' was null at ${reader.path}")
        12 -> type = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
        13 -> key = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'key' was null at ${reader.path}")
        14 -> tableCellType = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'tableCellType' was null at ${reader.path}")
        15 -> tableCellHeight = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'tableCellHeight' was null at ${reader.path}")
        16 -> {
          // Accepts null like contentItems; the flag below is what lets an explicit null override
          // the default.
          tableCellSeparatorStyle = nullableStringAdapter.fromJson(reader)
          tableCellSeparatorStyle_isSet = true
        }
        17 -> bottomButton = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButton' was null at ${reader.path}")
        18 -> bottomButtonTarget = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButtonTarget' was null at ${reader.path}")
        19 -> bottomButtonId = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButtonId' was null at ${reader.path}")
        20 -> bottomButtonBehaviour = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButtonBehaviour' was null at ${reader.path}")
        21 -> bottomButtonDateTime = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButtonDateTime' was null at ${reader.path}")
        22 -> bottomButton1 = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButton1' was null at ${reader.path}")
        23 -> bottomButtonTarget1 = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButtonTarget1' was null at ${reader.path}")
        24 -> bottomButtonId1 = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButtonId1' was null at ${reader.path}")
        25 -> bottomButtonBehaviour1 = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButtonBehaviour1' was null at ${reader.path}")
        26 -> bottomButton2 = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButton2' was null at ${reader.path}")
        27 -> bottomButtonTarget2 = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButtonTarget2' was null at ${reader.path}")
        28 -> bottomButtonId2 = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButtonId2' was null at ${reader.path}")
        29 -> bottomButtonBehaviour2 = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomButtonBehaviour2' was null at ${reader.path}")
        30 -> title = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'title' was null at ${reader.path}")
        31 -> visibility = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'visibility' was null at ${reader.path}")
        32 -> theme = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'theme' was null at ${reader.path}")
        // data is read as a list of RemoteContentItemListItem and, unlike contentItems, rejects a
        // JSON null.
        33 -> data = mutableListOfRemoteContentItemListItemAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'data' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // On -1, selectName has not consumed the name, so skipName must come first. skipValue
          // then discards the whole value, including nested objects or arrays, and the loop
          // resumes at the next key.
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace; the object must be fully read before the result is built.
    reader.endObject()

    // Needs RemoteContentItem to be constructible with no arguments. Its defaults supply every
    // field whose key was missing from the JSON.
    val result = Model.RemoteContentItem()
    // Each field takes the parsed value when present, else the default. For example,
    // {"title":"A","unknownKey":1} gives title "A" and every other field its default; the unknown
    // key was skipped.
    return result.copy(
        label = label ?: result.label,
        contentType = contentType ?: result.contentType,
        content = content ?: result.content,
        contentItems = if (contentItems_isSet) contentItems else result.contentItems,
        image = image ?: result.image,
        imageWidth = imageWidth ?: result.imageWidth,
        imageHeight = imageHeight ?: result.imageHeight,
        imageMode = imageMode ?: result.imageMode,
        imageTapTarget = imageTapTarget ?: result.imageTapTarget,
        imageTapAction = imageTapAction ?: result.imageTapAction,
        url = url ?: result.url,
        account = account ?: result.account,
        type = type ?: result.type,
        key = key ?: result.key,
        tableCellType = tableCellType ?: result.tableCellType,
        tableCellHeight = tableCellHeight ?: result.tableCellHeight,
        tableCellSeparatorStyle = if (tableCellSeparatorStyle_isSet) tableCellSeparatorStyle else
            result.tableCellSeparatorStyle,
        bottomButton = bottomButton ?: result.bottomButton,
        bottomButtonTarget = bottomButtonTarget ?: result.bottomButtonTarget,
        bottomButtonId = bottomButtonId ?: result.bottomButtonId,
        bottomButtonBehaviour = bottomButtonBehaviour ?: result.bottomButtonBehaviour,
        bottomButtonDateTime = bottomButtonDateTime ?: result.bottomButtonDateTime,
        bottomButton1 = bottomButton1 ?: result.bottomButton1,
        bottomButtonTarget1 = bottomButtonTarget1 ?: result.bottomButtonTarget1,
        bottomButtonId1 = bottomButtonId1 ?: result.bottomButtonId1,
        bottomButtonBehaviour1 = bottomButtonBehaviour1 ?: result.bottomButtonBehaviour1,
        bottomButton2 = bottomButton2 ?: result.bottomButton2,
        bottomButtonTarget2 = bottomButtonTarget2 ?: result.bottomButtonTarget2,
        bottomButtonId2 = bottomButtonId2 ?: result.bottomButtonId2,
        bottomButtonBehaviour2 = bottomButtonBehaviour2 ?: result.bottomButtonBehaviour2,
        title = title ?: result.title,
        visibility = visibility ?: result.visibility,
        theme = theme ?: result.theme,
        data = data ?: result.data)
  }

  /**
   * A null value throws NullPointerException instead of writing JSON null. Callers that need null
   * output must use the nullSafe() wrapper, as the message says.
   */
  override fun toJson(writer: JsonWriter, value: Model.RemoteContentItem?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    // Every key is always written, including those that still hold defaults, in the same order as
    // options. Output therefore never depends on which keys the input had.
    writer.beginObject()
    writer.name("label")
    stringAdapter.toJson(writer, value.label)
    writer.name("contentType")
    stringAdapter.toJson(writer, value.contentType)
    writer.name("content")
    stringAdapter.toJson(writer, value.content)
    writer.name("contentItems")
    // Can write JSON null, which fromJson reads back as an explicit null because the key is
    // present.
    nullableMutableListOfRemoteContentItemListItemAdapter.toJson(writer, value.contentItems)
    writer.name("image")
    stringAdapter.toJson(writer, value.image)
    writer.name("imageWidth")
    stringAdapter.toJson(writer, value.imageWidth)
    writer.name("imageHeight")
    stringAdapter.toJson(writer, value.imageHeight)
    writer.name("imageMode")
    stringAdapter.toJson(writer, value.imageMode)
    writer.name("imageTapTarget")
    stringAdapter.toJson(writer, value.imageTapTarget)
    writer.name("imageTapAction")
    stringAdapter.toJson(writer, value.imageTapAction)
    writer.name("url")
    stringAdapter.toJson(writer, value.url)
    writer.name("account")
    stringAdapter.toJson(writer, value.account)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("key")
    stringAdapter.toJson(writer, value.key)
    writer.name("tableCellType")
    stringAdapter.toJson(writer, value.tableCellType)
    writer.name("tableCellHeight")
    stringAdapter.toJson(writer, value.tableCellHeight)
    writer.name("tableCellSeparatorStyle")
    // May also write null; on reading, the isSet flag keeps that null instead of restoring the
    // default.
    nullableStringAdapter.toJson(writer, value.tableCellSeparatorStyle)
    writer.name("bottomButton")
    stringAdapter.toJson(writer, value.bottomButton)
    writer.name("bottomButtonTarget")
    stringAdapter.toJson(writer, value.bottomButtonTarget)
    writer.name("bottomButtonId")
    stringAdapter.toJson(writer, value.bottomButtonId)
    writer.name("bottomButtonBehaviour")
    stringAdapter.toJson(writer, value.bottomButtonBehaviour)
    writer.name("bottomButtonDateTime")
    stringAdapter.toJson(writer, value.bottomButtonDateTime)
    writer.name("bottomButton1")
    stringAdapter.toJson(writer, value.bottomButton1)
    writer.name("bottomButtonTarget1")
    stringAdapter.toJson(writer, value.bottomButtonTarget1)
    writer.name("bottomButtonId1")
    stringAdapter.toJson(writer, value.bottomButtonId1)
    writer.name("bottomButtonBehaviour1")
    stringAdapter.toJson(writer, value.bottomButtonBehaviour1)
    writer.name("bottomButton2")
    stringAdapter.toJson(writer, value.bottomButton2)
    writer.name("bottomButtonTarget2")
    stringAdapter.toJson(writer, value.bottomButtonTarget2)
    writer.name("bottomButtonId2")
    stringAdapter.toJson(writer, value.bottomButtonId2)
    writer.name("bottomButtonBehaviour2")
    stringAdapter.toJson(writer, value.bottomButtonBehaviour2)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("visibility")
    stringAdapter.toJson(writer, value.visibility)
    writer.name("theme")
    stringAdapter.toJson(writer, value.theme)
    writer.name("data")
    // Written with the MutableList adapter, the same one fromJson uses for data, so the field
    // round-trips symmetrically.
    mutableListOfRemoteContentItemListItemAdapter.toJson(writer, value.data)
    // Closes the object opened by beginObject; the writer rejects unbalanced calls.
    writer.endObject()
  }
}
