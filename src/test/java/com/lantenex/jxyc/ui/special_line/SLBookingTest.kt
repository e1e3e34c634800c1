/*
 * Robolectric tests of booking an intercity seat on the home map in special line mode. They cover
 * choosing the start from recommended points, the destination city and point, the seat count,
 * prepaying from the balance, cancelling from the home map, and the rules for the start address.
 * bottom() is the current panel under the map: SLAddressFragment until both ends are set, then
 * SLConfirmFragment. Each picker is opened from the intent its caller started and answered with
 * returnResult. In nested pickers the innermost screen is answered first, the reverse of the order
 * in which they were started.
 */
package com.lantenex.jxyc.ui.special_line

import android.view.View
import android.widget.EditText
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.contrarywind.view.WheelView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.special_line.fragments.SLAddressFragment
import com.lantenex.jxyc.ui.special_line.fragments.SLConfirmFragment
import com.lantenex.jxyc.ui.special_line.fragments.SLTripBottomFragment
import com.lantenex.jxyc.ui.user.EmptyEmergencyContactActivity
import com.lantenex.jxyc.ui.user.SetTradePwd2Activity
import com.lantenex.jxyc.ui.user.toastOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.Order
import stubs.server.User

/** Booking a special line seat on the home map in mode 2: SL-1 to SL-4. */
class SLBookingTest : SLTest() {

    /**
     * This cast only works while the address panel is the bottom fragment; it fails once the
     * confirm panel has replaced it.
     */
    private val address get() = bottom() as SLAddressFragment

    /** The rider taps the location button; the map's place becomes the start. */
    private fun locate() {
        main.requireView().findViewById<View>(R.id.tv_my_location).performClick()
        // The start counts as located once its text is none of the placeholders: empty, "...", the
        // prompt to set a start, or a 无定位 message.
        waitFor(message = "the located start") {
            val start = text(address, R.id.tv_start_address)
            start.isNotEmpty() && start != "..." && start != "请设置出发地点" && !start.startsWith("无定位")
        }
    }

    /** SL-1: the rider is located, then picks 北京站 from the recommended boarding points of the city. */
    private fun pickStart() {
        locate()
        click(address, R.id.tv_start_address)
        val request = started(home, SelectStartAddressActivity::class.java)
        // The picker receives the located city's id as "cid".
        assertEquals("110100", request.getStringExtra("cid"))
        val picker = open(SelectStartAddressActivity::class.java, request)
        waitForText(picker, "推荐上车点")
        // The chosen row is returned to home, which puts that point into the start text.
        clickRow(picker.window.decorView, "北京站")
        returnResult(home, request, picker)
    }

    /** SL-2: destination city 天津市, then the hot drop-off point 天津站. */
    private fun pickDestination(): SLConfirmFragment {
        click(address, R.id.tv_end_address)
        // Tapping the destination first opens the city list; choosing a city then starts
        // SelectEndAddressActivity from that list.
        val cityRequest = started(home, SelectCityActivity::class.java)
        val cities = open(SelectCityActivity::class.java, cityRequest)
        clickRow(cities.window.decorView, "天津市")
        val endRequest = started(cities, SelectEndAddressActivity::class.java)
        val end = open(SelectEndAddressActivity::class.java, endRequest)
        clickRow(end.window.decorView, "天津站")
        // The end point goes back to the city list first, then the city list goes back to home;
        // the confirm panel appears only after both.
        returnResult(cities, endRequest, end)
        returnResult(home, cityRequest, cities)
        waitFor(message = "the confirm panel") { bottom() is SLConfirmFragment }
        return bottom() as SLConfirmFragment
    }

    @Test
    fun departurePointFromRecommendedPoints() {
        rider()
        homeInSpecialLine()
        pickStart()
        assertEquals("北京站", text(address, R.id.tv_start_address))
        val time = text(address, R.id.tv_time)
        // The departure time reads today or tomorrow with minutes that are a multiple of ten, for
        // example 今天 14:30.
        assertTrue(time, time.matches(Regex("(今天|明天) \\d\\d:\\d0")))
    }

    @Test
    fun destinationChoosesTheLine() {
        rider()
        homeInSpecialLine()
        pickStart()
        val confirm = pickDestination()
        // With both ends set, the title bar changes to the call confirmation.
        assertEquals("确认呼叫", text(main, R.id.tv_title))
        // both ends are service points: the line's point price, less the new user's 5元 coupon
        waitFor(message = "the seat price") { texts(confirm.view!!).contains("一口价65元") }
        assertShown(home, "城际拼车", "(券已抵扣5元)")
    }

    @Test
    fun bookTwoSeats() {
        val u = rider()
        homeInSpecialLine()
        pickStart()
        val confirm = pickDestination()
        click(confirm, R.id.fl_people_count)
        val count = dialog(confirm, null, "scd")
        // Wheel index 1 is the second choice, 2 people.
        count.view!!.findViewById<WheelView>(R.id.wheelView).currentItem = 1
        click(count, R.id.tv_sure)
        // Worked price: the order's money is 2 × 70 = 140, and the 5 coupon leaves 135, where one
        // seat costs 65.
        waitFor(message = "the two-seat price") { texts(confirm.view!!).contains("一口价135元") }
        assertEquals("2人乘车", text(confirm, R.id.tv_people_count))
        click(confirm, R.id.tv_confirm)
        // Confirming opens the pay dialog (tag "spd"); by then the order already exists on the
        // server, unpaid in state 1.
        dialog(confirm, null, "spd")
        // The user's latest order is read under the server's lock, which the tests take whenever
        // they read server data.
        val o = synchronized(server) { server.orders.values.last { it.userId == u.id } }
        assertEquals("2", o.ridingNum)
        assertEquals(140.0, o.money, 0.001)
        assertEquals(135.0, o.payMoney, 0.001)
        assertEquals("L1", o.serviceLineId)
        assertState(o, 1)
    }

    /** SL-3 and SL-4: a seat 北京站 → 天津站 booked and paid from the balance; the home map waits for a driver. */
    private fun bookAndPay(u: User): Order {
        homeInSpecialLine()
        pickStart()
        val confirm = pickDestination()
        waitFor(message = "the seat price") { texts(confirm.view!!).contains("一口价65元") }
        click(confirm, R.id.tv_confirm)
        val pay = dialog(confirm, null, "spd")
        // Choosing the balance opens a nested trade password dialog (tag "ppd"); entering the six
        // digits submits the payment.
        click(pay, R.id.tv_balance)
        val pwd = dialog(pay, null, "ppd")
        pwd.view!!.findViewById<EditText>(R.id.et_code).setText("123456")
        // The home title turns to 等待应答 once the prepaid order is waiting for a driver.
        waitFor(message = "waiting for a driver") { text(main, R.id.tv_title) == "等待应答" }
        return synchronized(server) { server.orders.values.last { it.userId == u.id } }
    }

    @Test
    fun prepayWithBalance() {
        val u = rider()
        val o = bookAndPay(u)
        assertState(o, 2)
        // 135 is the balance left after the 65 seat price.
        assertEquals(135.0, synchronized(server) { u.balance }, 0.001)
        // Home now tracks this order and shows SLTripBottomFragment under the tag "topDriver".
        assertEquals(o.orderId, main.orderId)
        assertTrue(main.childFragmentManager.findFragmentByTag("topDriver") is SLTripBottomFragment)
        // no emergency contact yet: the rider is asked to add one
        assertEquals(2, started(home, EmptyEmergencyContactActivity::class.java).getIntExtra("type", 0))
    }

    @Test
    fun cancelFromTheHomeMapOpensTheCancelledOrder() {
        val u = rider()
        val o = bookAndPay(u)
        // The home message bar offers the cancel for a waiting order.
        main.requireView().findViewById<View>(R.id.tv_home_msg).performClick()
        val ask = dialog(main, null, "cd")
        assertTrue(texts(ask.view!!).containsAll(listOf("平台正在为您匹配优质司机，您确认要取消吗?", "取消叫车")))
        click(ask, R.id.tv_right)
        val request = started(home, SLCancelOrder1Activity::class.java)
        // Home starts the cancel screen with type 1.
        assertEquals(1, request.getIntExtra("type", 0))
        val cancel = open(SLCancelOrder1Activity::class.java, request)
        find(cancel.window.decorView, "平台派单太远")!!.performClick()
        assertEquals("订单取消成功", toastOf { click(cancel, R.id.tv_submit) })
        // After the cancel succeeds, the cancel screen itself opens SLOrderDetailActivity on the
        // cancelled order.
        val detail = open(SLOrderDetailActivity::class.java, started(cancel, SLOrderDetailActivity::class.java))
        waitForText(detail, "用户取消")
        assertShown(detail, "行程详情", "平台派单太远", "暂无司机接单")
        assertEquals("平台派单太远", synchronized(server) { o.reason })
        // Home goes back to the address panel and clears orderId only once the cancel result
        // reaches it.
        returnResult(home, request, cancel)
        waitFor(message = "the home map again") { bottom() is SLAddressFragment }
        assertEquals("", main.orderId)
    }

    @Test
    fun prepayWithoutTradePasswordAsksToSetOne() {
        val u = signIn()
        homeInSpecialLine()
        pickStart()
        val confirm = pickDestination()
        waitFor(message = "the seat price") { texts(confirm.view!!).contains("一口价65元") }
        click(confirm, R.id.tv_confirm)
        click(dialog(confirm, null, "spd"), R.id.tv_balance)
        // This user has no trade password, so choosing the balance starts SetTradePwd2Activity and
        // the order stays unpaid in state 1.
        started(home, SetTradePwd2Activity::class.java)
        assertState(synchronized(server) { server.orders.values.last { it.userId == u.id } }, 1)
    }

    @Test
    fun departureRules() {
        rider()
        homeInSpecialLine()
        // the pin outside every open city: no city, no start
        main.aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(43.0, 90.0)))
        waitFor(message = "no start") { text(address, R.id.tv_start_address) == "请设置出发地点" }
        assertEquals("请选择已开通服务的城市", toastOf { click(address, R.id.tv_start_address) })
        // Without a valid start, the destination tap is refused.
        assertEquals("请先选择有效的出发地", toastOf { click(address, R.id.tv_end_address) })
        // a start outside the pick-up area leads to the area and its recommended points
        locate()
        click(address, R.id.tv_start_address)
        val request = started(home, SelectStartAddressActivity::class.java)
        val picker = open(SelectStartAddressActivity::class.java, request)
        picker.findViewById<EditText>(R.id.et_content).setText("大兴")
        // 大兴国际机场 lies outside the pick-up area, so returning it sets no start and the destination
        // stays locked.
        clickRow(picker.window.decorView, "大兴国际机场")
        assertEquals("当前出发地不在可接送区域，请重新选择", toastOf { returnResult(home, request, picker) })
        assertEquals("不在可接送区域", text(address, R.id.tv_start_address))
        assertEquals("请先选择有效的出发地", toastOf { click(address, R.id.tv_end_address) })
        // By now home has started ViewAreaActivity, which leads to the recommended points near the
        // located position.
        val areaRequest = started(home, ViewAreaActivity::class.java)
        val area = open(ViewAreaActivity::class.java, areaRequest)
        assertShown(area, "查看接送区域", "查看您当前定位附近的推荐上车点")
        click(area, R.id.tv_content)
        val pointsRequest = started(area, ViewRecommendPointsActivity::class.java)
        val points = open(ViewRecommendPointsActivity::class.java, pointsRequest)
        clickRow(points.window.decorView, "北京西站")
        // The answers go back innermost first: the point to the area screen, then the area screen
        // to home, which sets the start.
        returnResult(area, pointsRequest, points)
        returnResult(home, areaRequest, area)
        assertEquals("北京西站", text(address, R.id.tv_start_address))
    }
}
