/*
 * Shows one guide image loaded from a URL. The companion factory stores the page position and URL
 * in the fragment's arguments, and the lazy fields read them back when the page is first visible.
 * Position 2 also reveals an enter button.
 */
package com.lantenex.jxyc.fragments

import android.support.v4.app.Fragment
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.visible
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.MainActivity
import kotlinx.android.synthetic.main.fragment_guide_image.*
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.withArguments

class GuideImageFragment : BaseFragment(){
    private val url by lazy { arguments?.getString("url") }
    /**
     * This is nullable when arguments are missing, so the comparison with 2 fails and the button
     * stays hidden.
     */
    private val position by lazy { arguments?.getInt("position",0) }


    companion object {
        fun instance(position:Int,url: String):Fragment{
            return GuideImageFragment().apply {
                // The keys must match those read by the lazy fields above.
                withArguments("position" to position,"url" to url)
            }
        }
    }

    override fun contentViewId(): Int = R.layout.fragment_guide_image

    override fun onFirstVisibleToUser() {
        imageView.setImageURI(url)
        // Only the last guide page shows the button that leads into the app
        if(position == 2){
            tv_enter.visible()
            tv_enter.setOnClickListener {
                startActivity<MainActivity>()
                // Finishing the host activity keeps the Back button from returning to the guide.
                activity?.finish()
            }
        }
    }

}
