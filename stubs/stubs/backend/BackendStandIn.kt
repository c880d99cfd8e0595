// Stand-in for the app's backend, which can't be had here: the API the app calls (shared/API.md),
// the photo bucket its pre-signed urls point at, the asset host, and the e-mail, PayPal and back-office
// sides that API relies on. A small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 at a free
// port, with its state in memory, seeded from seed.json beside this file. The app calls it where the system
// property "backend.url" holds its url (see GJBaseUrls). The calls live in UserCalls.kt, CatalogueCalls.kt
// and ReceiptCalls.kt.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

class BackendStandIn private constructor(seedText: String) {

    companion object {
        /** The system property that points the app's backend urls at a stand-in. */
        const val urlProperty = "backend.url"

        /** Starts a stand-in on a free port, seeded from [seedText] (by default seed.json). */
        fun start(seedText: String = defaultSeed()): BackendStandIn = BackendStandIn(seedText)

        /** The JVM's stand-in, started on first use, with [urlProperty] set to its url. */
        val shared: BackendStandIn by lazy { start().also { System.setProperty(urlProperty, it.url) } }

        /** seed.json from the class path, else from the source tree when run from the project root. */
        fun defaultSeed(): String =
            BackendStandIn::class.java.getResourceAsStream("seed.json")?.use { String(it.readBytes(), Charsets.UTF_8) }
                ?: File("stubs/stubs/backend/seed.json").readText()
    }

    internal class User(val id: Long, var countryCode: String, var newsletter: String) {
        var email = ""
        var emailValidated = true
        var firstName = ""
        var lastName = ""
        var sex: String? = null
        var birthDate: String? = null
        var avatar: ByteArray? = null
        var avatarVersion = 0
        val created = System.currentTimeMillis()
        var isInfluencer = false
        var restrictedLogin: String? = null
        var facebookToken: String? = null
        var appleToken: String? = null
        var deletionRequestedAt: Long? = null
        var pushToken: String? = null
        var verificationEmails = 0
        var tags: List<String> = emptyList()
        var payment: Map<String, String>? = null
        val activatedCampaigns = mutableSetOf<String>()
        val sharedCoupons = mutableSetOf<String>()
        /** Coupon joined id to ON_HOLD or REDEEMED; a coupon not listed is AVAILABLE. */
        val couponStatus = mutableMapOf<String, String>()
    }

    internal class MagicLink(val email: String, val requesterId: Long?, val countryCode: String?) {
        var used = false
    }

    internal class SharedLink(val uid: String, val sharedCampaignId: Int, val ownerId: Long?) {
        val activations = mutableListOf<Long>()
    }

    internal class Call(val exchange: HttpExchange, val args: List<String>, val user: User?, val bytes: ByteArray) {
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
        val json: Any? by lazy { runCatching { tidy(gson.fromJson(String(bytes, Charsets.UTF_8), Any::class.java)) }.getOrNull() }
        @Suppress("UNCHECKED_CAST")
        val body: Map<String, Any?> get() = json as? Map<String, Any?> ?: emptyMap()
        val me: User get() = user!!
        fun text(key: String): String? = body[key]?.toString()
    }

    internal class Reply(val status: Int, val bytes: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8",
                         val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, val path: Regex, val open: Boolean, val handle: (Call) -> Reply)

    internal val lock = Any()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    /** The base url, ending with "/", that the app's backend urls are to point at. */
    val url: String = "http://127.0.0.1:${server.address.port}/"

    internal val startedAt = System.currentTimeMillis()
    @Suppress("UNCHECKED_CAST")
    internal val seed = tidy(gson.fromJson(seedText.replace("{base}", url), Map::class.java)) as Map<String, Any?>
    internal val linkHost = seed["link_host"] as String
    internal val allTags = list("tags").map { it as String }
    internal val claimMinimum = (seed["claim_minimum"] as Number).toLong()
    internal val sharedCampaigns = list("shared_campaigns").map { map(it) }.associateBy { (it["shared_campaign_id"] as Number).toInt() }
    /** Campaigns whose coupons a user sees only once a shared link activated them. */
    internal val lockedCampaigns = sharedCampaigns.values.map { it["campaign_id"].toString() }.toSet()
    /** The seed's coupons in the app's form, by joined id; status and is_shared are added per user. */
    internal val coupons: Map<String, Map<String, Any?>> = list("coupons").map { map(it) }.associate { c ->
        val id = "${c["coupon_id"]}_${c["campaign_id"]}"
        id to (c - listOf("image", "start_in_days", "expire_in_days") + mapOf(
            "id" to id, "coupon_id" to c["coupon_id"].toString(), "campaign_id" to c["campaign_id"].toString(),
            "shops" to (c["shops"] as List<*>).map { it.toString() },
            "start_date" to inDays(c["start_in_days"]), "expire_date" to inDays(c["expire_in_days"]),
            "image_url" to "${url}assets/${c["image"]}.png", "lastUpdateTimestamp" to startedAt / 1000))
    }

    internal val users = LinkedHashMap<Long, User>()
    internal val sessions = HashMap<String, Long>()
    internal val refreshTokens = HashMap<String, Long>()
    internal val magicLinks = HashMap<String, MagicLink>()
    internal val mailedHashes = HashMap<String, String>()
    internal val solvedCaptchas = mutableSetOf<String>()
    internal val payPalCodes = HashMap<String, String>()
    internal val sharedLinks = LinkedHashMap<String, SharedLink>()
    internal val linkVisits = mutableListOf<Pair<String, String>>()
    internal val receipts = LinkedHashMap<Long, Receipt>()
    internal val blockedCoupons = mutableSetOf<String>()
    internal val posts = LinkedHashMap<String, MutableList<Map<String, Any?>>>()
    internal val requests = mutableListOf<String>()
    internal var appVersions: Map<String, Any?> = map(seed["version"])
    private var lastId = 100L
    private val routes = mutableListOf<Route>()

    internal fun nextId() = ++lastId
    internal fun token() = UUID.randomUUID().toString().replace("-", "")
    internal fun list(key: String) = seed[key] as List<*>
    @Suppress("UNCHECKED_CAST")
    internal fun map(value: Any?) = value as Map<String, Any?>
    internal fun inDays(days: Any?) = startedAt + (days as Number).toLong() * 86_400_000L

    /** Adds a call; "{}" in [path] matches one path segment, handed over in Call.args. */
    internal fun on(method: String, path: String, open: Boolean = false, handle: (Call) -> Reply) {
        routes += Route(method, Regex(path.replace("{}", "([^/]+)")), open, handle)
    }

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            val bytes = exchange.requestBody.readBytes()
            synchronized(lock) { dispatch(exchange, exchange.requestURI.rawPath.trimStart('/'), bytes) }
        } catch (e: Exception) {
            fail(500, e.toString())
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        if (reply.bytes.isNotEmpty()) exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    private fun dispatch(exchange: HttpExchange, path: String, bytes: ByteArray): Reply {
        requests += "${exchange.requestMethod} $path" + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
        val route = routes.firstOrNull { it.method == exchange.requestMethod && it.path.matches(path) }
            ?: return fail(404, "No ${exchange.requestMethod} /$path")
        val args = route.path.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
        val user = bearers(exchange).firstNotNullOfOrNull { sessions[it] }?.let { users[it] }
        if (!route.open && user == null) return fail(401, "Unknown session")
        return route.handle(Call(exchange, args, user, bytes))
    }

    internal fun bearers(exchange: HttpExchange) =
        exchange.requestHeaders["Authorization"].orEmpty().filter { it.startsWith("Bearer ") }.map { it.removePrefix("Bearer ").trim() }

    internal fun newUser(countryCode: String?): User {
        val defaults = map(seed["new_user"])
        return User(nextId(), countryCode?.takeIf { it in currencies } ?: defaults["country_code"] as String,
            defaults["newsletter_subscription_status"] as String).also { it.tags = allTags; users[it.id] = it }
    }

    internal fun userJson(u: User): Map<String, Any?> = mapOf(
        "id" to u.id, "email" to u.email, "first_name" to u.firstName, "last_name" to u.lastName, "sex" to u.sex,
        "country_code" to u.countryCode, "birth_date" to u.birthDate, "created" to iso(u.created), "is_influencer" to u.isInfluencer,
        "is_email_validated" to u.emailValidated, "avatar_url" to u.avatar?.let { "${url}avatars/${u.id}.jpg?v=${u.avatarVersion}" })

    /** The user, its config, newsletter status and deletion request, as GET user and the session replies carry them. */
    internal fun userPayload(u: User): Map<String, Any?> = mapOf(
        "user" to listOf(userJson(u)), "user_config" to seed["user_config"], "newsletter_subscription_status" to u.newsletter,
        "account_deletion_request" to (u.deletionRequestedAt?.let {
            mapOf("requested_at" to iso(it), "to_execute_at" to iso(it + 30 * 86_400_000L), "abort_enabled" to true)
        } ?: emptyMap<String, Any?>()))

    /** Opens a session and a refresh token for [u]. */
    internal fun sessionPayload(u: User, firstLogin: Boolean): Map<String, Any?> {
        val session = token()
        val refresh = token()
        sessions[session] = u.id
        refreshTokens[refresh] = u.id
        return userPayload(u) + ("sessions" to listOf(mapOf("session_id" to session, "refresh_token" to refresh, "first_login" to firstLogin)))
    }

    internal fun currencyOf(u: User) = currencies.getValue(u.countryCode)

    internal fun record(call: Call): Reply {
        posts.getOrPut(call.exchange.requestURI.path.trimStart('/')) { mutableListOf() } += call.body + ("user_id" to call.user?.id)
        return ok()
    }

    // The e-mail side: what the mails sent to an address carry.

    /** The hash in the last magic link mailed to [email]. */
    fun magicLinkHash(email: String): String? = synchronized(lock) { mailedHashes[email.trim().lowercase()] }

    /** The last magic link mailed to [email], as the app is opened with it. */
    fun magicLink(email: String): String? = magicLinkHash(email)?.let { "${linkHost}magic-link?hash=$it" }

    /** The person asking for links for [email] solves the captcha page the app shows (a 405 to the next request asks for it). */
    fun solveCaptcha(email: String) = synchronized(lock) { solvedCaptchas += email.trim().lowercase() }

    /** How many verification mails went to [email]. */
    fun verificationEmailsSent(email: String): Int = synchronized(lock) {
        users.values.firstOrNull { it.email == email.trim().lowercase() }?.verificationEmails ?: 0
    }

    /** The owner of [email] opens its verification mail. */
    fun confirmEmail(email: String): Boolean = synchronized(lock) {
        users.values.firstOrNull { it.email == email.trim().lowercase() }?.also { it.emailValidated = true } != null
    }

    // PayPal's side: the authorization code its login page hands to the app for a PayPal account.

    fun payPalAuthorizationCode(payPalEmail: String): String = synchronized(lock) { token().also { payPalCodes[it] = payPalEmail } }

    // Sessions and users, for tests.

    /** Forgets a session, as when it expires; its refresh token still works. */
    fun expireSession(sessionId: String) = synchronized(lock) { sessions.remove(sessionId) != null }

    fun expireAllSessions() = synchronized(lock) { sessions.clear() }

    /** The user of a session, as GET user answers it. */
    fun userOf(sessionId: String): Map<String, Any?>? = synchronized(lock) { sessions[sessionId]?.let { userPayload(users.getValue(it)) } }

    /** The push token the user of a session last posted (user/token). */
    fun pushTokenOf(sessionId: String): String? = synchronized(lock) { sessions[sessionId]?.let { users.getValue(it).pushToken } }

    /** The interests (tags) the user of a session chose. */
    fun tagsOf(sessionId: String): List<String>? = synchronized(lock) { sessions[sessionId]?.let { users.getValue(it).tags } }

    fun makeInfluencer(userId: Long) = synchronized(lock) { users[userId]?.also { it.isInfluencer = true } != null }

    /** The calls made so far, oldest first, e.g. "GET coupons?reason=manual". */
    fun requests(): List<String> = synchronized(lock) { requests.toList() }

    /** The back office publishes app versions: v1/version/android then recommends and requires these. */
    fun publishAppVersions(recommended: String, required: String) =
        synchronized(lock) { appVersions = mapOf("recommended" to recommended, "required" to required) }

    /** What was posted to the calls the app reads nothing back from, by path (e.g. "user/rating", "contact"). */
    fun posted(path: String): List<Map<String, Any?>> = synchronized(lock) { posts[path].orEmpty().toList() }

    // Campaigns, for tests.

    /** A link to a shared campaign that the back office publishes, owned by no user; returns its uid. */
    fun publishSharedLink(sharedCampaignId: Int): String = synchronized(lock) {
        SharedLink(token().take(12), sharedCampaignId, null).also { sharedLinks[it.uid] = it }.uid
    }

    /** A browser at [ip] opened the shared link [linkUid]; the app on that device collects it (treasure). */
    fun visitSharedLink(ip: String, linkUid: String) = synchronized(lock) { linkVisits += ip to linkUid }

    // The back office's part of a receipt's life.

    val receiptIds: List<Long> get() = synchronized(lock) { receipts.keys.toList() }

    /** A receipt as GET receipts/{id} answers it. */
    fun receipt(id: Long): Map<String, Any?>? = synchronized(lock) { receipts[id]?.let { receiptJson(it) } }

    /** Accepts a receipt in processing: its coupons are redeemed and its price (by default their sum) becomes claimable. */
    fun acceptReceipt(id: Long, price: BigDecimal? = null) = backOffice(id, 1) { r, owner ->
        r.status = 2
        price?.let { r.price = it }
        r.coupons.forEach { owner.couponStatus[it] = "REDEEMED" }
    }

    /** Rejects a receipt in processing; its coupons are available again. */
    fun rejectReceipt(id: Long, message: String) = backOffice(id, 1) { r, owner ->
        r.status = 3
        r.rejectedMessage = message
        r.coupons.forEach { owner.couponStatus.remove(it) }
    }

    /** Reopens a receipt in processing, so that the user adds photos within [days]. */
    fun reopenReceipt(id: Long, days: Int = 7) = backOffice(id, 1) { r, _ ->
        r.status = 5
        r.reopenExpiresAt = System.currentTimeMillis() + days * 86_400_000L
    }

    /** Stops taking receipts for a coupon (its campaign's budget ran out): receipts that carry it are refused with 517. */
    fun blockCoupon(joinedId: String) = synchronized(lock) { blockedCoupons.add(joinedId) }

    /** Pays an accepted receipt. */
    fun payReceipt(id: Long) = backOffice(id, 2) { r, _ -> r.paid = true }

    private fun backOffice(id: Long, fromStatus: Int, change: (Receipt, User) -> Unit): Boolean = synchronized(lock) {
        val receipt = receipts[id]?.takeIf { it.status == fromStatus } ?: return false
        change(receipt, users.getValue(receipt.userId))
        receipt.modified = System.currentTimeMillis()
        true
    }

    fun stop() = server.stop(0)

    init {
        userCalls()
        catalogueCalls()
        receiptCalls()
        server.createContext("/") { answer(it) }
        server.executor = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
        server.start()
    }
}

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

internal val currencies = mapOf("GB" to "GBP", "IE" to "EUR", "US" to "USD", "IT" to "EUR")

internal val emailPattern = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

/** Whole numbers as Long: Gson reads every JSON number as a Double. */
internal fun tidy(value: Any?): Any? = when (value) {
    is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong() else value
    is Map<*, *> -> value.entries.associate { it.key as String to tidy(it.value) }
    is List<*> -> value.map { tidy(it) }
    else -> value
}

internal fun iso(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

internal fun parseDate(text: String): Long? = listOf("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX").firstNotNullOfOrNull {
    runCatching { SimpleDateFormat(it, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text).time }.getOrNull()
}

internal fun ok(body: Any? = emptyMap<String, Any?>(), headers: Map<String, String> = emptyMap()) =
    BackendStandIn.Reply(200, gson.toJson(body).toByteArray(Charsets.UTF_8), headers = headers)

/** An error reply: the app reads meta.errors[0] (and meta.validationErrors[0] for [validation] errors). */
internal fun fail(status: Int, message: String, extra: Map<String, Any?> = emptyMap(), code: Int = status, validation: Boolean = false) =
    BackendStandIn.Reply(status, gson.toJson(extra + ("meta" to mapOf("success" to false,
        (if (validation) "validationErrors" else "errors") to listOf(mapOf("code" to code, "message" to message))))).toByteArray(Charsets.UTF_8))
