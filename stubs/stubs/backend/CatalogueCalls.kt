// Stand-in for the app's backend (see BackendStandIn.kt): coupons, shops, stores and the other seeded
// content, the images it serves, shared campaigns and treasure links.
package stubs.backend

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

internal fun BackendStandIn.catalogueCalls() {
    on("GET", "v1/version/android", open = true) { ok(appVersions) }
    on("GET", "documents", open = true) { call ->
        val key = call.query["key"].orEmpty()
        val document = map(seed["documents"])[key] as? String ?: return@on fail(404, "No document \"$key\"")
        ok(mapOf(key to listOf(document)))
    }
    on("GET", "assets/{}", open = true) { call ->
        val rgb = map(seed["assets"])[call.args[0].removeSuffix(".png")] as? String ?: return@on fail(404, "No asset")
        BackendStandIn.Reply(200, solidPng(rgb), "image/png", mapOf("Cache-Control" to "max-age=86400"))
    }
    on("GET", "shops") { ok(mapOf("shops" to seed["shops"], "assets" to mapOf("grouping_in_near_me" to seed["grouping_in_near_me"]))) }
    on("GET", "stores") { call ->
        val since = call.query["last_update"]?.toLongOrNull()
        ok(mapOf("stores" to list("stores").filter { since == null || (map(it)["modified"] as Number).toLong() > since }))
    }
    on("GET", "banners") { ok(mapOf("banners" to seed["banners"])) }
    on("GET", "faqs") { ok(mapOf("faqs" to seed["faqs"])) }
    on("GET", "coupons") { call -> ok(mapOf("coupons" to listOf(coupons.keys.filter { visible(it, call.me) }.map { couponJson(it, call.me) }))) }
    on("GET", "coupons/{}") { call ->
        val id = call.args[0]
        if (!visible(id, call.me)) return@on fail(404, "No coupon $id")
        ok(mapOf("coupon" to couponJson(id, call.me)))
    }

    on("GET", "campaigns/{}/shareable-config") { call ->
        val sharedCampaignId = call.args[0].toIntOrNull() ?: 0
        val campaign = sharedCampaigns[sharedCampaignId] ?: return@on fail(404, "No shared campaign $sharedCampaignId")
        if (inDays(campaign["expire_in_days"]) < System.currentTimeMillis()) return@on fail(461, "Campaign expired")
        val link = sharedLinks.values.firstOrNull { it.ownerId == call.me.id && it.sharedCampaignId == sharedCampaignId }
            ?: BackendStandIn.SharedLink(token().take(12), sharedCampaignId, call.me.id).also { sharedLinks[it.uid] = it }
        ok(campaign - listOf("commission", "expire_in_days", "open_in_near_me") + ("link" to linkHost + link.uid))
    }
    on("POST", "campaigns/use-shared-link") { call ->
        val link = sharedLinks[call.text("link_uid").orEmpty()] ?: return@on fail(460, "Invalid campaign")
        val campaign = sharedCampaigns.getValue(link.sharedCampaignId)
        if (inDays(campaign["expire_in_days"]) < System.currentTimeMillis()) return@on fail(461, "Campaign expired")
        val campaignId = campaign["campaign_id"].toString()
        // The user may use a link again (the app collects a treasure link on each resume); another link to a campaign they have is refused.
        if (campaignId in call.me.activatedCampaigns && call.me.id !in link.activations) return@on fail(466, "User is not new to this campaign")
        call.me.activatedCampaigns += campaignId
        val ids = coupons.keys.filter { coupons.getValue(it)["campaign_id"] == campaignId }
        call.me.sharedCoupons += ids
        if (call.me.id !in link.activations) link.activations += call.me.id
        ok(mapOf("campaign_id" to campaignId.toLong(), "coupon_ids" to ids.map { it.substringBefore("_").toLong() },
            "activated_coupons_ids" to ids, "was_rescue_activated" to false,
            "to_open_in_near_me_for_activated_coupons_ids" to ids.associateWith { campaign["open_in_near_me"] == true }))
    }
    on("POST", "campaigns/feedback") { record(it) }
    on("GET", "influencer/stats") { call ->
        val links = sharedLinks.values.filter { it.ownerId == call.me.id }
        val redemptions = links.map { link ->
            val campaign = sharedCampaigns.getValue(link.sharedCampaignId)
            link.activations.sumOf { userId ->
                receipts.values.count { r -> r.userId == userId && r.status == 2 && r.coupons.any { it.endsWith("_${campaign["campaign_id"]}") } }
            } to (campaign["commission"] as Number).toLong()
        }
        ok(mapOf("activated_campaigns" to links.sumOf { it.activations.size }, "redemptions_number" to redemptions.sumOf { it.first },
            "total_commission" to redemptions.sumOf { it.first * it.second }, "currency" to currencyOf(call.me)))
    }
    on("GET", "treasure/ip", open = true) { call -> ok(mapOf("ip" to call.exchange.remoteAddress.address.hostAddress)) }
    on("POST", "treasure/collect-shared-link", open = true) { call ->
        val ip = (call.body["fingerprint"] as? Map<*, *>)?.get("ip") as? String
        val visit = linkVisits.firstOrNull { it.first == ip } ?: return@on fail(404, "No shared link opened from this device")
        linkVisits.remove(visit)
        // The ETag names the link handed out, as an HTTP ETag names what a reply holds.
        ok(mapOf("url" to linkHost + visit.second), mapOf("ETag" to "\"${visit.second}\""))
    }
}

/** A coupon is hidden while its campaign waits for a shared link to activate it for the user. */
internal fun BackendStandIn.visible(id: String, user: BackendStandIn.User): Boolean {
    val campaignId = coupons[id]?.get("campaign_id") ?: return false
    return campaignId !in lockedCampaigns || campaignId in user.activatedCampaigns
}

internal fun BackendStandIn.couponJson(id: String, user: BackendStandIn.User): Map<String, Any?> =
    coupons.getValue(id) + mapOf("status" to (user.couponStatus[id] ?: "AVAILABLE"), "is_shared" to (id in user.sharedCoupons))

/** A 48x48 PNG of one colour, given as "r,g,b". */
internal fun solidPng(rgb: String, size: Int = 48): ByteArray {
    val (r, g, b) = rgb.split(",").map { it.trim().toInt().toByte() }
    val row = ByteArray(1 + size * 3) { if (it == 0) 0 else when ((it - 1) % 3) { 0 -> r; 1 -> g; else -> b } }
    val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { z -> repeat(size) { z.write(row) } } }.toByteArray()
    val png = ByteArrayOutputStream()
    val data = DataOutputStream(png)
    data.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
    fun chunk(type: String, content: ByteArray) {
        val typed = type.toByteArray(Charsets.US_ASCII) + content
        data.writeInt(content.size)
        data.write(typed)
        data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", pixels)
    chunk("IEND", ByteArray(0))
    return png.toByteArray()
}
