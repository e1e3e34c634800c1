/*
 * Shows home promotion banners in a centered 300dp pager dialog and routes each tap by the
 * banner's urlType. Banners come from the "data" argument. Each page is an image whose click calls
 * onBannerClick, and the close text dismisses the dialog.
 */
package com.lantenex.jxyc.dialogs

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.BaseDialogFragment

import com.facebook.drawee.view.SimpleDraweeView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Banner
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.user.BuyDeductionActivity
import com.lantenex.jxyc.ui.user.LoginActivity
import com.lantenex.jxyc.ui.user.RecommendFriendsActivity
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.wrapContent

/**
 * 首页活动弹窗，参数 "data" 为 ArrayList<Banner>
 */
class BannerDialog : BaseDialogFragment<String>() {
    @Suppress("UNCHECKED_CAST")
    private val banners by lazy { arguments?.get("data") as? ArrayList<Banner> ?: arrayListOf() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is built, so that the frameless fade style applies to
        // it.
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window exists only once the dialog has been created, so size and gravity are set
        // here.
        dialog?.window?.setLayout(requireActivity().dip(300), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_banner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ViewPager>(R.id.mViewPager).adapter = object : PagerAdapter() {
            override fun getCount() = banners.size

            // Each page's key is its image view, which instantiateItem returns.
            override fun isViewFromObject(v: View, o: Any) = v == o

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val banner = banners[position]
                val image = SimpleDraweeView(container.context)
                val img = banner.bannerImg ?: ""
                // A relative path gets BASE_URL in front of it; a value already beginning with
                // "http" is used as is.
                image.setImageURI(if (img.startsWith("http")) img else Api.BASE_URL + img)
                image.setOnClickListener { onBannerClick(banner) }
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
                container.removeView(o as View)
            }
        }
        view.findViewById<TextView>(R.id.tv_close).setOnClickListener { dismissAllowingStateLoss() }
    }

    /**
     * 1 站内链接，2 外部链接，3 购买抵扣券，4 推荐好友（3、4 需登录）
     */
    private fun onBannerClick(banner: Banner) {
        // Signed in means the saved userId is non-empty; for types 3 and 4, users who are not
        // signed in are sent to LoginActivity.
        val logged = !MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()
        // Type 1 appends urlHtml to BASE_URL, and type 2 uses urlHtml alone. Any other type
        // returns early, leaving the dialog open.
        when (banner.urlType) {
            1, 2 -> startActivity<WebViewActivity>(
                    "url" to (if (banner.urlType == 1) Api.BASE_URL + banner.urlHtml else banner.urlHtml ?: ""),
                    "title" to banner.title)
            3 -> if (logged) startActivity<BuyDeductionActivity>() else startActivity<LoginActivity>()
            4 -> if (logged) startActivity<RecommendFriendsActivity>() else startActivity<LoginActivity>()
            else -> return
        }
        // Reached only after one of the four types has started a screen.
        dismissAllowingStateLoss()
    }
}
