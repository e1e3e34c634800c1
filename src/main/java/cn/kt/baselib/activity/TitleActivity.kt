/*
 * Wraps every layout passed to setContentView(Int) in a shared title-bar layout. The bar's back
 * button calls onBackPressed, the title view mirrors the activity title, and the requested layout
 * is inflated into the content frame below the bar. Later title changes reach the bar through
 * onTitleChanged.
 */
package cn.kt.baselib.activity

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lantenex.jxyc.R

/**
 * 带标题栏的页面：返回、标题（setTitle）、右侧按钮 tv_right；内容放在标题栏下面
 */
open class TitleActivity : BaseActivity() {

    lateinit var titleLayout: View
    lateinit var tv_right: TextView
    private var tvTitle: TextView? = null

    override fun setContentView(layoutResID: Int) {
        super.setContentView(R.layout.base_activity_title)
        titleLayout = findViewById(R.id.base_title_layout)
        tv_right = findViewById(R.id.base_tv_right)
        tvTitle = findViewById(R.id.base_tv_title)
        // onTitleChanged skips the update while tvTitle is still null, so a title set before this
        // call is copied here.
        tvTitle?.text = title
        findViewById<View>(R.id.base_tv_back).setOnClickListener { onBackPressed() }
        layoutInflater.inflate(layoutResID, findViewById<FrameLayout>(R.id.base_content), true)
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        tvTitle?.text = title
    }
}
