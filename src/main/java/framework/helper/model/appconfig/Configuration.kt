/*
 * Describes one configurable item of the app: icon, text, payload, view, visibility, cell and
 * stream types, and text size, filled from keyed config data. It also has two flags,
 * bigCameraButton and new, that carry no Key, so they are set only in code or by the parcel.
 * Strings, ints and bytes go into the parcel in one fixed order that the Parcel constructor
 * mirrors.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class Configuration() : Parcelable {
  @field:Key("IconImage")
  lateinit var iconImage: String
  @field:Key("IconId")
  var iconId: Int = 0
  @field:Key("IconText")
  var iconText: String = ""
  @field:Key("Payload")
  var payload: String = ""
  @field:Key("ViewType")
  lateinit var viewType: String
  @field:Key("Visibility")
  lateinit var visibility: String
  @field:Key("CellType")
  lateinit var cellType: String
  @field:Key("StreamType")
  lateinit var streamType: String
  var bigCameraButton: Boolean= false
  /**
   * Stays 12 when the parsed data has no TextSize entry.
   */
  @field:Key("TextSize")
  var textSize: Int = 12
  var new: Boolean= false

  constructor(parcel: Parcel) : this() {
    iconImage = parcel.readString().toString()
    iconId = parcel.readInt()
    iconText = parcel.readString().toString()
    payload = parcel.readString().toString()
    viewType = parcel.readString().toString()
    visibility = parcel.readString().toString()
    cellType = parcel.readString().toString()
    streamType = parcel.readString().toString()
    // Booleans travel as one byte: true is written as 1, and any nonzero byte reads back as true.
    bigCameraButton = parcel.readByte() != 0.toByte()
    textSize =parcel.readInt()
    new = parcel.readByte() != 0.toByte()
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(iconImage)
    parcel.writeInt(iconId)
    parcel.writeString(iconText)
    parcel.writeString(payload)
    parcel.writeString(viewType)
    parcel.writeString(visibility)
    parcel.writeString(cellType)
    parcel.writeString(streamType)
    parcel.writeByte(if (bigCameraButton) 1 else 0)
    parcel.writeInt(textSize)
    parcel.writeByte(if (new) 1 else 0)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<Configuration> {
    override fun createFromParcel(parcel: Parcel): Configuration {
      return Configuration(parcel)
    }

    override fun newArray(size: Int): Array<Configuration?> {
      return arrayOfNulls(size)
    }
  }
}
