/*
 * Checks the area picker opened from the invoice screen. Picking a province, a city and a district
 * in turn must fill the area field with the three names joined by hyphens. After the province the
 * city heading shows its prompt. The picker shows each level in one RecyclerView, so pick lays it
 * out again and searches its rows until the wanted name appears.
 */
package com.lantenex.jxyc.dialogs

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.user.PerfectInvoiceInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SelectAreaDialogTest : AppTest() {

    @Test
    fun pickingProvinceCityAndDistrictFillsTheArea() {
        signIn()
        val activity = Robolectric.buildActivity(PerfectInvoiceInfoActivity::class.java).setup().get()
        val area = activity.findViewById<TextView>(R.id.tv_user_city1)
        area.performClick()
        waitFor(message = "the picker") { activity.supportFragmentManager.findFragmentByTag("sad")?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("sad")!!.view!!

        fun pick(name: String) {
            val list = dialog.findViewById<RecyclerView>(R.id.mRecyclerView)
            var item: View? = null
            waitFor(message = name) {
                // Robolectric does not lay views out here, so the list is measured and laid out at
                // 800 by 4000 pixels; only then do its rows exist as children to search.
                list.measure(0, 0); list.layout(0, 0, 800, 4000)
                item = (0 until list.childCount).map { list.getChildAt(it) }
                        .find { it.findViewById<TextView>(R.id.tv_content).text == name }
                item != null
            }
            item!!.performClick()
        }
        pick("广东省")
        assertEquals("广东省", dialog.findViewById<TextView>(R.id.tv_province).text.toString())
        assertEquals("请选择市", dialog.findViewById<TextView>(R.id.tv_city).text.toString())
        pick("深圳市")
        pick("南山区")
        waitFor(message = "the area") { area.text == "广东省-深圳市-南山区" }
    }
}
