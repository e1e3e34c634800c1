/*
 * Stand-in backend: orders of the four modules (ec express, tc taxi, sb special line, sp special
 * car), their quotes, dispatch to drivers, cancel fee, balance payment, rating and complaint. The
 * driver side is not rebuilt: POST stub/driver/next {orderId[, cancel]} plays it (see driverNext).
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Server module ids: 1 special line, 2 express, 3 taxi, 4 special car. */
val moduleIds = mapOf("sb" to 1, "ec" to 2, "tc" to 3, "sp" to 4)
const val FREE_CANCEL_MIN = 2
const val FREE_WAIT_MIN = 5
const val CANCEL_FEE = 5.0

class SvcType(val typeId: String, val module: String, val serviceName: String, val startFee: Double, val startKm: Double,
              val perKm: Double, val perMin: Double, val bookingFee: Double = 0.0)

val svcTypes = listOf(
    SvcType("ec1", "ec", "快车", 8.0, 2.0, 1.8, 0.3),
    SvcType("sp1", "sp", "舒适型", 12.0, 2.0, 2.6, 0.5), SvcType("sp2", "sp", "商务型", 18.0, 2.0, 3.5, 0.7),
    SvcType("tc1", "tc", "出租车", 8.0, 2.0, 1.9, 0.0, 5.0),
    SvcType("sb1", "sb", "城际拼车", 0.0, 0.0, 0.0, 0.0)
)

class Line(val id: String, val from: String, val to: String, val price: Double)

class Point(val servicePointid: String, @Transient val cityId: String, val pointName: String, val address: String, val lat: Double, val lon: Double)

class Driver(val driverId: String, val driverName: String, val phone: String, val vehicleNo: String, val brand: String, val model: String,
             val vehicleColor: String) {
    val areaNo = "86"
    val avatar = ""
    val gender = "男"
    val easemobId = "d$driverId"
    val operatorName = "示例出行"
    var orderCount = "0"
    var avgServiceScore = 5.0
    var cancelRate = 0.0
    @Transient var module = ""
    @Transient var cityId = ""
    @Transient var homeLat = 0.0
    @Transient var homeLon = 0.0
    @Transient var lat = 0.0
    @Transient var lon = 0.0
    @Transient var bearing = 0.0
    @Transient var orderId: String? = null
    @Transient val scores = ArrayList<Double>()

    /** Where the driver is: while free, cruising on a small circle around home (one lap in 4 minutes). */
    fun where(): JsonObject {
        if (orderId == null) {
            val a = (System.currentTimeMillis() % 240_000) / 240_000.0 * 2 * Math.PI + homeLat
            lat = homeLat + 0.004 * sin(a)
            lon = homeLon + 0.004 * cos(a)
            bearing = (Math.toDegrees(-a) % 360 + 360) % 360
        }
        return obj("id" to driverId, "lat" to lat, "lon" to lon, "bearing" to bearing, "onlineState" to "1")
    }
}

class Order(val id: String, @Transient val module: String, @Transient val userId: String) {
    val orderId = id
    var orderNo = ""
    val moduleId = moduleIds[module].toString()
    var state = 2
    val createTime = now()
    var ridingTime = ""
    var waitTime = createTime
    var waitTimeDriver = ""
    var beginTravelTime = ""
    var depAddress = ""
    var depLat = 0.0
    var depLon = 0.0
    var depCityId = ""
    var destAddress = ""
    var destLat = 0.0
    var destLon = 0.0
    var destCityId = ""
    var isDepPoint = 0
    var isDestPoint = 0
    var isEvaluate = 0
    var isAppointmentOrder = 0
    var linkman = ""
    var linkphone = ""
    var mark = ""
    var ridingNum = "1"
    var serviceTypeId = ""
    var serviceName = ""
    var serviceLineId = ""
    var money = 0.0
    var couponMoney = 0.0
    var payMoney = 0.0
    var cancelMoney = 0.0
    var payType = 0
    var redPacketFee = 0.0
    var appointmentServiceFee = 0.0
    var appointmentServiceDiscountFee = 0.0
    var appointmentServiceFeeDiscount = 10.0
    var orderKm = 0.0
    var startFee = 0.0
    var orderFee = 0.0
    var orderTimeMin = "0"
    var orderTimeFee = 0.0
    var orderLongKm = 0.0
    var orderLongFee = 0.0
    var orderWaitMin = "0"
    var orderWaitFee = 0.0
    var orderNightKmFee = 0.0
    var orderNightTimeFee = 0.0
    var reason = ""
    var reasonMark = ""
    var secretPhone = ""
    var driverId: String? = null
    var driverInfo: Driver? = null
    var userEvaluation: JsonObject? = null
    @Transient var acceptTime = 0L
    @Transient var couponId = ""
    @Transient var paid = false
    @Transient var invoiced = false
    @Transient var complained = false

    fun km() = dist(depLat, depLon, destLat, destLon)

    fun stateText() = when (state) {
        0, 2 -> "等待应答"; 1 -> "待支付"; 3, 4 -> "等待接驾"; 5 -> "等待上车"; 6, 7 -> "行程中"
        8 -> if (paid) "已完成" else "待付款"; 9 -> "已完成"; 15 -> "待付款"; else -> "已取消"
    }

    /** What the user owes now: the prepayment (1), the fare (8), the cancel fee (15). */
    fun amountDue() = when {
        state == 1 || state == 8 && !paid -> payMoney
        state == 15 -> cancelMoney
        else -> null
    }

    fun waitFee(): Pair<Int, Double> {
        if (waitTimeDriver.isEmpty()) return 0 to 0.0
        val end = if (beginTravelTime.isNotEmpty() && state >= 6) parse(beginTravelTime) else System.currentTimeMillis()
        val min = ((end - parse(waitTimeDriver)) / 60_000).toInt()
        return min to money(maxOf(0, min - FREE_WAIT_MIN) * 0.5)
    }

    fun cancelFee(): Double = when (state) {
        0, 1, 2 -> 0.0
        3, 4 -> if (System.currentTimeMillis() < acceptTime + FREE_CANCEL_MIN * 60_000) 0.0 else CANCEL_FEE
        5 -> money(CANCEL_FEE + waitFee().second)
        in 20..22, 15 -> fail("订单已取消")
        else -> fail("行程已开始，不能取消订单")
    }
}

fun parse(t: String): Long = runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t).time }
    .getOrElse { runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm").parse(t).time }.getOrDefault(System.currentTimeMillis()) }

/** Straight-line distance in km. */
fun dist(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
    return 6371.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
}

/** Minutes at 30 km/h, at least 1. */
fun minutes(km: Double) = maxOf(1, ceil(km / 30 * 60).toInt())

/** Fare of a trip of km: start fee, mileage, time, and 0.8 a km past 15 km. */
fun fare(t: SvcType, km: Double): Triple<Double, Double, Double> {
    val mile = money(maxOf(0.0, km - t.startKm) * t.perKm)
    val long = money(maxOf(0.0, km - 15) * 0.8)
    return Triple(mile, money(minutes(km) * t.perMin), long)
}

fun cost(t: SvcType, km: Double) = fare(t, km).let { (m, tm, l) -> money(t.startFee + m + tm + l) }

val lines = listOf(Line("L1", "110100", "120100", 80.0), Line("L2", "120100", "110100", 80.0))

val points = listOf(Point("P1", "110100", "北京站", "东城区毛家湾胡同甲13号", 39.9029, 116.4272),
    Point("P2", "110100", "北京西站", "丰台区莲花池东路118号", 39.8949, 116.3219),
    Point("P3", "110100", "首都国际机场", "顺义区首都机场路", 40.0799, 116.6031),
    Point("P4", "120100", "天津站", "河北区新纬路1号", 39.1361, 117.2106),
    Point("P5", "120100", "天津西站", "红桥区西站前街", 39.1590, 117.1630))

fun Backend.order(r: Req, module: String): Order =
    orders[r["orderId"]]?.takeIf { it.userId == r.user.id && it.module == module } ?: fail("订单不存在")

/** The user's best unused coupon for this module whose threshold the amount reaches. */
fun Backend.coupon(u: User?, module: String, amount: Double, id: String? = null) = u?.coupons?.filter {
    it["state"].asInt == 0 && it.str("expiryDate").take(10) >= now().take(10) && amount >= it["fullMoney"].asDouble &&
        it.str("serviceModuleIds").split(',').any { m -> m == "0" || m == moduleIds[module].toString() } && (id == null || it.str("id") == id)
}?.maxByOrNull { it["money"].asDouble }

fun Backend.area(cityId: String?): JsonArray {
    val c = city(cityId) ?: fail("该城市未开通专线")
    val ring = listOf(-1 to -1, -1 to 1, 1 to 1, 1 to -1).map { (a, b) -> obj("lat" to c.lat + 0.3 * a, "lon" to c.lon + 0.35 * b) }
    return JsonArray().apply { add(JsonPrimitive(gson.toJson(ring))) }
}

fun Backend.orderRoutes() {
    cities.forEachIndexed { ci, c ->
        c.modules.forEach { m ->
            val module = moduleIds.entries.first { it.value == m }.key
            for (k in 0..1) {
                val n = "${ci + 1}$m${k + 1}"
                val name = "张李王刘陈杨赵黄周吴徐孙"[(ci * 8 + m * 2 + k) % 12] + "师傅"
                val (brand, model, color) = mapOf("ec" to Triple("大众", "朗逸", "白色"), "tc" to Triple("现代", "伊兰特", "黄色"),
                    "sb" to Triple("别克", "GL8", "银色"), "sp" to Triple("奥迪", "A6L", "黑色"))[module]!!
                drivers[n] = Driver(n, name, "1390791${n.padStart(4, '0')}", "${c.plate}·${"XDTZ"[m - 1]}$n${k}8", brand, model, color).apply {
                    this.module = module
                    cityId = c.id
                    homeLat = c.lat + 0.006 * (k + 1) * (if (m % 2 == 0) 1 else -1)
                    homeLon = c.lon + 0.005 * m * (if (k == 0) 1 else -1)
                    where()
                }
            }
        }
    }
    for (m in moduleIds.keys) moduleRoutes(m)
    on("home/getServiceOrderList") { r ->
        val mine = orders.values.filter { it.userId == r.user.id && (it.state in 0..7 || it.amountDue() != null) }.reversed()
        JsonObject().apply { moduleIds.keys.forEach { m -> add(m + "OrderList", gson.toJsonTree(mine.filter { it.module == m })) } }
    }
    on("order/querList") { r -> r.page(orders.values.filter { it.userId == r.user.id && it.module == "sb" }.reversed()) }
    on("ec/userOrder/detail") { r -> order(r, "ec") }
    on("ec/userOrder/delete") { r ->
        val o = order(r, "ec")
        if (o.state != 9 && o.state !in 20..22) fail("订单未结束，不能删除")
        orders.remove(o.id)
        ok()
    }
    on("driver/getDriverByVehicleNo", false) { r ->
        val key = r.need("vehicleNo", "请输入要搜索的车牌号").replace("·", "").uppercase()
        drivers.values.filter { it.module == "tc" && it.vehicleNo.replace("·", "").contains(key) }
            .map { obj("driverId" to it.driverId, "vehicleNo" to it.vehicleNo, "brand" to it.brand, "model" to it.model) }
    }
    on("evaluationComplaint/evaluation") { r ->
        val o = orders[r["orderId"]]?.takeIf { it.userId == r.user.id } ?: fail("订单不存在")
        if (o.state != 9 && !(o.state == 8 && o.paid)) fail("订单未完成，暂不能评价")
        if (o.userEvaluation != null) fail("您已评价过该订单")
        val score = r.need("serviceScore", "请先给此次服务打分").toDouble()
        o.userEvaluation = obj("serviceScore" to score, "detail" to r.s("detail"), "templateContent" to r.s("templateContent"))
        o.isEvaluate = 1
        o.driverInfo?.run { scores += score; avgServiceScore = money(scores.average()) }
        ok()
    }
    on("evaluationComplaint/complaint") { r ->
        val o = orders[r["orderId"]]?.takeIf { it.userId == r.user.id } ?: fail("订单不存在")
        if (o.driverInfo == null) fail("该订单没有司机，无法投诉")
        if (o.complained) fail("您已投诉过该订单")
        o.complained = true
        complaints += obj("userId" to r.user.id, "driverId" to o.driverId, "createTime" to now()).take(r, "orderId", "moduleId", "content", "detail")
        ok()
    }
    on("stub/driver/next", false) { r -> driverNext(r.need("orderId", "订单号不能为空"), r["cancel"]) }
}

private fun Backend.moduleRoutes(m: String) {
    val p = "$m/userOrder/"
    on(p + "getSystemSet", false) { settings.filter { it.str("keyStr").startsWith(m + "_") } }
    on(p + "nearDrivers", false) { r ->
        drivers.values.filter { it.module == m && it.orderId == null }.map { it.where() }
            .filter { dist(it["lat"].asDouble, it["lon"].asDouble, r.d("lat"), r.d("lon")) <= 5 }
    }
    on(p + "callCostList", false) { r -> quote(r, m) }
    on(p + "isAddEmergencyContact") { r -> JsonPrimitive(if (r.user.contacts.isEmpty()) "0" else "1") }
    on(p + "comfirmCall") { r -> place(r, m).let { obj("orderId" to it.orderId, "orderNo" to it.orderNo) } }
    on(p + "getOrderInfo") { r -> order(r, m) }
    on(p + "querList") { r -> r.page(orders.values.filter { it.userId == r.user.id && it.module == m }.reversed()) }
    on(p + "getFreeCancelTime") { r -> order(r, m).run { now((if (acceptTime > 0) acceptTime else parse(createTime)) + FREE_CANCEL_MIN * 60_000) } }
    on(p + "getWaitTime") { r ->
        val o = order(r, m)
        val latest = if (o.isAppointmentOrder == 1) parse(o.ridingTime) - 30 * 60_000 else (if (o.acceptTime > 0) o.acceptTime else parse(o.createTime)) + 10 * 60_000
        obj("freeWaitMinutes" to "$FREE_WAIT_MIN", "waitTime" to o.waitTimeDriver, "beginTravelTime" to now(latest))
    }
    on(p + "getWaitFee") { r -> order(r, m).waitFee().let { (min, fee) -> obj("waitFee" to fee, "waitMinutes" to min) } }
    on(p + "imputedCancelMoney") { r -> order(r, m).cancelFee() }
    on(p + "cancelOrder") { r ->
        val o = order(r, m)
        val fee = o.cancelFee()
        o.reason = r.s("reason")
        o.reasonMark = r.s("reasonMark")
        endOrder(o, 20)
        val u = r.user
        if (o.paid) {
            o.cancelMoney = fee
            u.balance = money(u.balance + o.payMoney - fee)
            record(u, 5, o.payMoney - fee, "订单取消退款")
        } else if (fee > 0) {
            o.cancelMoney = fee
            o.state = 15
        }
        if (m == "sb") JsonPrimitive("订单取消成功") else obj("orderId" to o.orderId, "cancelMoney" to o.cancelMoney)
    }
    on(p + "payOrderBalance") { r ->
        val u = r.user
        val o = orders.values.find { it.orderNo == r["orderNo"] && it.userId == u.id && it.module == m } ?: fail("订单不存在")
        val due = o.amountDue() ?: fail("订单无需支付")
        payBalance(u, r, due, if (o.state == 15) 21 else 11, if (o.state == 15) "订单取消费" else "${o.serviceName}车费")
        o.payType = 3
        when (o.state) {
            1 -> { o.paid = true; o.state = 2 }
            8 -> { o.paid = true; o.state = 9 }
            15 -> o.state = 20
        }
        JsonPrimitive("支付成功")
    }
    on("api/$m/shareOrder", false) { r ->
        val o = orders[r["orderId"]] ?: fail("订单不存在")
        JsonPrimitive(baseUrl + "api/h5/trip?orderId=" + o.orderId)
    }
    if (m != "sb") return
    on(p + "getPickUpArea", false) { r -> area(r["depCityId"]) }
    on(p + "getPickUpDestArea", false) { r -> area(r["destCityId"]) }
    on(p + "getDestCityList", false) { r -> lines.filter { it.from == r["depCityId"] }.mapNotNull { city(it.to) } }
    on(p + "getDepCityPointList", false) { r -> pointList(r, r.d("lat"), r.d("lon"), "") }
    on(p + "hotDestAddress", false) { r ->
        val lineId = lines.find { it.to == r["destCityId"] }?.id ?: ""
        points.filter { it.cityId == r["destCityId"] }.map { gson.toJsonTree(it).asJsonObject.apply { addProperty("serviceLineId", lineId) } }
    }
    on(p + "getDestCityPointList", false) { r ->
        val from = cities.minByOrNull { dist(it.lat, it.lon, r.d("lat"), r.d("lon")) }?.id
        pointList(r, r.d("destLat"), r.d("destLon"), lines.find { it.from == from && it.to == r["cityId"] }?.id ?: "")
    }
    on(p + "getOrderServiceLineId", false) { r ->
        JsonArray().apply { lines.filter { it.from == r["depCityId"] && it.to == r["destCityId"] }.forEach { add(obj("id" to it.id, "price" to it.price)) } }
    }
}

private fun Backend.pointList(r: Req, lat: Double, lon: Double, lineId: String) =
    points.filter { it.cityId == r["cityId"] }.map {
        gson.toJsonTree(it).asJsonObject.apply { addProperty("distances", money(dist(lat, lon, it.lat, it.lon))); addProperty("serviceLineId", lineId) }
    }.sortedBy { it["distances"].asDouble }

/** callCostList: one entry per car type of the module, priced from the straight-line distance. */
private fun Backend.quote(r: Req, m: String): List<JsonObject> {
    val u = r.get("userId")?.let { users[it] } ?: r.me
    if (m == "sb") {
        val line = lines.find { it.id == r["serviceLineId"] } ?: fail("暂无该地址可用线路")
        val seats = r.get("seatNum")?.filter { it.isDigit() }?.toIntOrNull() ?: 1
        val c = coupon(u, m, line.price * seats)
        return listOf(obj("typeId" to "sb1", "serviceName" to "城际拼车", "serviceImg" to "", "cost" to line.price, "linePointCost" to line.price - 10,
            "couponId" to (c?.str("id") ?: ""), "couponMoney" to (c?.get("money")?.asDouble ?: 0.0)))
    }
    if (city(r["cityId"])?.modules?.contains(moduleIds[m]) != true) fail("该城市暂未开通此服务")
    val km = dist(r.d("depLat"), r.d("depLon"), r.d("destLat"), r.d("destLon"))
    val booking = r["isAppointmentOrder"] == "1"
    return svcTypes.filter { it.module == m }.map { t ->
        val cost = cost(t, km)
        val c = coupon(u, m, cost)
        val fee = if (booking) t.bookingFee else 0.0
        obj("typeId" to t.typeId, "serviceName" to t.serviceName, "serviceImg" to "", "cost" to cost, "linePointCost" to cost,
            "couponId" to (c?.str("id") ?: ""), "couponMoney" to minOf(cost, c?.get("money")?.asDouble ?: 0.0),
            "orderKm" to money(km), "destination" to minutes(km).toDouble(), "appointmentServiceFee" to fee, "appointmentServiceKm" to 0.0,
            "appointmentServiceFeeDiscount" to if (fee > 0) 8.0 else 10.0, "appointmentServiceDiscountFee" to money(fee * 0.8))
    }
}

/** comfirmCall: the server prices the order itself; special line orders are prepaid (state 1). */
private fun Backend.place(r: Req, m: String): Order {
    val u = r.user
    if (orders.values.any { it.userId == u.id && it.state in 2..7 }) fail("您有进行中的订单，请先完成或取消")
    val t = svcTypes.find { it.typeId == r["serviceTypeId"] && it.module == m } ?: fail("请选择车型")
    if (r.d("depLat") == 0.0 || r.d("destLat") == 0.0) fail("请先选择出发地和目的地")
    val o = Order(next(), m, u.id)
    o.orderNo = m.uppercase() + SimpleDateFormat("yyyyMMddHHmmss").format(java.util.Date()) + o.id
    o.depAddress = r.s("depAddress"); o.depLat = r.d("depLat"); o.depLon = r.d("depLon"); o.depCityId = r.get("depCityId") ?: r.s("cityId")
    o.destAddress = r.s("destAddress"); o.destLat = r.d("destLat"); o.destLon = r.d("destLon"); o.destCityId = r.s("destCityId")
    o.isAppointmentOrder = if (r["isAppointmentOrder"] == "1") 1 else 0
    o.ridingTime = r.get("ridingTime")?.let { now(parse(it)) } ?: now()
    o.linkman = r.s("linkman"); o.linkphone = r.s("linkphone"); o.mark = r.s("mark")
    o.serviceTypeId = t.typeId; o.serviceName = t.serviceName
    o.redPacketFee = r.d("redPacketFee")
    o.orderKm = money(o.km())
    val seats = r.s("ridingNum").toIntOrNull() ?: 1
    o.ridingNum = seats.toString()
    if (m == "sb") {
        val line = lines.find { it.id == r["serviceLineId"] } ?: fail("暂无该地址可用线路")
        o.serviceLineId = line.id
        // between two service points the seat costs linePointCost (see quote)
        val atPoints = listOf(o.depLat to o.depLon, o.destLat to o.destLon).all { (lat, lon) -> points.any { it.lat == lat && it.lon == lon } }
        o.money = money((if (atPoints) line.price - 10 else line.price) * seats)
        o.state = 1
    } else {
        if (city(o.depCityId)?.modules?.contains(moduleIds[m]) != true) fail("该城市暂未开通此服务")
        val (mile, time, long) = fare(t, o.km())
        o.startFee = t.startFee; o.orderFee = mile; o.orderTimeMin = minutes(o.km()).toString(); o.orderTimeFee = time
        o.orderLongKm = money(maxOf(0.0, o.km() - 15)); o.orderLongFee = long
        o.money = money(cost(t, o.km()) * seats)
        if (o.isAppointmentOrder == 1 && t.bookingFee > 0) {
            o.appointmentServiceFee = t.bookingFee; o.appointmentServiceFeeDiscount = 8.0; o.appointmentServiceDiscountFee = money(t.bookingFee * 0.8)
        }
    }
    r["driverId"]?.let { id ->
        if (drivers[id]?.takeIf { it.module == m && it.orderId == null } == null) fail("该车辆暂时无法接单")
        o.driverId = id
    }
    r["couponId"]?.let { id ->
        val c = coupon(u, m, o.money, id) ?: fail("优惠券不可用")
        c.addProperty("state", 1)
        o.couponId = id
        o.couponMoney = minOf(o.money, c["money"].asDouble)
    }
    o.payMoney = money(o.money - o.couponMoney + o.appointmentServiceDiscountFee + o.redPacketFee)
    orders[o.id] = o
    return o
}

/** Ends an order as cancelled: frees the driver and gives the coupon back. */
fun Backend.endOrder(o: Order, state: Int) {
    o.state = state
    o.driverInfo?.orderId = null
    u(o)?.coupons?.find { it.str("id") == o.couponId }?.addProperty("state", 0)
}

private fun Backend.u(o: Order) = users[o.userId]

/**
 * The driver side, played by hand: moves an order to its next state and pushes what the app's
 * listeners read (PushSocket.kt). With cancel set, the driver (or, before any driver accepted, the
 * platform) cancels it instead.
 */
fun Backend.driverNext(orderId: String, cancel: String? = null): Order = synchronized(this) {
    val o = orders[orderId] ?: fail("订单不存在")
    val ev = obj("orderId" to o.orderId, "moduleId" to o.moduleId)
    fun event(type: String) { ev.addProperty("state", o.state); push(o.userId, type, ev) }
    fun at(lat: Double, lon: Double, meters: Double) {
        val d = o.driverInfo!!
        d.bearing = (Math.toDegrees(atan2(lon - d.lon, lat - d.lat)) + 360) % 360
        d.lat = lat; d.lon = lon
        push(o.userId, "driverLocation", obj("orderId" to o.orderId, "driverId" to d.driverId, "lat" to lat, "lon" to lon,
            "bearing" to d.bearing, "addUpMeter" to Math.round(meters).toDouble()))
    }
    if (cancel != null) {
        if (o.state !in listOf(0, 2, 3, 4, 5)) fail("订单当前状态不能取消")
        val noDriver = o.driverInfo == null
        o.reason = if (noDriver) "暂无司机接单" else "司机取消"
        endOrder(o, if (noDriver) 22 else 21)
        if (o.paid) u(o)?.let { it.balance = money(it.balance + o.payMoney); record(it, 5, o.payMoney, "订单取消退款") }
        u(o)?.let { message(it, "订单已取消", "您的订单${o.orderNo}已被${if (noDriver) "系统" else "司机"}取消。") }
        ev.addProperty("code", if (noDriver) 220 else 0)
        event("orderCanceled")
        return o
    }
    when (o.state) {
        0, 2 -> {
            val d = (o.driverId?.let { drivers[it] } ?: drivers.values.filter { it.module == o.module && it.cityId == o.depCityId && it.orderId == null }
                .minByOrNull { it.where().let { p -> dist(p["lat"].asDouble, p["lon"].asDouble, o.depLat, o.depLon) } })
                ?.takeIf { it.orderId == null } ?: fail("附近暂无可接单司机")
            d.where()
            d.orderId = o.orderId
            o.driverId = d.driverId
            o.driverInfo = d
            o.acceptTime = System.currentTimeMillis()
            if (u(o)?.openSecretPhone == 1) o.secretPhone = "1700000" + o.id.padStart(4, '0')
            o.state = 3
            event("onDriverResponse")
        }
        3 -> { o.state = 4; event("onGoStartAddress"); at(o.depLat + 0.01, o.depLon + 0.01, 0.0) }
        4 -> { o.state = 5; o.waitTimeDriver = now(); event("onArriveStartAddress"); at(o.depLat, o.depLon, 0.0) }
        5 -> {
            o.state = 6
            o.waitFee().let { (min, fee) -> o.orderWaitMin = min.toString(); o.orderWaitFee = fee }
            event("passengerInCar")
        }
        6 -> { o.state = 7; o.beginTravelTime = now(); event("startTrip"); at(o.depLat, o.depLon, 0.0) }
        7 -> {
            at(o.destLat, o.destLon, o.km() * 1000)
            o.state = 8
            if (!o.paid) {
                o.money = money(o.money + o.orderWaitFee)
                o.payMoney = money(o.money - o.couponMoney + o.appointmentServiceDiscountFee + o.redPacketFee)
            }
            o.driverInfo?.run { this.orderId = null; orderCount = ((orderCount.toIntOrNull() ?: 0) + 1).toString() }
            event("finishTrip")
        }
        1 -> fail("订单待支付")
        else -> fail("订单已结束")
    }
    o
}
