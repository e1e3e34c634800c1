/*
 * Binds each Contact to one text line made of the name and the phone number passed through
 * hidePhone.
 */
package com.lantenex.jxyc.ui.user.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.hidePhone

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Contact

class EmergencyContactAdapter(mData: ArrayList<Contact>) : HFRecyclerAdapter<Contact>(mData, R.layout.item_emergency_contact) {

    override fun onBind(holder: ViewHolder, position: Int, data: Contact) {
        holder.run {
            with(data) {
                // Inside with(data), name and phone are the Contact's fields, joined by a single
                // space.
                setText(io.rong.imkit.R.id.tv_content, "$name ${phone.hidePhone()}")
            }
        }
    }
}
