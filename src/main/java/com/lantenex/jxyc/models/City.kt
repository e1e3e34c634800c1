/*
 * Makes a city Parcelable: writeToParcel writes id, province, cityRegionId, city and destCityId,
 * and the Parcel constructor reads them back in that same order.
 */
package com.lantenex.jxyc.models

import android.os.Parcel
import android.os.Parcelable

data class City(
		val id: String? = ""
) : Parcelable {
	var province: String? = ""
	var cityRegionId: String? = ""
	var city: String? = ""
		get() = if (field == null) "" else field?.replace("市辖区", "")
	var destCityId: String? = ""

	constructor(parcel: Parcel) : this(parcel.readString()) {
		province = parcel.readString()
		cityRegionId = parcel.readString()
		city = parcel.readString()
		destCityId = parcel.readString()
	}

	/**
	 * Writes nothing if dest is null.
	 */
	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeString(id)
		dest?.writeString(province)
		dest?.writeString(cityRegionId)
		dest?.writeString(city)
		dest?.writeString(destCityId)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<City> {
		override fun createFromParcel(parcel: Parcel): City {
			return City(parcel)
		}

		override fun newArray(size: Int): Array<City?> {
			return arrayOfNulls(size)
		}
	}
}
