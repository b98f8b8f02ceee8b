/*
 * Models the calendar section of the app config as four setting strings plus a list of Source
 * entries, filled from keyed data such as "Sources" and carried as a Parcelable. The parcel layout
 * is positional, so the Parcel constructor must read in exactly the order writeToParcel writes,
 * with the typed list between the third and fourth strings.
 */
package framework.helper.model.appconfig

import android.os.Parcel
import android.os.Parcelable

import com.google.api.client.util.Key

class Calendar: Parcelable{
  @field:Key("HideMapOnDetails")
  lateinit var hideMapOnDetails:String
  @field:Key("RemovePastEvents")
  lateinit var removePastEvents:String
  @field:Key("ShowActionSheetOnListTap")
  lateinit var showActionSheetOnListTap:String
  @field:Key("Sources")
  lateinit var sources:List<Source>
  @field:Key("UseHeaderOnSingleCalendar")
  lateinit var useHeaderOnSingleCalendar:String

  constructor(){}
  constructor(parcel: Parcel) : this() {
    hideMapOnDetails = parcel.readString().toString()
    removePastEvents = parcel.readString().toString()
    showActionSheetOnListTap = parcel.readString().toString()
    // createTypedArrayList rebuilds each element through Source.CREATOR; the !! throws if no list
    // was written in this position.
    sources = parcel.createTypedArrayList(Source.CREATOR)!!
    useHeaderOnSingleCalendar = parcel.readString().toString()
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(hideMapOnDetails)
    parcel.writeString(removePastEvents)
    parcel.writeString(showActionSheetOnListTap)
    parcel.writeTypedList(sources)
    parcel.writeString(useHeaderOnSingleCalendar)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<Calendar> {
    override fun createFromParcel(parcel: Parcel): Calendar {
      return Calendar(parcel)
    }

    override fun newArray(size: Int): Array<Calendar?> {
      return arrayOfNulls(size)
    }
  }
}
