/*
 * Stand-in for the shopping-mall backend the app talks to: the routes of ApiService, LoginApiService and
 * UrlApiService under /portal/, state kept in memory, pictures served at /files/<name>, pages at /html/<name>.
 * Run alone: server.MallServerKt [port] (default 8080). Seeded member: 13800138000 / 123456.
 * Test-only routes (the app never calls them): POST /portal/pay/notify?orderId=&payType= (the payment
 * provider's notice), POST /portal/admin/order/deliver?orderId=, POST /portal/admin/order/invalid?orderId=,
 * POST /portal/admin/returnApply/handle?id=&status=.
 */
package server

import com.bramevan.mall.model.AmsFeedback
import com.bramevan.mall.model.AmsNotice
import com.bramevan.mall.model.OmsOrderReturnReason
import com.bramevan.mall.model.OmsOrderSetting
import com.bramevan.mall.model.PmsProductCategory
import com.bramevan.mall.model.PmsSkuStock
import com.bramevan.mall.model.UmsMember
import com.bramevan.mall.model.UmsMemberReceiveAddress
import com.bramevan.mall.portal.domain.CartCollectionProduct
import com.bramevan.mall.portal.domain.CartItemDetail
import com.bramevan.mall.portal.domain.DeliveryTime
import com.bramevan.mall.portal.domain.GenOrderResult
import com.bramevan.mall.portal.domain.HomeContentResult
import com.bramevan.mall.portal.domain.LoginResult
import com.bramevan.mall.portal.domain.OmsOrderCount
import com.bramevan.mall.portal.domain.OmsOrderReturnApplyParam
import com.bramevan.mall.portal.domain.OmsOrderReturnApplyResult
import com.bramevan.mall.portal.domain.StockProduct
import com.bramevan.mall.portal.domain.UmsCollection
import com.bramevan.mall.portal.domain.UmsCollectionItem
import com.bramevan.mall.portal.domain.WXConfigVo
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.valtabex.android.common.base.PageEntity
import com.valtabex.android.common.entity.ApplyRefundListEntity
import com.valtabex.android.common.entity.OrderEntity
import com.valtabex.android.common.entity.OrderItemEntity
import com.valtabex.android.common.entity.TokenEntity
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class MallServer private constructor(private val http: HttpServer, private val inbox: Map<String, List<String>>) {
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    /** The SMS codes sent to [phone], oldest first, as the phone's inbox shows them (the reply carries none). */
    fun sms(phone: String): List<String> = inbox[phone].orEmpty().toList()

    fun stop() = http.stop(0)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): MallServer {
            val mall = Mall()
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            http.createContext("/") { ex ->
                try {
                    mall.serve(ex)
                } finally {
                    ex.close()
                }
            }
            http.start()
            return MallServer(http, mall.sms)
        }
    }
}

fun main(args: Array<String>) {
    val s = MallServer.start(args.firstOrNull()?.toInt() ?: 8080)
    println("mall stand-in at ${s.url}portal/")
}

private const val DATE = "yyyy-MM-dd HH:mm:ss"
private val PHONE = Regex("^1[356789]\\d{9}$")
private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().setDateFormat(DATE).create()

private class Fail(val code: Int, msg: String) : RuntimeException(msg)

private fun fail(msg: String, code: Int = 500): Nothing = throw Fail(code, msg)
private fun now(): String = SimpleDateFormat(DATE, Locale.CHINA).format(Date())
private fun money(v: BigDecimal): Double = v.setScale(2, RoundingMode.HALF_UP).toDouble()
private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

private fun png(rgb: Int, w: Int, h: Int): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = Color(rgb); fillRect(0, 0, w, h); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

private class Call(
    val key: String, val nums: List<Long>, val q: Map<String, List<String>>, val body: ByteArray,
    val type: String, val host: String, val token: String?
) {
    var msg = "操作成功"
    fun s(n: String) = q[n]?.firstOrNull()
    fun str(n: String) = s(n) ?: fail("缺少参数 $n", 400)
    fun long(n: String) = s(n)?.trim()?.toLongOrNull() ?: fail("参数错误 $n", 400)
    fun int(n: String, d: Int? = null) = s(n)?.trim()?.toIntOrNull() ?: d ?: fail("参数错误 $n", 400)
    fun <T> json(c: Class<T>): T = try {
        gson.fromJson(String(body, Charsets.UTF_8), c)
    } catch (e: Exception) {
        null
    } ?: fail("参数错误", 400)

    /** Multipart parts named "file": (file name, bytes). */
    fun files(): List<Pair<String, ByteArray>> {
        val b = type.substringAfter("boundary=", "").trim('"').ifEmpty { fail("请选择图片", 400) }
        return String(body, Charsets.ISO_8859_1).split("--$b").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            if (!head.contains("name=\"file\"")) return@mapNotNull null
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty() to data.toByteArray(Charsets.ISO_8859_1)
        }
    }
}

private class Prod(
    val id: Long, val catId: Long, val name: String, val subTitle: String, val isNew: Boolean, val hot: Boolean,
    var sale: Int, val created: Long, val skus: List<PmsSkuStock>
) {
    val pic = "@/files/p$id.png"
    val sku: PmsSkuStock get() = skus.first { it.defaultStatus == 1 }
}

private class Mall {
    var seq = 1L
    fun nextId() = seq++
    val files = HashMap<String, ByteArray>()
    val members = mutableListOf<UmsMember>()
    val passwords = HashMap<Long, String>()
    val wechat = HashMap<String, Long>()
    val tokens = HashMap<String, Long>()
    val codes = HashMap<String, Pair<String, Long>>()
    // The SMS sent to each phone: written on the server's thread, read by MallServer.sms on the caller's.
    val sms = ConcurrentHashMap<String, MutableList<String>>()
    val cats = mutableListOf<PmsProductCategory>()
    val prods = mutableListOf<Prod>()
    val banners = mutableListOf<HomeContentResult.Advertise>()
    val recommends = mutableListOf<HomeContentResult.Advertise>()
    val advertProducts = HashMap<Long, List<Long>>()
    val setting = OmsOrderSetting().apply { minAmount = BigDecimal("20"); servicePhone = "4008001234" }
    val reasons = listOf("商品质量问题", "商品与描述不符", "少送或错送", "不想要了").mapIndexed { i, n ->
        OmsOrderReturnReason().apply { id = i + 1L; name = n; status = 1 }
    }
    val cart = mutableListOf<CartItemDetail>()
    val favs = HashMap<Long, LinkedHashSet<Long>>()
    val addresses = mutableListOf<UmsMemberReceiveAddress>()
    val orders = mutableListOf<OrderEntity>()
    val applies = mutableListOf<ApplyRefundListEntity>()
    val notices = mutableListOf<AmsNotice>()
    val read = HashSet<Pair<Long, Long>>()
    val feedback = mutableListOf<AmsFeedback>()
    val pages = listOf(
        Triple("activity.html", "新鲜到家", "满20元起送，每日新鲜直达，当日下单次日可达。"),
        Triple("yonghuxieyi.html", "用户协议", "使用本应用即表示您同意按平台规则下单、付款与收货。"),
        Triple("yinsi.html", "隐私政策", "我们仅为配送订单使用您的手机号与收货地址。")
    ).associate { (f, t, p) -> f to "<html><head><meta charset=\"utf-8\"><title>$t</title></head><body><h3>$t</h3><p>$p</p></body></html>" }

    init {
        System.setProperty("java.awt.headless", "true")
        seed()
    }

    fun hue(i: Long) = Color.HSBtoRGB((i * 0.13f) % 1f, 0.45f, 0.9f)

    fun seed() {
        val tree = listOf(
            "蔬菜" to listOf("叶菜类", "根茎类"), "水果" to listOf("时令水果", "进口水果"),
            "肉禽蛋" to listOf("猪牛羊肉", "禽蛋"), "水产海鲜" to listOf("鱼类", "虾蟹贝"), "粮油调味" to listOf("米面杂粮", "食用油")
        )
        for ((top, kids) in tree) {
            val p = cat(0, top)
            kids.forEach { cat(p.id, it) }
        }
        // category|name|subtitle|flags (N new, H hot, 2 the second size is the default)|size:price,...
        val rows = """
            叶菜类|菠菜|新鲜采摘 嫩绿爽口|N|500g:3.50,1kg:6.80
            叶菜类|生菜|脆嫩多汁 适合生食|H|500g:4.20
            叶菜类|小白菜|本地种植 当天到家||500g:2.80,1kg:5.20
            根茎类|土豆|黄心土豆 口感绵软|NH|1kg:3.90,2.5kg:8.90
            根茎类|胡萝卜|甜脆多汁||500g:2.50
            时令水果|红富士苹果|脆甜多汁 产地直发|H|1kg:12.80,2.5kg:29.90
            时令水果|香蕉|自然熟 软糯香甜|N|1kg:7.90
            进口水果|智利车厘子|JJ级 果大饱满|NH|500g:59.00,1kg:109.00
            进口水果|新西兰奇异果|酸甜适中 维C丰富||6个装:26.80
            猪牛羊肉|猪五花肉|肥瘦相间 适合红烧|H|500g:18.80
            猪牛羊肉|牛腩|谷饲牛肉 炖煮佳品|N|500g:39.90
            禽蛋|土鸡蛋|农家散养|H|10枚:15.80,30枚:43.80
            禽蛋|三黄鸡|整只 约1.2kg||1只:45.00
            鱼类|鲈鱼|鲜活宰杀 清蒸鲜嫩|N|1条:32.00
            虾蟹贝|基围虾|鲜活 个大肉紧|H|500g:49.90
            米面杂粮|东北大米|当季新米 软糯香甜|N2|5kg:39.90,10kg:76.00
            食用油|花生油|物理压榨 浓香|H|5L:89.00
        """.trimIndent().lines()
        val start = System.currentTimeMillis()
        rows.forEachIndexed { i, row ->
            val (c, name, sub, flags, skus) = row.split("|")
            val id = nextId()
            val list = skus.split(",").mapIndexed { k, s ->
                PmsSkuStock().apply {
                    this.id = nextId(); productId = id; sp1 = s.substringBefore(":"); price = BigDecimal(s.substringAfter(":"))
                    stock = if (i == 4) 5 else 200; defaultStatus = if (k == (if ('2' in flags) 1 else 0)) 1 else 0
                }
            }
            prods += Prod(id, cats.first { it.name == c }.id, name, sub, 'N' in flags, 'H' in flags, (i * 37) % 200 + 10, start - i * 3600_000L, list)
            files["p$id.png"] = png(hue(id), 240, 240)
        }
        fun ad(list: MutableList<HomeContentResult.Advertise>, to: Int, link: String) = list.add(HomeContentResult.Advertise().apply {
            val n = banners.size + recommends.size + 1L
            pic = "@/files/a$n.png"; linkTo = to; url = link
            files["a$n.png"] = png(hue(n * 3), 750, 300)
        })
        fun under(top: String) = cats.first { it.name == top }.id.let { t -> prods.filter { parent(it.catId) == t }.map { it.id } }
        advertProducts[1] = under("水果")
        advertProducts[2] = under("水产海鲜")
        ad(banners, 0, "")
        ad(banners, 3, "/home/advertiseProductList/1")
        ad(banners, 1, "")
        ad(banners, 2, "@/html/activity.html")
        ad(recommends, 3, "/home/advertiseProductList/2")
        val m = addMember("13800138000", "13800138000", "123456").apply { nickname = "测试用户" }
        addresses += UmsMemberReceiveAddress().apply {
            id = nextId(); memberId = m.id; name = "张三"; phoneNumber = "13800138000"; province = "广东省"; city = "深圳市"
            region = "南山区"; detailAddress = "科技园路1号"; defaultStatus = 1; latitude = ""; longitude = ""
        }
        notice(null, "欢迎使用", "新鲜食材，当日配送，满20元起送。", 0, null)
        notice(null, "配送时间调整", "节假日期间配送时段调整为 08:00-18:00。", 0, null)
    }

    fun cat(parent: Long, n: String) = PmsProductCategory().apply {
        id = nextId(); parentId = parent; name = n; icon = "@/files/c$id.png"
        files["c$id.png"] = png(hue(id), 96, 96)
        cats += this
    }

    fun parent(catId: Long) = cats.first { it.id == catId }.parentId

    fun addMember(user: String, phone: String?, pwd: String?) = UmsMember().apply {
        id = nextId(); username = user; this.phone = phone
        if (pwd != null) passwords[id] = pwd
        members += this
    }

    fun notice(mid: Long?, t: String, text: String, kind: Int, o: OrderEntity?) = notices.add(AmsNotice().apply {
        id = nextId(); memberId = mid; title = t; content = text; type = kind; client = 0; createTime = Date()
        orderId = o?.id; orderSn = o?.orderSn; icon = o?.orderItemList?.firstOrNull()?.productPic
    })

    fun login(m: UmsMember) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = m.id }
    fun me(c: Call) = c.token?.let { tokens[it] }?.let { id -> members.find { it.id == id } }
    fun must(c: Call) = me(c) ?: fail("请先登录", 401)
    fun byPhone(p: String) = members.find { it.phone == p }

    fun phone(c: Call) = c.str("telephone").trim().also { if (!PHONE.matches(it)) fail("手机号格式不正确") }

    fun useCode(phone: String, code: String?) {
        val k = codes[phone]
        if (k == null || k.second < System.currentTimeMillis() || k.first != code?.trim()) fail("验证码错误或已过期")
        codes.remove(phone)
    }

    fun line(mid: Long, p: Prod) = cart.filter { it.memberId == mid && it.productId == p.id }
        .find { it.productSkuId == p.sku.id }

    fun view(p: Prod, m: UmsMember?) = StockProduct().apply {
        id = p.id; name = p.name; pic = p.pic; subTitle = p.subTitle
        detailMobileHtml = "<p>${p.subTitle}</p><img src=\"${p.pic}\" width=\"100%\"/>"
        skuStockList = p.skus; cartItem = m?.let { line(it.id, p) }; collection = m != null && favs[m.id]?.contains(p.id) == true
    }

    fun prod(id: Long) = prods.find { it.id == id } ?: fail("商品不存在", 404)

    fun <T> page(c: Call, all: List<T>): PageEntity<T> {
        val n = c.int("pageNum", 1).coerceAtLeast(1)
        val size = c.int("pageSize", 10).coerceAtLeast(1)
        val from = ((n - 1) * size).coerceAtMost(all.size)
        return PageEntity(n, size, all.size.toLong(), (all.size + size - 1) / size, all.subList(from, minOf(from + size, all.size)).toList())
    }

    fun order(c: Call, id: Long) = orders.find { it.id == id && it.memberId == must(c).id && it.deleteStatus == 0 } ?: fail("订单不存在", 404)
    fun item(id: Long) = orders.asSequence().flatMap { it.orderItemList.asSequence() }.find { it.id == id }
    fun sku(id: Long) = prods.asSequence().flatMap { it.skus.asSequence() }.find { it.id == id }

    fun address(c: Call, id: Long) = addresses.find { it.id == id && it.memberId == must(c).id } ?: fail("地址不存在", 404)

    fun fixDefault(mid: Long, changed: UmsMemberReceiveAddress?) {
        val mine = addresses.filter { it.memberId == mid }
        mine.forEach { if (it.defaultStatus != 1 || (changed?.defaultStatus == 1 && it !== changed)) it.defaultStatus = 0 }
        if (mine.none { it.defaultStatus == 1 }) mine.firstOrNull()?.defaultStatus = 1
    }

    fun apply(c: Call, id: Long) = applies.find { it.id == id && it.memberId == must(c).id } ?: fail("退款申请不存在", 404)

    fun result(a: ApplyRefundListEntity) = OmsOrderReturnApplyResult().apply {
        id = a.id; status = a.status; returnAmount = a.returnAmount?.let { BigDecimal.valueOf(it).setScale(2, RoundingMode.HALF_UP) }
        productPic = a.productPic; productName = a.productName; sp1 = a.sp1; sp2 = a.sp2; sp3 = a.sp3
        productPrice = a.productPrice?.let { BigDecimal(it) }; productCount = a.productCount; reason = a.reason
        proofPics = a.proofPics; createTime = SimpleDateFormat(DATE, Locale.CHINA).parse(a.createTime)
    }

    fun collected(m: UmsMember, ids: List<Long>) = ids.map { prod(it) }.map { p ->
        CartCollectionProduct().apply {
            id = p.id; productId = p.id; productName = p.name; productPic = p.pic; skuStockList = p.skus; cartItem = line(m.id, p)
        }
    }

    fun upload(c: Call, name: String, data: ByteArray): String {
        val ext = name.substringAfterLast('.', "jpg").lowercase().ifEmpty { "jpg" }
        val file = UUID.randomUUID().toString().replace("-", "") + "." + ext
        files[file] = data
        return "http://${c.host}/files/$file"
    }

    fun serve(ex: HttpExchange) {
        val uri = ex.requestURI
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
        val path = uri.rawPath
        if (path.startsWith("/files/") || path.startsWith("/html/")) {
            val name = path.substringAfterLast('/')
            val data = (if (path.startsWith("/files/")) files[name] else pages[name]?.toByteArray())
            val type = when (name.substringAfterLast('.').lowercase()) {
                "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
                "html" -> "text/html; charset=utf-8"; else -> "application/octet-stream"
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(if (data == null) 404 else 200, data?.size?.toLong() ?: -1)
            data?.let { ex.responseBody.write(it) }
            return
        }
        val segs = path.removePrefix("/portal/").split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val q = HashMap<String, MutableList<String>>()
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        // Like @RequestParam: the query's parameters and those of a form-encoded body.
        val form = if (type.startsWith("application/x-www-form-urlencoded")) String(body, Charsets.UTF_8) else null
        listOfNotNull(uri.rawQuery, form).flatMap { it.split('&') }.filter { it.isNotEmpty() }.forEach {
            q.getOrPut(URLDecoder.decode(it.substringBefore('='), "UTF-8")) { mutableListOf() } += URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val key = ex.requestMethod + " " + segs.joinToString("/") { if (it.toLongOrNull() != null) "{}" else it }
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
        val c = Call(key, segs.mapNotNull { it.toLongOrNull() }, q, body, type, host, auth)
        val reply = try {
            if (!path.startsWith("/portal/")) fail("接口不存在", 404)
            val data = route(c)
            mapOf("code" to 200, "message" to c.msg, "data" to data)
        } catch (e: Fail) {
            mapOf("code" to e.code, "message" to e.message, "data" to null)
        } catch (e: Exception) {
            e.printStackTrace()
            mapOf("code" to 500, "message" to "服务器错误", "data" to null)
        }
        val out = gson.toJson(reply).replace("\"@/", "\"http://$host/").toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, out.size.toLong())
        ex.responseBody.write(out)
    }

    fun route(c: Call): Any? = when (c.key) {
        // ---- account
        "GET sso/getAuthCode" -> {
            val p = phone(c)
            val code = (100000..999999).random().toString()
            codes[p] = code to System.currentTimeMillis() + 5 * 60_000
            sms.getOrPut(p) { CopyOnWriteArrayList() } += code
            println("SMS to $p: $code")
            c.msg = "验证码发送成功"
            null
        }
        "POST sso/checkTelephone" -> byPhone(phone(c)) != null
        "POST sso/register" -> {
            val p = phone(c)
            val user = c.s("username")?.trim().orEmpty().ifEmpty { p }
            val pwd = c.str("password")
            if (byPhone(p) != null || members.any { it.username == user }) fail("该手机号已注册")
            if (pwd.length < 6) fail("密码至少6位")
            useCode(p, c.s("authCode"))
            c.msg = "注册成功"
            TokenEntity(login(addMember(user, p, pwd)))
        }
        "POST sso/login" -> {
            val u = c.str("username").trim()
            val m = members.find { it.username == u || it.phone == u }
            if (m == null || passwords[m.id] != c.str("password")) fail("账号或密码错误")
            TokenEntity(login(m))
        }
        "POST sso/phoneLogin" -> {
            val p = phone(c)
            val m = byPhone(p) ?: fail("该手机号未注册")
            useCode(p, c.s("authCode"))
            TokenEntity(login(m))
        }
        "POST sso/updatePassword" -> {
            val p = phone(c)
            val m = byPhone(p) ?: fail("该手机号未注册")
            val pwd = c.str("password")
            if (pwd.length < 6) fail("密码至少6位")
            useCode(p, c.s("authCode"))
            passwords[m.id] = pwd
            c.msg = "修改成功"
            "修改成功"
        }
        "POST sso/weChartLogin" -> {
            val code = c.str("code").trim().ifEmpty { fail("微信授权失败") }
            // WeChat's login code can be used only once and is exchanged with WeChat for the
            // user's openid. Here the code itself is the key, so sending the same code again
            // returns the same member and each new code creates a new member.
            val m = wechat[code]?.let { id -> members.find { it.id == id } }
                ?: addMember("wx_$seq", null, null).also { it.nickname = "微信用户${it.id}"; wechat[code] = it.id }
            LoginResult().apply { token = login(m); user = m }
        }
        "POST sso/weChatUpdateInfo" -> {
            val m = must(c)
            val p = phone(c)
            if (byPhone(p).let { it != null && it !== m }) fail("该手机号已注册")
            useCode(p, c.s("authCode"))
            m.phone = p
            LoginResult().apply { token = c.token; user = m }
        }
        "GET sso/info" -> must(c)
        "POST sso/updateUserInfo" -> {
            val m = must(c)
            c.s("icon")?.let { m.icon = it }
            c.s("nickname")?.trim()?.let { m.nickname = it.ifEmpty { fail("昵称不能为空") } }
            "修改成功"
        }
        "POST sso/logout" -> {
            c.token?.let { tokens.remove(it) }
            "退出成功"
        }
        // ---- home and catalogue
        "GET home/content" -> HomeContentResult().apply { advertiseList = banners; recommendAdvertiseList = recommends }
        "GET home/productCateList/{}" -> cats.filter { it.parentId == c.nums[0] }
        "GET home/advertiseProductList/{}" -> me(c).let { m -> advertProducts[c.nums[0]].orEmpty().map { view(prod(it), m) } }
        "GET product/newProductList" -> me(c).let { m -> prods.filter { it.isNew }.sortedByDescending { it.created }.map { view(it, m) } }
        "GET product/hotProductList" -> me(c).let { m -> prods.filter { it.hot }.sortedByDescending { it.sale }.map { view(it, m) } }
        "GET product/listWithSku" -> {
            val kw = c.s("keyword").orEmpty().trim().lowercase()
            val cid = c.s("productCategoryId")?.toLongOrNull() ?: 0L
            val l = prods.filter {
                (kw.isEmpty() || it.name.lowercase().contains(kw) || it.subTitle.lowercase().contains(kw)) &&
                    (cid == 0L || it.catId == cid || parent(it.catId) == cid)
            }
            val sorted = when (c.int("sort", 0)) {
                1 -> l.sortedByDescending { it.created }
                2 -> l.sortedByDescending { it.sale }
                3 -> l.sortedByDescending { it.sku.price }
                4 -> l.sortedBy { it.sku.price }
                else -> l
            }
            val m = me(c)
            page(c, sorted).let { pg -> PageEntity(pg.pageNum, pg.pageSize, pg.total, pg.totalPage, pg.list.map { view(it, m) }) }
        }
        "GET product/detailWithSku/{}" -> view(prod(c.nums[0]), me(c))
        // ---- cart
        "GET cart/list" -> must(c).let { m -> cart.filter { it.memberId == m.id }.sortedByDescending { it.id } }
        "POST cart/add" -> {
            val m = must(c)
            val p = prod(c.long("productId"))
            val s = p.skus.find { it.id == c.long("skuStockId") } ?: fail("商品规格不存在")
            val n = c.int("quantity", 1).coerceAtLeast(1)
            val old = cart.find { it.memberId == m.id && it.productSkuId == s.id }
            if ((old?.quantity ?: 0) + n > s.stock) fail("库存不足")
            old?.apply { quantity += n } ?: CartItemDetail().apply {
                id = nextId(); memberId = m.id; productId = p.id; productSkuId = s.id; quantity = n; price = s.price
                productName = p.name; productPic = p.pic; sp1 = s.sp1
                cart += this
            }
        }
        "GET cart/update/quantity" -> {
            val m = must(c)
            val l = cart.find { it.id == c.long("id") && it.memberId == m.id } ?: fail("购物车商品不存在", 404)
            val n = c.int("quantity")
            if (n <= 0) fail("数量超出范围")
            else if (n > (sku(l.productSkuId)?.stock ?: 0)) fail("库存不足")
            else l.quantity = n
            1
        }
        "POST cart/delete" -> {
            val m = must(c)
            val ids = c.q["ids"].orEmpty().flatMap { it.split(',') }.mapNotNull { it.trim().toLongOrNull() }
            cart.removeAll { it.memberId == m.id && it.id in ids }
            "删除成功"
        }
        // ---- orders
        "GET order/orderCount" -> {
            val m = must(c)
            val mine = orders.filter { it.memberId == m.id && it.deleteStatus == 0 }
            OmsOrderCount().apply {
                unPaidCount = mine.count { it.status == 0 }; unReceiveCount = mine.count { it.status in 1..2 }
                refundCount = applies.count { it.memberId == m.id && it.status == 0 }
            }
        }
        "GET order/orderSetting" -> setting
        "GET order/getDeliveryTime" -> (0..2).map { d ->
            DeliveryTime().apply {
                day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, d) }.time)
                times = listOf("08:00-10:00", "10:00-12:00", "14:00-16:00", "16:00-18:00")
            }
        }
        "POST order/generateOrder" -> {
            val m = must(c)
            val a = address(c, c.long("memberReceiveAddressId"))
            val ids = c.str("ids").split(',').mapNotNull { it.trim().toLongOrNull() }.distinct()
            val lines = ids.map { i -> cart.find { it.id == i && it.memberId == m.id } ?: fail("购物车商品不存在") }
            if (lines.isEmpty()) fail("请选择商品")
            val hope = c.s("hopeDeliveryTime")?.trim().orEmpty().ifEmpty { fail("请选择配送时间") }
            val total = lines.fold(BigDecimal.ZERO) { s, l -> s + l.price * BigDecimal(l.quantity) }
            if (total < setting.minAmount) fail("未满${setting.minAmount.toPlainString()}元起送金额")
            lines.forEach { l -> if ((sku(l.productSkuId)?.stock ?: 0) < l.quantity) fail("${l.productName}库存不足") }
            val oid = nextId()
            val items = lines.map { l ->
                sku(l.productSkuId)!!.stock -= l.quantity
                prods.find { it.id == l.productId }?.let { it.sale += l.quantity }
                OrderItemEntity(nextId(), oid, l.productId, l.productSkuId, l.productName, l.productPic, l.price.toDouble(), l.quantity, l.sp1, l.sp2, l.sp3, 0)
            }.toMutableList()
            val sn = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(Date()) + "%06d".format(oid)
            val o = OrderEntity(
                oid, items, m.id, sn, now(), m.username, money(total), money(total), 0.0, 0.0, 0.0, 0.0, 0.0,
                c.int("payType", 2), 1, 0, 0, 0, 0, "", "", "", a.name.orEmpty(), "", a.phoneNumber.orEmpty(),
                a.province.orEmpty(), a.city.orEmpty(), a.region.orEmpty(), a.detailAddress.orEmpty(), 0, 0, a.id, hope
            )
            orders += o
            cart.removeAll(lines)
            GenOrderResult().apply { order = o }
        }
        "GET order/list" -> {
            val m = must(c)
            val st = c.s("status").orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
            page(c, orders.filter { it.memberId == m.id && it.deleteStatus == 0 && (st.isEmpty() || it.status in st) }.sortedByDescending { it.id })
        }
        "GET order/detail/{}" -> order(c, c.nums[0])
        "GET order/cancelOrder" -> {
            val o = order(c, c.long("orderId"))
            if (o.status != 0) fail("该订单不能取消")
            o.status = 4
            o.orderItemList.forEach { i -> sku(i.productSkuId)?.let { it.stock += i.productQuantity } }
            notice(o.memberId, "订单已取消", "您的订单已取消", 1, o)
            "取消成功"
        }
        "GET order/deleteOrder" -> {
            val o = order(c, c.long("orderId"))
            if (o.status != 3 && o.status != 4) fail("该订单不能删除")
            o.deleteStatus = 1
            "删除成功"
        }
        "GET order/confirmOrder" -> {
            val o = order(c, c.long("orderId"))
            if (o.status != 1 && o.status != 2) fail("该订单不能确认收货")
            if (o.orderItemList.any { it.status == 1 }) fail("商品退款处理中")
            o.status = 3; o.receiveTime = now(); o.confirmStatus = 1
            notice(o.memberId, "订单已完成", "您已确认收货，感谢您的购买", 1, o)
            "确认收货成功"
        }
        // ---- pay
        "POST pay/aliPay", "POST pay/weixinPay" -> {
            val o = order(c, c.long("orderId"))
            if (o.status != 0) fail("订单已支付或已关闭")
            val ali = c.key.endsWith("aliPay")
            o.payType = if (ali) 1 else 2
            val amount = BigDecimal.valueOf(o.payAmount).setScale(2, RoundingMode.HALF_UP).toPlainString()
            if (ali) {
                // An Alipay app-pay order string carries sign_type and an RSA or RSA2 signature
                // made with the merchant's private key, with its values URL-encoded. Here the
                // values are left raw, sign_type is missing, and sign is only an MD5 of the string
                // itself.
                val s = "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&timestamp=${now()}" +
                    "&biz_content={\"out_trade_no\":\"${o.orderSn}\",\"total_amount\":\"$amount\",\"subject\":\"订单${o.orderSn}\"}"
                "$s&sign=${md5(s)}"
            } else WXConfigVo().apply {
                appId = "wx0000000000000000"; partnerId = "1900000109"; prepayId = "wx" + md5(o.orderSn).take(28)
                nonceStr = UUID.randomUUID().toString().replace("-", ""); timeStamp = (System.currentTimeMillis() / 1000).toString()
                // With WeChat Pay, the prepay id comes from its unified-order call. The app's sign
                // is an uppercase MD5 over the sorted key=value pairs with the merchant API key
                // added. Here the prepay id is taken from the order number, and the sign hashes
                // only the bare values, joined with no keys and no API key.
                packageStr = "Sign=WXPay"; orderId = o.id; sign = md5("$appId$partnerId$prepayId$nonceStr$timeStamp").uppercase()
            }
        }
        "POST pay/payResult" -> order(c, c.long("orderId")).status in 1..3
        "POST pay/notify" -> {
            // The notice is accepted with no signature at all, while Alipay and WeChat Pay sign
            // every payment notice they post.
            val o = orders.find { it.id == c.long("orderId") } ?: fail("订单不存在", 404)
            if (o.status != 0) fail("订单状态错误")
            o.status = 1
            c.s("payType")?.toIntOrNull()?.let { o.payType = it }
            notice(o.memberId, "支付成功", "您的订单已支付成功，正在为您备货", 1, o)
            "success"
        }
        "POST admin/order/deliver" -> {
            val o = orders.find { it.id == c.long("orderId") } ?: fail("订单不存在", 404)
            if (o.status != 1) fail("订单状态错误")
            o.status = 2; o.deliveryUserName = "李师傅"; o.deliveryUserPhone = "13900139000"
            notice(o.memberId, "订单配送中", "您的订单已开始配送，配送员 李师傅 13900139000", 1, o)
            "success"
        }
        "POST admin/order/invalid" -> {
            val o = orders.find { it.id == c.long("orderId") } ?: fail("订单不存在", 404)
            o.status = 5
            "success"
        }
        // ---- returns
        "GET returnApply/getReason" -> reasons
        "POST returnApply/create" -> {
            val m = must(c)
            val p = c.json(OmsOrderReturnApplyParam::class.java)
            val o = order(c, p.orderId ?: 0L)
            if (o.status != 1 && o.status != 2) fail("该订单不能申请退款")
            if (p.reason.isNullOrBlank()) fail("请选择退款原因")
            val items = p.orderItemId.orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }
                .map { i -> o.orderItemList.find { it.id == i } ?: fail("商品不属于该订单") }
            if (items.isEmpty()) fail("请选择退款商品")
            if (items.any { it.status != 0 }) fail("商品已申请退款")
            items.forEach { i ->
                val price = BigDecimal.valueOf(i.productPrice ?: 0.0).setScale(2, RoundingMode.HALF_UP)
                applies += ApplyRefundListEntity(
                    id = nextId(), orderId = o.id, orderItemId = i.id, productId = i.productId, orderSn = o.orderSn, createTime = now(),
                    memberId = m.id, memberUsername = m.username, returnAmount = money(price * BigDecimal(i.productQuantity)),
                    returnName = o.receiverName, returnPhone = o.receiverPhone, status = 0, productPic = i.productPic,
                    productName = i.productName, productCount = i.productQuantity, productPrice = price.toPlainString(),
                    productRealPrice = price.toDouble(), reason = p.reason, description = p.description, proofPics = p.proofPics,
                    sp1 = i.sp1, sp2 = i.sp2, sp3 = i.sp3
                )
                i.status = 1
            }
            c.msg = "申请成功"
            "申请成功"
        }
        "GET returnApply/list" -> must(c).let { m -> page(c, applies.filter { it.memberId == m.id }.sortedByDescending { it.id }) }
        "GET returnApply/detail/{}" -> result(apply(c, c.nums[0]))
        "GET returnApply/detailOrderItemId/{}" -> must(c).let { m ->
            result(applies.lastOrNull { it.orderItemId == c.nums[0] && it.memberId == m.id } ?: fail("退款申请不存在", 404))
        }
        "GET returnApply/cancel/{}" -> {
            val a = apply(c, c.nums[0])
            if (a.status != 0) fail("该申请不能取消")
            applies.remove(a)
            item(a.orderItemId)?.status = 0
            "取消成功"
        }
        "POST admin/returnApply/handle" -> {
            val a = applies.find { it.id == c.long("id") } ?: fail("退款申请不存在", 404)
            val st = c.int("status")
            if (a.status != 0 || st !in 1..3) fail("状态错误")
            a.status = st; a.handleTime = now(); a.handleNote = c.s("note")
            item(a.orderItemId)?.status = if (st == 3) 0 else 2
            orders.find { it.id == a.orderId }?.let {
                notice(a.memberId, if (st == 3) "退款被拒绝" else "退款成功", "${a.productName} 的退款申请" + if (st == 3) "未通过" else "已退款", 1, it)
            }
            "success"
        }
        // ---- collection
        "POST member/collection/addProduct" -> {
            val m = must(c)
            val p = prod(c.long("productId"))
            favs.getOrPut(m.id) { LinkedHashSet() }.add(p.id)
            c.msg = "收藏成功"
            1
        }
        "POST member/collection/deleteProduct" -> if (favs[must(c).id]?.remove(c.long("productId")) == true) 1 else 0
        "GET member/collection/listCollection" -> {
            val m = must(c)
            val all = collected(m, favs[m.id].orEmpty().reversed())
            UmsCollection().apply {
                name = "全部收藏"; count = all.size; collection = all
                categoryCollection = all.groupBy { prod(it.productId!!).catId }.map { (cid, l) ->
                    UmsCollectionItem().apply { name = cats.first { it.id == cid }.name; count = l.size; collection = l }
                }
            }
        }
        // ---- addresses
        "GET member/address/list" -> must(c).let { m -> addresses.filter { it.memberId == m.id } }
        "GET member/address/{}" -> address(c, c.nums[0])
        "POST member/address/add" -> {
            val m = must(c)
            c.json(UmsMemberReceiveAddress::class.java).apply {
                id = nextId(); memberId = m.id; if (defaultStatus != 1) defaultStatus = 0
                addresses += this
                fixDefault(m.id, this)
            }
        }
        "POST member/address/update/{}" -> {
            val old = address(c, c.nums[0])
            val a = c.json(UmsMemberReceiveAddress::class.java).apply { id = old.id; memberId = old.memberId; if (defaultStatus != 1) defaultStatus = 0 }
            addresses[addresses.indexOf(old)] = a
            fixDefault(a.memberId, a)
            1
        }
        "POST member/address/delete/{}" -> {
            val a = address(c, c.nums[0])
            addresses.remove(a)
            fixDefault(a.memberId, null)
            1
        }
        // ---- notices
        "GET notice/list", "GET notice/unReadCount" -> {
            val m = must(c)
            val type = c.s("type")?.toIntOrNull()
            val mine = notices.filter {
                (it.memberId == null || it.memberId == m.id) && it.client == c.int("client", 0) && (type == null || it.type == type)
            }.sortedByDescending { it.id }
            if (c.key.endsWith("list")) page(c, mine).also { pg -> pg.list.forEach { read += m.id to it.id } }
            else mine.count { (m.id to it.id) !in read }
        }
        // ---- misc
        "POST aliyun/oss/uploadImage" -> {
            must(c)
            c.files().firstOrNull()?.let { upload(c, it.first, it.second) } ?: fail("请选择图片")
        }
        "POST aliyun/oss/uploadImages" -> {
            must(c)
            c.files().ifEmpty { fail("请选择图片") }.joinToString(",") { upload(c, it.first, it.second) }
        }
        "POST home/create" -> {
            val f = c.json(AmsFeedback::class.java)
            if (f.content.isNullOrBlank()) fail("请填写反馈内容")
            f.apply { id = nextId(); memberId = me(c)?.id; createTime = Date(); feedback += this }
        }
        else -> fail("接口不存在", 404)
    }
}
