/*
 * RecyclerView holder that caches child views by id in a SparseArray, so an id that is found is
 * looked up only once per holder. The typed bind and all setter helpers go through that cache.
 */
package cn.kt.baselib.adapter.util

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView

class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = SparseArray<View>()

    /** 按id取子视图（缓存） */
    fun bind(id: Int): View {
        var view = views.get(id)
        if (view == null) {
            view = itemView.findViewById(id)
            views.put(id, view)
        }
        // An id that is not in the row layout makes this throw NullPointerException.
        return view!!
    }

    @Suppress("UNCHECKED_CAST")
    @JvmName("bindAs")
    fun <T : View> bind(id: Int): T = bind(id) as T

    fun setText(id: Int, text: CharSequence?) {
        bind<TextView>(id).text = text
    }

    fun setText(id: Int, text: CharSequence?, type: TextView.BufferType) {
        bind<TextView>(id).setText(text, type)
    }

    fun setImageURI(id: Int, uri: String?) {
        // SimpleDraweeView is an ImageView subclass, so it must be matched first; other view types
        // are ignored.
        when (val view = bind(id)) {
            is SimpleDraweeView -> view.setImageURI(uri)
            is ImageView -> view.setImageURI(uri?.let { Uri.parse(it) })
        }
    }

    fun setOnClickListener(id: Int, listener: View.OnClickListener) {
        bind(id).setOnClickListener(listener)
    }
}
