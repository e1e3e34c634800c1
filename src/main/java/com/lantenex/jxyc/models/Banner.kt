/*
 * Banner record with an id and nullable text and integer fields that Android can write to and
 * rebuild from a Parcel.
 */
package com.lantenex.jxyc.models

import android.os.Parcel
import android.os.Parcelable

data class Banner(val id: String = ""): Parcelable {
  var title: String? = ""
  var bannerImg: String? = ""
  var coverImg: String? = ""
  var urlHtml: String? = ""
  var content: String? = ""
  var urlType: Int? = 0
  var state: Int? = 0

  /**
   * Reads fields in exactly the order writeToParcel writes them; changing one order without the
   * other shifts every later field.
   */
  constructor(parcel: Parcel) : this(parcel.readString()) {
    title = parcel.readString()
    bannerImg = parcel.readString()
    coverImg = parcel.readString()
    urlHtml = parcel.readString()
    content = parcel.readString()
    // urlType and state go through writeValue and readValue so a null survives the round trip, and
    // as? Int yields null for anything that is not an Int.
    urlType = parcel.readValue(Int::class.java.classLoader) as? Int
    state = parcel.readValue(Int::class.java.classLoader) as? Int
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(id)
    parcel.writeString(title)
    parcel.writeString(bannerImg)
    parcel.writeString(coverImg)
    parcel.writeString(urlHtml)
    parcel.writeString(content)
    parcel.writeValue(urlType)
    parcel.writeValue(state)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<Banner> {
    override fun createFromParcel(parcel: Parcel): Banner {
      return Banner(parcel)
    }

    override fun newArray(size: Int): Array<Banner?> {
      return arrayOfNulls(size)
    }
  }
}
