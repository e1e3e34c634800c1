/*
 * Carries a user's WeChat openId, nick, head and gender across Android Parcels. The secondary
 * constructor reads the strings in the same order that writeToParcel writes them and turns nulls
 * into empty strings. CREATOR rebuilds instances from a Parcel through that constructor.
 */
package com.lantenex.jxyc.models

import android.os.Parcel
import android.os.Parcelable

data class WeChatInfo(
    val openId: String = "",                            //微信号唯一标识
):Parcelable{
    var nick: String = ""
    var head: String = ""
    var gender: String = ""

    /**
     * The read order must match writeToParcel, or values land in the wrong properties.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "") {
        nick = parcel.readString() ?: ""
        head = parcel.readString() ?: ""
        gender = parcel.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(openId)
        dest?.writeString(nick)
        dest?.writeString(head)
        dest?.writeString(gender)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WeChatInfo> {
        override fun createFromParcel(parcel: Parcel): WeChatInfo {
            return WeChatInfo(parcel)
        }

        override fun newArray(size: Int): Array<WeChatInfo?> {
            return arrayOfNulls(size)
        }
    }
}
