/*
 * Holds a country's phone code and name from JSON; the indexable list stores and reads its sort
 * key through the pinyin field.
 */
package com.lantenex.jxyc.models

import com.google.gson.annotations.SerializedName

import me.yokeyword.indexablerv.IndexableEntity

data class CountryCode(
    // 国家区号
    @SerializedName("phoneCode")
    val code: String? = "",
    @SerializedName("countryName")
    var name: String? = ""
) : IndexableEntity {
    // 国家简拼
    var countryPinyin: String? = ""

    /**
     * Returns an empty key when none is set.
     */
    override fun getFieldIndexBy(): String {
        return countryPinyin ?: ""
    }

    override fun setFieldIndexBy(indexField: String?) {
        countryPinyin = indexField
    }

    override fun setFieldPinyinIndexBy(pinyin: String?) {

    }

}
