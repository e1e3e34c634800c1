/*
 * Supplies rows to an IndexableAdapter country list. The library asks for two kinds of rows, index
 * title headers and country entries, and each is inflated from its own layout with the given
 * context. Both create methods return the base library ViewHolder, which the bind methods cast
 * back to, so they must keep returning that type.
 */
package com.lantenex.jxyc.ui.user.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import cn.kt.baselib.adapter.util.ViewHolder

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.CountryCode

import me.yokeyword.indexablerv.IndexableAdapter

/**
 * 选择国家地区adapter
 */
class SelectCountyCodeAdapter(val context: Context) : IndexableAdapter<CountryCode>() {

    /**
     * The name and dialing code are joined with a plus sign, so a CountryCode with name France and
     * code 33 shows "France +33".
     */
    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: CountryCode?) {
        (holder as ViewHolder).setText(R.id.tv_content, "${entity?.name} +${entity?.code}")
    }

    override fun onCreateTitleViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_title_list_country_code, parent, false))
    }

    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder?, indexTitle: String?) {
        (holder as ViewHolder).setText(R.id.tv_title, indexTitle)
    }

    override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_list_country_code, parent, false))
    }
}
