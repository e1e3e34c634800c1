/*
 * Address record that Gson fills from JSON, mapping the cityName key to city, and that is
 * Serializable.
 */
package com.lantenex.jxyc.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Address(val id: String = ""): Serializable {
  var address: String? = ""
  var tagName: String? = ""
  var cityId: String? = ""
  @SerializedName("cityName")
  var city: String? = ""
  var lat: Double? = 0.0
  var lon: Double? = 0.0
}
