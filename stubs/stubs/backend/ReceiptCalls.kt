// Stand-in for the app's backend (see BackendStandIn.kt): receipts, and the bucket their photos are put
// into through pre-signed urls.
package stubs.backend

import java.math.BigDecimal
import java.net.URLEncoder
import java.security.MessageDigest

internal class Receipt(val id: Long, val userId: Long, val signature: String, val shopId: Long, val currency: String,
                       val coupons: List<String>, var price: BigDecimal) {
    var status = 0
    val created = System.currentTimeMillis()
    var modified = created
    var paid = false
    var claimed = false
    var rejectedMessage: String? = null
    var reopenExpiresAt: Long? = null
    /** By the photo id the app gave (a uuid). */
    val photos = LinkedHashMap<String, Photo>()

    class Photo(val number: Long, val key: String) {
        var bytes: ByteArray? = null
        var etag = ""
    }
}

private const val receiptsPageSize = 10

internal fun BackendStandIn.receiptCalls() {
    on("POST", "receipts") { call ->
        val me = call.me
        val signature = call.text("signature").orEmpty()
        receipts.values.firstOrNull { it.userId == me.id && it.signature == signature && signature.isNotEmpty() }?.let {
            return@on created(it) // the same receipt sent again
        }
        val photoIds = (call.body["photo_ids"] as? List<*>).orEmpty().filterIsInstance<String>().filter { it.isNotBlank() }
        val shopId = call.text("shop_id")?.toLongOrNull() ?: 0
        val wanted = (call.body["coupons"] as? List<*>).orEmpty().mapNotNull { (it as? Map<*, *>)?.get("coupon_campaign_id") as? String }
        if (signature.isEmpty() || photoIds.isEmpty() || shopId <= 0) return@on fail(400, "Malformed receipt")
        if (wanted.isEmpty()) return@on fail(519, "No coupons selected")
        if (me.email.isEmpty()) return@on fail(666, "Empty email")
        if (!me.emailValidated) return@on fail(526, "Email not verified")
        val now = System.currentTimeMillis()
        val blocked = wanted.filterNot { id ->
            val coupon = coupons[id]
            coupon != null && id !in blockedCoupons && visible(id, me) && shopId.toString() in coupon["shops"] as List<*> &&
                (coupon["start_date"] as Long) < now && now < (coupon["expire_date"] as Long)
        }
        if (blocked.isNotEmpty())
            return@on fail(517, "Some coupons can't be used here", mapOf("blocked_by" to blocked.map { mapOf("coupon_id" to it.substringBefore("_")) }))
        if (wanted.any { it in me.couponStatus }) return@on fail(521, "Coupon already used")
        val price = wanted.sumOf { BigDecimal((coupons.getValue(it)["discount_value"] as Number).toLong()).movePointLeft(2) }
        val receipt = Receipt(nextId(), me.id, signature, shopId, call.text("currency") ?: currencyOf(me), wanted.distinct(), price)
        photoIds.distinct().forEach { receipt.photos[it] = Receipt.Photo(nextId(), token()) }
        receipt.coupons.forEach { me.couponStatus[it] = "ON_HOLD" }
        receipts[receipt.id] = receipt
        created(receipt)
    }
    on("GET", "receipts/{}") { call ->
        val receipt = mine(call) ?: return@on fail(404, "No receipt ${call.args[0]}")
        ok(mapOf("receipt" to receiptJson(receipt)))
    }
    on("POST", "receipts/{}") { call ->
        val receipt = mine(call) ?: return@on fail(404, "No receipt ${call.args[0]}")
        if (receipt.status != 5 || (receipt.reopenExpiresAt ?: 0) < System.currentTimeMillis())
            return@on fail(409, "The receipt is not open for more photos")
        val photoIds = (call.body["photo_ids"] as? List<*>).orEmpty().filterIsInstance<String>().filter { it.isNotBlank() }
        if (photoIds.isEmpty()) return@on fail(400, "No photos")
        photoIds.filter { it !in receipt.photos }.forEach { receipt.photos[it] = Receipt.Photo(nextId(), token()) }
        receipt.modified = System.currentTimeMillis()
        ok(mapOf("preauthorized_urls" to photoIds.associateWith { putUrl(receipt, it) }))
    }
    on("POST", "receipts/{}/all_photos_uploaded") { call ->
        val receipt = mine(call) ?: return@on fail(404, "No receipt ${call.args[0]}")
        if (receipt.photos.values.any { it.bytes == null }) return@on fail(409, "Some photos are missing")
        if (receipt.status == 0 || receipt.status == 5) {
            receipt.status = 1
            receipt.reopenExpiresAt = null
            receipt.modified = System.currentTimeMillis()
        }
        ok(mapOf("receipt" to receiptJson(receipt)))
    }
    on("GET", "receipts") { call ->
        val since = call.query["last_update"]?.let { parseDate(it) }
        val all = receipts.values.filter { it.userId == call.me.id && (since == null || it.modified / 1000 >= since / 1000) }
        val from = (call.query["cursor"]?.toIntOrNull() ?: 0).coerceIn(0, all.size)
        val page = all.drop(from).take(receiptsPageSize)
        ok(mapOf("receipts" to listOf(page.associate { it.id.toString() to receiptJson(it) }),
            "pagination_data" to mapOf("has_next_pages" to (from + page.size < all.size), "end_cursor" to from + page.size)))
    }

    // The bucket: a pre-signed PUT stores a photo; GET (ranged or not) reads it back.
    on("PUT", "s3/receipts/{}/{}", open = true) { call ->
        val photo = photo(call) ?: return@on fail(404, "No such photo")
        if (call.query["signature"] != photo.key) return@on fail(403, "Signature does not match")
        if (call.bytes.isEmpty()) return@on fail(400, "Empty photo")
        photo.bytes = call.bytes
        photo.etag = "\"" + MessageDigest.getInstance("MD5").digest(call.bytes).joinToString("") { "%02x".format(it) } + "\""
        BackendStandIn.Reply(200, headers = mapOf("ETag" to photo.etag))
    }
    // Both the whole and the ranged reply always say image/jpeg here, whatever the PUT carried,
    // unlike S3, which answers with the Content-Type stored when the object was put.
    on("GET", "s3/receipts/{}/{}", open = true) { call ->
        val photo = photo(call)
        val bytes = photo?.bytes ?: return@on fail(404, "No such photo")
        // A suffix range such as "bytes=-500" does not match this pattern, so the whole photo
        // comes back with 200 here, unlike S3, which answers such a range with the last bytes of
        // the object.
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(call.exchange.requestHeaders.getFirst("Range").orEmpty())
            ?: return@on BackendStandIn.Reply(200, bytes, "image/jpeg", mapOf("ETag" to photo.etag, "Accept-Ranges" to "bytes"))
        val first = range.groupValues[1].toInt()
        val last = (range.groupValues[2].toIntOrNull() ?: bytes.size - 1).coerceAtMost(bytes.size - 1)
        if (first > last) return@on BackendStandIn.Reply(416, headers = mapOf("Content-Range" to "bytes */${bytes.size}"))
        BackendStandIn.Reply(206, bytes.copyOfRange(first, last + 1), "image/jpeg",
            mapOf("ETag" to photo.etag, "Content-Range" to "bytes $first-$last/${bytes.size}", "Accept-Ranges" to "bytes"))
    }
}

private fun BackendStandIn.mine(call: BackendStandIn.Call) = receipts[call.args[0].toLongOrNull()]?.takeIf { it.userId == call.me.id }

private fun BackendStandIn.photo(call: BackendStandIn.Call) =
    receipts[call.args[0].toLongOrNull()]?.photos?.get(call.args[1].removeSuffix(".jpg"))

private fun BackendStandIn.photoPath(receipt: Receipt, photoId: String) =
    "${url}s3/receipts/${receipt.id}/${URLEncoder.encode(photoId, Charsets.UTF_8)}.jpg"

/** The pre-signed url the app PUTs a photo to; its path is the one the receipt lists the photo under. */
private fun BackendStandIn.putUrl(receipt: Receipt, photoId: String) =
    photoPath(receipt, photoId) + "?signature=" + receipt.photos.getValue(photoId).key

/** The reply to POST receipts: the receipt, and a pre-signed url for each photo still to put. */
private fun BackendStandIn.created(receipt: Receipt) = ok(mapOf("receipts" to listOf(receiptJson(receipt)),
    "preauthorized_urls" to receipt.photos.filterValues { it.bytes == null }.keys.associateWith { putUrl(receipt, it) }))

internal fun BackendStandIn.receiptJson(receipt: Receipt): Map<String, Any?> {
    val owner = users.getValue(receipt.userId)
    return mapOf(
        "id" to receipt.id, "signature" to receipt.signature, "status" to receipt.status, "created_z" to iso(receipt.created),
        "shop_id" to receipt.shopId, "price" to receipt.price, "currency" to receipt.currency,
        "coupons" to receipt.coupons.map { couponJson(it, owner) },
        "photos" to receipt.photos.map { (id, photo) -> photoPath(receipt, id) + "?receipt_photo_id=${photo.number}" },
        "is_reward" to false, "paid" to receipt.paid, "claimed" to receipt.claimed, "rejected_message" to receipt.rejectedMessage,
        "modified" to iso(receipt.modified), "reopen_expire_date" to receipt.reopenExpiresAt?.let { iso(it) })
}
