/*
 * Stand-in backend state and its account, wallet, safety, invoice, coupon, message and settings
 * paths (orders and drivers are in Orders.kt). All state is in memory, built from the requests.
 */
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.random.Random

fun now(ms: Long = System.currentTimeMillis()): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(ms))
fun money(d: Double) = Math.round(d * 100) / 100.0
fun ok() = JsonObject()
fun obj(vararg kv: Pair<String, Any?>) = gson.toJsonTree(mapOf(*kv)).asJsonObject
fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""

/** Copies the given request keys into this object, leaving out absent ones. */
fun JsonObject.take(r: Req, vararg keys: String) = apply { keys.forEach { k -> r.p[k]?.let { addProperty(k, it) } } }

class User(val id: String, var phone: String, var areaNo: String) {
    var avatar = ""
    var birthday = ""
    var gender = ""
    var nickName = ""
    var idCard = ""
    var realName = ""
    var openId = ""
    var easemobId = "u$id"
    /** The chat token: the chat user id, then a secret (the chat service reads the id before the ':'). */
    var easemobPwd = "$easemobId:" + UUID.randomUUID()
    var showId = id
    var isLock = "0"
    var openSecretPhone = 1
    @Transient var unionId = ""
    @Transient var userPwd = ""
    @Transient var payPwd = ""
    @Transient var token = ""
    @Transient var randomKey = ""
    @Transient var idCardImgA = ""
    @Transient var idCardImgB = ""
    @Transient var balance = 0.0
    @Transient var award = 0.0
    @Transient var credit = 0.0
    @Transient var spent = 0.0
    @Transient var bank: JsonObject? = null
    @Transient var inviter: String? = null
    @Transient val contacts = ArrayList<JsonObject>()
    @Transient val addresses = ArrayList<JsonObject>()
    @Transient val coupons = ArrayList<JsonObject>()
    @Transient val records = ArrayList<JsonObject>()
    @Transient val withdrawals = ArrayList<JsonObject>()
    @Transient val messages = ArrayList<JsonObject>()
    @Transient val invoices = ArrayList<JsonObject>()
    @Transient val purchases = ArrayList<JsonObject>()
}

class CityInfo(val id: String, val city: String, @Transient val lat: Double, @Transient val lon: Double, @Transient val modules: List<Int>, @Transient val plate: String) {
    val province = city
    val cityRegionId = id
    val destCityId = id
}

open class Backend {
    val routes = HashMap<String, Route>()
    val users = LinkedHashMap<String, User>()
    val orders = LinkedHashMap<String, Order>()
    val drivers = LinkedHashMap<String, Driver>()
    val feedback = ArrayList<JsonObject>()
    val complaints = ArrayList<JsonObject>()
    val alarms = ArrayList<JsonObject>()
    val files = HashMap<String, ByteArray>()
    /** "areaNo-phone" -> code and the time it was sent. */
    val sms = HashMap<String, Pair<String, Long>>()
    private var seq = 1000

    fun next() = (++seq).toString()

    val cities = listOf(
        CityInfo("110100", "北京市", 39.9042, 116.4074, listOf(2, 3, 4, 1), "京A"),
        CityInfo("310100", "上海市", 31.2304, 121.4737, listOf(2, 3, 4), "沪A"),
        CityInfo("120100", "天津市", 39.0842, 117.2009, listOf(2, 3, 1), "津A")
    )
    val moduleNames = mapOf(1 to "专线", 2 to "快车", 3 to "出租车", 4 to "专车")
    val settings = listOf(
        "contactNumber" to "4008000000", "lawH5" to "api/h5/law", "userPrivacyPolicy" to "api/h5/privacy",
        "invoiceRule" to "api/h5/invoiceRule", "invoiceHelp" to "api/h5/invoiceHelp", "inviteH5" to "api/h5/invite",
        "aboutUsH5" to "api/h5/about", "ec_orderTypeTime" to "30", "tc_orderTypeTime" to "30", "sp_order_type_time" to "60"
    ).mapIndexed { i, (k, v) -> obj("id" to "$i", "keyStr" to k, "valueStr" to v, "remark" to "") }
    val ads = listOf(obj("id" to "1", "title" to "新用户专享", "coverImg" to "files/3d7fff.png", "bannerImg" to "files/3d7fff.png",
        "urlType" to 1, "urlHtml" to "api/h5/activity", "content" to "新用户首单立减", "state" to 1))
    val tips = listOf(obj("id" to "2", "title" to "新用户首单立减5元", "urlType" to 4, "urlHtml" to "", "state" to 1))
    val deductionRules = listOf(50.0 to 5.0, 100.0 to 15.0, 200.0 to 40.0)
        .mapIndexed { i, (b, r) -> obj("id" to "r${i + 1}", "buyMoney" to b, "returnMoney" to r) }
    val postFee = 10.0
    val freePostMoney = 200.0

    open fun push(userId: String, type: String, data: Any?) {}
    open val baseUrl: String get() = "/"

    fun on(path: String, auth: Boolean = true, h: (Req) -> Any?) { routes[path] = Route(auth, h) }

    init {
        accountRoutes()
        walletRoutes()
        miscRoutes()
        orderRoutes()
    }

    fun city(id: String?) = cities.find { it.id == id }

    fun userByPhone(phone: String, areaNo: String) = users.values.find { it.phone == phone && it.areaNo == areaNo }

    fun checkSms(r: Req, phone: String = r.s("phone"), areaNo: String = r.get("areaNo") ?: "86") {
        val (code, at) = sms["$areaNo-$phone"] ?: fail("请先获取验证码")
        if (System.currentTimeMillis() - at > 10 * 60_000) fail("验证码已过期，请重新获取")
        if (r.s("code") != code) fail("验证码错误")
    }

    fun login(u: User) = obj("id" to u.id, "phone" to u.phone, "token" to UUID.randomUUID().toString().also { u.token = it },
        "randomKey" to UUID.randomUUID().toString().replace("-", "").take(16).also { u.randomKey = it })

    fun register(phone: String, areaNo: String, pwd: String?): User {
        if (userByPhone(phone, areaNo) != null) fail("该手机号已注册")
        val u = User(next(), phone, areaNo)
        u.nickName = "用户" + phone.takeLast(4)
        u.userPwd = pwd ?: ""
        users[u.id] = u
        u.coupons += obj("id" to next(), "state" to 0, "serviceModuleIds" to "0", "createTime" to now(), "day" to "30",
            "expiryDate" to now(System.currentTimeMillis() + 30 * 86400_000L), "money" to 5.0, "fullMoney" to 10.0)
        message(u, "欢迎使用", "注册成功，已为您发放一张5元通用优惠券，满10元可用。")
        return u
    }

    fun message(u: User, title: String, content: String) {
        u.messages.add(0, obj("id" to next(), "title" to title, "content" to content, "createTime" to now(),
            "isMessage" to 1, "messageIsRead" to 0, "noticeIsRead" to 0, "coverPlan" to ""))
    }

    /** A wallet entry; types 1, 4, 7, 11, 12, 21 are outgoing, as the details list shows them. */
    fun record(u: User, type: Int, amount: Double, remark: String) {
        u.records.add(0, obj("id" to next(), "type" to type, "money" to money(amount), "remark" to remark,
            "isIncome" to if (type in listOf(1, 4, 7, 11, 12, 21)) 0 else 1, "createTime" to now(), "updateTime" to now()))
    }

    /** Pays from the balance after checking the trade password; the ride credit is spent first. */
    fun payBalance(u: User, r: Req, amount: Double, type: Int, remark: String) {
        if (u.payPwd.isEmpty()) fail("请先设置交易密码")
        if (!u.payPwd.equals(r.s("payPwd"), true)) fail("支付密码错误", 2)
        if (u.balance + 1e-9 < amount) fail("余额不足")
        u.balance = money(u.balance - amount)
        u.credit = money(maxOf(0.0, u.credit - amount))
        u.spent = money(u.spent + amount)
        record(u, type, amount, remark)
    }

    /** Test and admin stand-in: credits a user's balance, as a paid top-up would. */
    fun topUp(phone: String, amount: Double, areaNo: String = "86") = synchronized(this) {
        val u = userByPhone(phone, areaNo) ?: error("no user $phone")
        u.balance = money(u.balance + amount)
        record(u, 2, amount, "平台充值")
    }

    fun upload(bytes: ByteArray): String = synchronized(this) { (next() + ".png").also { files[it] = bytes } }

    /** The H5 pages the app opens in its WebView. */
    fun html(path: String, q: Map<String, String>): String? = synchronized(this) {
        val trip = Regex("api/(ec|tc|sb|sp)/orderTrackH5|api/h5/trip").matches(path)
        val (title, text) = when {
            trip -> orders[q["orderId"]]?.let { o ->
                "行程" to "${o.depAddress} → ${o.destAddress}<br>${o.stateText()}<br>${o.driverInfo?.let { "${it.driverName} ${it.vehicleNo}" } ?: ""}"
            } ?: ("行程" to "订单不存在")
            path == "api/h5/feeRule" -> "计费规则" to svcTypes.filter { it.module == "tc" }.joinToString("<br>") {
                "起步价${it.startFee}元（含${it.startKm}公里），超出后每公里${it.perKm}元，预约服务费${it.bookingFee}元"
            }
            path == "api/h5/invoiceRule" -> "开票规则" to "已支付的快车行程可开具发票，开票金额满${freePostMoney}元包邮，不满需支付运费${postFee}元。"
            !path.startsWith("api/h5/") -> return null
            else -> mapOf("law" to ("用户协议" to "使用本平台出行服务即表示您同意本协议。"),
                "privacy" to ("隐私政策" to "我们仅在提供出行服务所必需的范围内使用您的信息。"),
                "invoiceHelp" to ("开票帮助" to "在我的行程中选择行程，填写发票信息后提交即可。"),
                "invite" to ("推荐说明" to "邀请好友注册使用，好友完成行程后您可获得奖励。"),
                "about" to ("关于我们" to "出行服务平台。"), "activity" to ("新用户专享" to "新用户首单立减5元。"))[path.removePrefix("api/h5/")]
                ?: ("页面" to "页面不存在")
        }
        "<html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h3>$title</h3><p>$text</p></body></html>"
    }
}

private fun Backend.accountRoutes() {
    on("smsRecord/sendSms", false) { r ->
        val phone = r.need("phone", "手机号不能为空")
        val areaNo = r.get("areaNo") ?: "86"
        val code = (1000 + Random.nextInt(9000)).toString()
        sms["$areaNo-$phone"] = code to System.currentTimeMillis()
        // In this stub the code is never sent to the phone; it only goes to log. A live
        // verification flow delivers it by SMS.
        log("SMS to +$areaNo $phone: 验证码 $code (codeType ${r.s("codeType")})")
        obj("phone" to phone)
    }
    on("smsRecord/checkSms", false) { r -> checkSms(r); ok() }
    on("user/isRegist", false) { r ->
        val u = userByPhone(r.s("phone"), r.get("areaNo") ?: "86") ?: fail("该手机号未注册")
        if (u.userPwd.isNotEmpty()) fail("该手机号已设置密码，请使用密码登录", 2)
        obj("id" to u.id)
    }
    on("user/register", false) { r ->
        checkSms(r)
        obj("id" to register(r.s("phone"), r.get("areaNo") ?: "86", r["userPwd"]).id)
    }
    on("user/auth", false) { r ->
        val u = userByPhone(r.s("phone"), r.get("areaNo") ?: "86") ?: fail("该手机号未注册")
        if (r["userPwd"] != null) {
            if (u.userPwd.isEmpty()) fail("未设置登录密码，请使用验证码登录")
            if (!u.userPwd.equals(r.s("userPwd"), true)) fail("密码错误")
        } else checkSms(r)
        if (u.isLock == "1") fail("账号已被冻结")
        login(u)
    }
    on("user/wechatAuth", false) { r ->
        val u = users.values.find { it.openId.isNotEmpty() && it.openId == r["openId"] } ?: fail("该微信未注册")
        login(u)
    }
    on("user/bindOpenId", false) { r ->
        checkSms(r)
        val openId = r.need("openId", "微信信息不能为空")
        if (users.values.any { it.openId == openId }) fail("该微信已绑定其他账号")
        val u = userByPhone(r.s("phone"), r.get("areaNo") ?: "86") ?: register(r.s("phone"), r.get("areaNo") ?: "86", r["userPwd"])
        if (u.openId.isNotEmpty()) fail("该手机号已绑定其他微信")
        u.openId = openId
        u.unionId = r.s("unionId")
        r["userPwd"]?.let { u.userPwd = it }
        if (u.avatar.isEmpty()) u.avatar = r.s("avatar")
        r["nickName"]?.let { u.nickName = it }
        r["gender"]?.let { u.gender = it }
        obj("id" to u.id)
    }
    on("user/queryByPhoneAndIdCard", false) { r ->
        val u = userByPhone(r.s("phone"), r.get("areaNo") ?: "86") ?: fail("该手机号未注册")
        if (u.idCard.isEmpty() || !u.idCard.endsWith(r.s("idCard"), true)) fail("手机号与身份证信息不匹配")
        JsonPrimitive(u.id)
    }
    on("user/detail") { r -> r.user }
    on("user/updateInfo") { r ->
        val u = r.user
        r["avatar"]?.let { u.avatar = it }
        r["nickName"]?.let { u.nickName = it }
        r["gender"]?.let { u.gender = it }
        r["birthday"]?.let { u.birthday = it }
        ok()
    }
    on("user/realNameAuth") { r ->
        val u = r.user
        if (u.realName.isNotEmpty()) fail("您已完成实名认证")
        val idCard = r.need("idCard", "身份证号不能为空")
        if (idCard.length != 15 && idCard.length != 18) fail("身份证号格式不正确")
        u.realName = r.need("realName", "姓名不能为空")
        u.idCard = idCard
        u.idCardImgA = r.s("idCardImgA")
        u.idCardImgB = r.s("idCardImgB")
        ok()
    }
    on("user/updateBindOpenId") { r ->
        val u = r.user
        val openId = r.s("openId")
        if (openId.isNotEmpty() && users.values.any { it.openId == openId && it !== u }) fail("该微信已绑定其他账号")
        u.openId = openId
        u.unionId = r.s("unionId")
        ok()
    }
    // Without a login (account recovery) the code sent to the new number is the proof for the account "userId".
    on("safeZone/updatePhone", false) { r ->
        val phone = r.need("newPhone", "手机号不能为空")
        val areaNo = r.get("newAreaNo") ?: "86"
        checkSms(r, phone, areaNo)
        val u = r.me ?: users[r.s("userId")] ?: fail("用户不存在")
        if (userByPhone(phone, areaNo) != null) fail("该手机号已注册")
        u.phone = phone
        u.areaNo = areaNo
        ok()
    }
    on("safeZone/updatePwd") { r ->
        val u = r.user
        checkSms(r, u.phone, u.areaNo)
        u.userPwd = r.need("userPwd", "密码不能为空")
        ok()
    }
    on("safeZone/updatePayPwd") { r ->
        val u = r.user
        if (!u.payPwd.equals(r.s("payPwd"), true)) fail("原交易密码错误", 2)
        u.payPwd = r.need("newPayPwd", "交易密码不能为空")
        ok()
    }
    on("safeZone/resetPayPwd") { r ->
        val u = r.user
        checkSms(r, u.phone, u.areaNo)
        u.payPwd = r.need("payPwd", "交易密码不能为空")
        ok()
    }
    on("safeZone/openSecretPhone") { r -> r.user.run { openSecretPhone = 1 - openSecretPhone; JsonPrimitive(openSecretPhone) } }
    on("rongCloud/registerUser") { r ->
        val u = r.user
        r["nickname"]?.let { if (u.nickName.isEmpty()) u.nickName = it }
        obj("userId" to u.easemobId, "token" to u.easemobPwd)
    }
    on("rongCloud/userDriverOrderCount") { r ->
        orders.values.count { it.userId == r.user.id && it.driverInfo?.easemobId == r["easemobId"] && it.state in 3..7 }
    }
    on("userEmergencyContact/list") { r -> r.user.contacts }
    on("userEmergencyContact/add") { r ->
        val u = r.user
        if (u.contacts.size >= 5) fail("最多添加5个紧急联系人")
        contact(r, obj("id" to next(), "userId" to u.id)).also { u.contacts += it }
    }
    on("userEmergencyContact/update") { r -> contact(r, r.user.contacts.find { it.str("id") == r["id"] } ?: fail("联系人不存在")) }
    on("userEmergencyContact/delete") { r -> if (!r.user.contacts.removeIf { it.str("id") == r["id"] }) fail("联系人不存在"); ok() }
    on("userUsualAddress/list") { r -> r.user.addresses }
    on("userUsualAddress/updateAddress") { r ->
        val u = r.user
        val tag = r.need("tagName", "地址类型不能为空")
        val a = u.addresses.find { it.str("id") == r["id"] || it.str("tagName") == tag } ?: obj("id" to next()).also { u.addresses += it }
        a.take(r, "address", "lat", "lon", "tagName", "cityId", "cityName")
        for (k in listOf("lat", "lon")) a.addProperty(k, r.d(k))
        a
    }
}

private fun Backend.contact(r: Req, c: JsonObject): JsonObject {
    val phone = r.need("contactPhone", "联系人手机号不能为空")
    if (phone == r.user.phone) fail("不可以添加自己的手机号")
    if (r.user.contacts.any { it !== c && it.str("contactPhone") == phone }) fail("该联系人已添加")
    r.need("contactName", "联系人姓名不能为空")
    if (r["isShareOrder"] != "1") listOf("vaildMile", "validBeginTime", "validEndTime").forEach { c.remove(it) }
    return c.take(r, "contactName", "contactPhone", "isShareOrder", "vaildMile", "validBeginTime", "validEndTime")
}

private fun Backend.walletRoutes() {
    on("wallet/home") { r ->
        val u = r.user
        obj("balanceMoney" to u.balance, "awardMoney" to u.award, "expenseMoney" to u.credit, "orderMoney" to u.spent,
            "payPwd" to if (u.payPwd.isEmpty()) "" else "1").apply { u.bank?.entrySet()?.forEach { (k, v) -> add(k, v) } }
    }
    on("wallet/bindBank") { r ->
        val u = r.user
        r["payPwd"]?.let { if (u.payPwd.isNotEmpty()) fail("交易密码已设置"); u.payPwd = it }
        if (r["cardNo"] != null) {
            r.need("bankName", "银行名称不能为空")
            u.bank = JsonObject().take(r, "cardNo", "bankName", "ownerName", "idCard")
        }
        ok()
    }
    on("wallet/checkPayPwd") { r -> if (!r.user.payPwd.equals(r.s("payPwd"), true)) fail("支付密码错误", 2); ok() }
    on("wallet/balanceWithdraw") { r ->
        val u = r.user
        val amount = r.d(if (r["moeny"] != null) "moeny" else "money")
        if (u.bank == null) fail("请先绑定银行卡")
        if (amount < 100) fail("提现金额需大于100元")
        if (amount > u.balance - u.credit + 1e-9) fail("提现金额大于可提现金额")
        if (!u.payPwd.equals(r.s("payPwd"), true)) fail("支付密码错误", 2)
        u.balance = money(u.balance - amount)
        record(u, 4, amount, "余额提现")
        u.withdrawals.add(0, obj("id" to next(), "applyMoney" to amount, "balance" to u.balance, "auditState" to 0,
            "auditMark" to "", "auditTime" to "", "createTime" to now()))
        message(u, "提现申请", "您的${amount}元提现申请已提交，将于2-7个工作日内到账。")
        ok()
    }
    on("wallet/withdrawRecord") { r ->
        val u = r.user
        obj("totalMoney" to money(u.withdrawals.sumOf { it["applyMoney"].asDouble }), "list" to r.page(u.withdrawals))
    }
    on("wallet/walletDetail") { r ->
        val type = r.get("type")?.toIntOrNull() ?: -1
        r.page(r.user.records.filter { rec ->
            val t = rec["type"].asInt
            val day = rec.str("createTime").take(10)
            (type == -1 || t == type || type == 11 && t in listOf(12, 21)) &&
                day >= r.s("beginTime").take(10) && (r["endTime"] == null || day <= r.s("endTime").take(10))
        })
    }
    on("expenseMoney/rule", false) { deductionRules }
    on("expenseMoney/order") { r ->
        val rule = deductionRules.find { it.str("id") == r["expenseMoneyRuleId"] } ?: fail("购买规则不存在")
        obj("id" to next(), "orderNo" to "EM" + next(), "buyMoney" to rule["buyMoney"].asDouble, "returnMoney" to rule["returnMoney"].asDouble,
            "state" to 0, "createTime" to now()).also { r.user.purchases.add(0, it) }
    }
    on("expenseMoney/list") { r ->
        val paid = r.user.purchases.filter { it["state"].asInt == 1 }
        obj("totalMoney" to money(paid.sumOf { it["buyMoney"].asDouble }), "list" to r.page(paid))
    }
    // Billing: answers with the order info the SDKs need; their stand-ins answer unpaid, so nothing is paid here.
    on("pay/aliPay") { r ->
        val (no, amount) = payable(r)
        // This orderInfo has no sign_type, timestamp or version fields, and its sign is md5 of the
        // order number and amount only. Alipay's app payment string carries those fields and is
        // signed with the merchant's RSA key.
        obj("orderInfo" to "app_id=stub&method=alipay.trade.app.pay&charset=utf-8&biz_content=" +
            gson.toJson(obj("out_trade_no" to no, "total_amount" to amount, "subject" to r.s("subject"), "body" to r.s("body"))) +
            "&sign=" + md5(no + amount))
    }
    on("pay/wechatPay") { r ->
        val (no, amount) = payable(r)
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val time = (System.currentTimeMillis() / 1000).toString()
        // The prepay id here is built from the order number, and the sign is md5 of the number,
        // amount, nonce and time, uppercased. WeChat Pay's app call needs a prepay id returned by
        // its unified order API and a sign over all sorted fields with the merchant key.
        obj("appId" to "stub-wechat", "partnerId" to "stub", "prepayId" to "wx$no", "nonceStr" to nonce, "timeStamp" to time,
            "package" to "Sign=WXPay", "packageString" to "Sign=WXPay", "sign" to md5("$no$amount$nonce$time").uppercase(), "orderNo" to no, "price" to amount)
    }
}

/** The order number and amount of something the user still owes: a ride, a credit purchase or invoice postage. */
private fun Backend.payable(r: Req): Pair<String, Double> {
    val u = r.user
    val no = r.need("orderNo", "订单号不能为空")
    orders.values.find { it.orderNo == no && it.userId == u.id }?.let {
        return no to (it.amountDue() ?: fail("订单无需支付"))
    }
    (u.purchases + u.invoices).find { it.str("orderNo") == no }?.let {
        if (it["state"].asInt != 0) fail("订单已支付")
        return no to (it["buyMoney"] ?: it["postFee"]).asDouble
    }
    fail("订单不存在")
}

private fun Backend.miscRoutes() {
    on("more/queryAppSet", false) { settings }
    on("home/adList", false) { ads }
    on("home/bannerList", false) { ads }
    on("home/bannerAdsList", false) { tips }
    on("common/cityList", false) { cities }
    on("home/serviceModel", false) { r ->
        (city(r["cityId"]) ?: fail("该城市未开通服务")).modules.sorted().map { obj("moduleName" to moduleNames[it], "serviceModuleId" to it) }
    }
    on("more/feedback") { r -> feedback += obj("userId" to r.user.id, "content" to r.need("content", "反馈内容不能为空"), "createTime" to now()); ok() }
    on("more/shareZone") { r ->
        val invited = users.values.filter { it.inviter == r.user.id }
        obj("totalCount" to invited.size, "totalMoney" to r.user.award)
    }
    on("more/shareDirect") { r -> r.page(invitees(r.user.id)) }
    on("more/shareIndirect") { r -> r.page(users.values.filter { it.inviter == r.user.id }.flatMap { invitees(it.id, it.nickName) }) }
    on("message/isTip") { r -> r.user.messages.count { it["messageIsRead"].asInt == 0 } }
    on("message/list") { r -> r.page(r.user.messages).onEach { it.addProperty("messageIsRead", 1) } }
    on("message/clear") { r -> r.user.messages.clear(); ok() }
    on("coupon/list") { r ->
        val today = now().take(10)
        r.user.coupons.forEach { if (it["state"].asInt == 0 && it.str("expiryDate").take(10) < today) it.addProperty("state", 2) }
        r.page(r.user.coupons.filter { r["state"] == null || it["state"].asString == r["state"] })
    }
    on("coupon/delete") { r -> if (!r.user.coupons.removeIf { it.str("id") == r["id"] }) fail("优惠券不存在"); ok() }
    on("alarm/call") { r ->
        alarms += obj("userId" to r.user.id, "createTime" to now()).take(r, "orderId", "lat", "lon", "moduleId", "currentLocation")
        log("ALARM from ${r.user.phone}: ${r.p}")
        ok()
    }
    on("invoice/postFeeRule", false) { obj("postFee" to postFee, "fullMoney" to freePostMoney) }
    on("invoice/ecList") { r -> r.page(orders.values.filter { it.userId == r.user.id && it.module == "ec" && it.state == 9 && !it.invoiced }.reversed()) }
    on("invoice/apply") { r ->
        val u = r.user
        val trips = r.need("orderIds", "请选择行程").split(',').map { id ->
            orders[id]?.takeIf { it.userId == u.id && it.state == 9 && !it.invoiced } ?: fail("行程不可开票")
        }
        val total = money(trips.sumOf { it.payMoney })
        val fee = if (total >= freePostMoney) 0.0 else postFee
        trips.forEach { it.invoiced = true }
        val inv = obj("id" to next(), "orderNo" to "IV" + next(), "userId" to u.id, "moduleId" to "2", "state" to if (fee > 0) 0 else 1,
            "invoiceMoney" to total, "postFee" to fee, "createTime" to now(), "express" to "", "postNumber" to "",
            "list" to trips.map { obj("ridingTime" to it.ridingTime, "money" to it.payMoney, "depAddress" to it.depAddress,
                "destAddress" to it.destAddress, "serviceName" to it.serviceName) })
            .take(r, "title", "titleType", "taxNumber", "type", "payType", "orderIds", "mark", "receiver", "contact", "address", "email", "bankInfo", "contactInfo")
        u.invoices.add(0, inv)
        obj("orderId" to inv.str("id"), "orderNo" to inv.str("orderNo"))
    }
    on("invoice/list") { r -> r.page(r.user.invoices) }
    on("invoice/detail") { r -> r.user.invoices.find { it.str("id") == r["id"] } ?: fail("发票不存在") }
    on("invoice/payOrderBalance") { r ->
        val u = r.user
        val inv = u.invoices.find { it.str("orderNo") == r["orderNo"] } ?: fail("订单不存在")
        if (inv["state"].asInt != 0) fail("订单已支付")
        payBalance(u, r, inv["postFee"].asDouble, 12, "发票运费")
        inv.addProperty("state", 1)
        JsonPrimitive("支付成功")
    }
}

private fun Backend.invitees(id: String, parent: String = "") = users.values.filter { it.inviter == id }.map {
    obj("id" to it.id, "nickName" to it.nickName, "phone" to it.phone, "avatar" to it.avatar, "time" to "", "totalMoney" to 0.0, "parentUser" to parent)
}
