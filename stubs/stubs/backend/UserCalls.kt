// Stand-in for the app's backend (see BackendStandIn.kt): sessions, logins and the user's account.
package stubs.backend

import java.util.Base64

internal fun BackendStandIn.userCalls() {
    on("POST", "user/register/restricted", open = true) { call ->
        val user = newUser(call.text("country_code"))
        val login = "anon-${user.id}@restricted.invalid"
        user.restrictedLogin = login
        ok(sessionPayload(user, firstLogin = true) + ("credentials" to listOf(mapOf("email" to login, "password" to token()))))
    }
    on("POST", "user/refresh_login", open = true) { call ->
        val refreshToken = bearers(call.exchange).firstOrNull { it in refreshTokens } ?: return@on fail(401, "Unknown refresh token")
        ok(sessionPayload(users.getValue(refreshTokens.remove(refreshToken)!!), firstLogin = false))
    }
    on("POST", "user/logout") { call ->
        bearers(call.exchange).forEach { sessions.remove(it) }
        ok()
    }
    on("POST", "user/auth/magic-link/send", open = true) { call ->
        val email = call.text("email")?.trim()?.lowercase()?.takeIf { emailPattern.matches(it) }
            ?: return@on fail(422, "A valid email is required", validation = true)
        // Three links still unused ask for a captcha before the next one, once.
        if (magicLinks.values.count { it.email == email && !it.used } >= 3 && !solvedCaptchas.remove(email)) return@on fail(405, "Solve the captcha first")
        val hash = token()
        magicLinks[hash] = BackendStandIn.MagicLink(email, call.user?.id, call.text("country_code"))
        mailedHashes[email] = hash
        ok()
    }
    on("GET", "user/auth/magic-link/consume", open = true) { call ->
        val link = magicLinks[call.query["hash"].orEmpty()] ?: return@on fail(406, "Unknown link")
        if (link.used) return@on fail(410, "This link was already used")
        link.used = true
        val known = users.values.firstOrNull { it.email == link.email }
        // A restricted user who asked for the link becomes the e-mail's user.
        val user = known ?: link.requesterId?.let { users[it] }?.takeIf { it.restrictedLogin != null } ?: newUser(link.countryCode)
        user.email = link.email
        user.emailValidated = true
        user.restrictedLogin = null
        ok(sessionPayload(user, firstLogin = known == null))
    }
    on("POST", "user/fb_connect", open = true) { call ->
        val token = call.text("token")?.takeIf { it.isNotBlank() } ?: return@on fail(422, "A token is required", validation = true)
        val known = users.values.firstOrNull { it.facebookToken == token }
        ok(sessionPayload(known ?: newUser(call.text("country_code")).also { it.facebookToken = token }, firstLogin = known == null))
    }
    on("POST", "user/apple_sign_in_connect", open = true) { call ->
        val token = call.text("token")?.takeIf { it.isNotBlank() } ?: return@on fail(422, "A token is required", validation = true)
        users.values.firstOrNull { it.appleToken == token }?.let { return@on ok(sessionPayload(it, firstLogin = false)) }
        val values = map(call.body["registration_values"] ?: emptyMap<String, Any?>())
        val email = (values["email"] as? String)?.trim()?.lowercase()?.takeIf { emailPattern.matches(it) }
            ?: return@on fail(422, "Email not provided")
        if (users.values.any { it.email == email }) return@on fail(412, "Email already used")
        val user = newUser(call.text("country_code")).apply {
            appleToken = token
            this.email = email
            firstName = values["first_name"] as? String ?: ""
            lastName = values["last_name"] as? String ?: ""
        }
        ok(sessionPayload(user, firstLogin = true))
    }

    on("GET", "user") { call -> ok(userPayload(call.me)) }
    on("POST", "user") { call ->
        val me = call.me
        (call.body["avatar_data"] as? String)?.let { data ->
            me.avatar = runCatching { Base64.getMimeDecoder().decode(data) }.getOrNull()?.takeIf { it.isNotEmpty() }
                ?: return@on fail(422, "The picture can't be read", validation = true)
            me.avatarVersion++
            return@on ok(userPayload(me))
        }
        listOf("first_name", "last_name").forEach {
            if ((call.body[it] as? String)?.isBlank() == true) return@on fail(422, "The ${it.replace('_', ' ')} is required", validation = true)
        }
        (call.body["first_name"] as? String)?.let { me.firstName = it.trim() }
        (call.body["last_name"] as? String)?.let { me.lastName = it.trim() }
        (call.body["sex"] as? String)?.let { me.sex = it }
        (call.body["birth_date"] as? String)?.let { me.birthDate = it }
        ok(userPayload(me))
    }
    on("GET", "avatars/{}", open = true) { call ->
        val avatar = users[call.args[0].removeSuffix(".jpg").toLongOrNull()]?.avatar ?: return@on fail(404, "No picture")
        BackendStandIn.Reply(200, avatar, "image/jpeg")
    }
    on("POST", "user/flags") { call ->
        call.me.newsletter = when (call.text("newsletter")) {
            "1" -> "subscribed"
            "0" -> "unsubscribed"
            else -> return@on fail(422, "newsletter must be 1 or 0", validation = true)
        }
        ok(mapOf("newsletter_subscription_status" to call.me.newsletter))
    }
    on("POST", "user/token") { call ->
        call.me.pushToken = call.text("token")?.takeIf { it.isNotEmpty() } ?: return@on fail(422, "A token is required", validation = true)
        ok()
    }
    on("GET", "tags") { ok(mapOf("tags" to listOf(allTags.map { mapOf("name" to it) }))) }
    on("GET", "user/tags") { call -> ok(mapOf("tags" to listOf(call.me.tags.map { mapOf("name" to it) }))) }
    on("POST", "user/tags") { call ->
        val names = (call.json as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.get("name") as? String }?.filter { it in allTags }
            ?: return@on fail(422, "A list of tags is required", validation = true)
        // An empty list selects every tag.
        call.me.tags = names.ifEmpty { allTags }
        ok(mapOf("tags" to listOf(call.me.tags.map { mapOf("name" to it) })))
    }

    on("GET", "user/payment_account_type") { call -> ok(mapOf("account" to listOfNotNull(call.me.payment))) }
    on("POST", "user/reset_payment_account_type") { call ->
        call.me.payment = null
        ok(userPayload(call.me))
    }
    on("POST", "user/bank_account") { call ->
        val account = call.text("bank_account").orEmpty()
        val sortCode = call.text("sort_code").orEmpty()
        val holder = call.text("holder_name").orEmpty().trim()
        if (!Regex("\\d{8}").matches(account) || !Regex("\\d{2}-\\d{2}-\\d{2}").matches(sortCode) || holder.isEmpty())
            return@on fail(422, "The bank details are not valid", validation = true)
        call.me.payment = mapOf("type" to "BANK_ACCOUNT", "name" to account, "sort_code" to sortCode, "holder_name" to holder)
        ok()
    }
    on("POST", "user/paypal_connect") { call ->
        val payPalEmail = payPalCodes.remove(call.text("access_token").orEmpty()) ?: return@on fail(400, "PayPal user not valid", code = 527)
        if (users.values.any { it !== call.me && it.payment?.get("type") == "PAYPAL" && it.payment?.get("name") == payPalEmail })
            return@on fail(400, "PayPal account already used", code = 528)
        call.me.payment = mapOf("type" to "PAYPAL", "name" to payPalEmail)
        ok()
    }
    on("GET", "user/claim") { call ->
        val amount = claimable(call.me)
        ok(mapOf("claim_data" to listOf(mapOf("int_value" to amount, "currency" to currencyOf(call.me), "active" to (amount > 0 && amount >= claimMinimum)))))
    }
    on("POST", "user/claim") { call ->
        val me = call.me
        if (claimable(me) <= 0 || claimable(me) < claimMinimum) return@on fail(400, "Nothing to claim yet")
        if (me.payment == null) return@on fail(400, "No payment details")
        receipts.values.filter { it.userId == me.id && it.status == 2 && !it.claimed && !it.paid }.forEach {
            it.claimed = true
            it.modified = System.currentTimeMillis()
        }
        ok()
    }

    on("POST", "user/delete/request") { call ->
        call.me.deletionRequestedAt = System.currentTimeMillis()
        ok(userPayload(call.me))
    }
    on("POST", "user/delete/abort") { call ->
        call.me.deletionRequestedAt = null
        ok(userPayload(call.me))
    }
    on("POST", "user/resend_email") { call ->
        if (call.me.email.isEmpty()) return@on fail(400, "No email to verify", code = 666)
        call.me.verificationEmails++
        ok(message("We sent you the verification email again."))
    }
    on("POST", "user/update_email") { call ->
        val email = call.text("email")?.trim()?.lowercase()?.takeIf { emailPattern.matches(it) }
            ?: return@on fail(422, "A valid email is required", validation = true)
        if (users.values.any { it !== call.me && it.email == email }) return@on fail(409, "Email already used")
        call.me.email = email
        call.me.emailValidated = false
        call.me.verificationEmails++
        ok(userPayload(call.me) + message("We sent a verification email to $email."))
    }
    for (path in listOf("contact", "user/rating", "user/analytic", "push-notification/feedback")) on("POST", path) { record(it) }
}

/** The accepted receipts' prices not claimed or paid yet, in minor units. */
internal fun BackendStandIn.claimable(user: BackendStandIn.User): Long =
    receipts.values.filter { it.userId == user.id && it.status == 2 && !it.claimed && !it.paid }.sumOf { it.price.movePointRight(2).toLong() }

/** The message the app shows for a done request: meta.message[0], code 3 for success (GJEmailRelatedUseCase.successCode). */
internal fun message(text: String) = mapOf("meta" to mapOf("success" to true, "message" to listOf(mapOf("code" to 3, "message" to text))))
