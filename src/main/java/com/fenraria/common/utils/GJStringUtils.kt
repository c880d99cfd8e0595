/*
 * Validates, normalises, hashes and formats strings and integers through stateless top-level
 * extensions. Null or non-matching input makes the checks return false and the OrNull variants
 * return null. Failures in hashing, Base64 decoding and address parsing become an empty string,
 * null or false.
 */
package com.fenraria.common.utils

import android.util.Base64
import com.fenraria.common.models.common.PhoneNumber
import java.math.BigInteger
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Currency
import java.util.Locale

/**
 * Formats one byte as two lowercase hex digits, so a negative byte such as -1 gives ff.
 */
private const val sha256Fromatter = "%02x"

fun String?.isEmail(): Boolean {
    return if (this == null) false else android.util.Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun String?.isNotEmail(): Boolean {
    return !this.isEmail()
}

fun String?.getEmailOrNull(): String? {
    return if (this == null || !this.isEmail()) null else this
}

fun String?.getPhoneNumberOrNull() = PhoneNumber.from(this)

fun String.isNumeric(): Boolean {
    return all { char -> char.isDigit() }
}

fun String.isAValidPhoneNumber(): Boolean {
    return isNumeric() && length > 0
}

fun String.isValidUKPostCode(): Boolean {
    // UK postcode, with or without the space before the inward code
    return "^[A-Z]{1,2}[0-9][A-Z0-9]? ?[0-9][A-Z]{2}\$".toRegex()
        .matches(this.uppercase())
}

/**
 * Spaces are removed before validating, so "sw1a 1aa" returns "SW1A1AA" and the result never
 * carries the space.
 */
fun String?.getUKPostCodeOrNull(): String? {
    return this
        ?.uppercase()
        ?.replace(" ", "")
        ?.trim()
        ?.takeIf {
            it.isValidUKPostCode()
        }
}

fun String?.isValidBankHolderName(): Boolean {
    // Each letter or separator pair is matched one way only, so a failing name fails fast.
    return this != null && "^[a-zA-Z]([',. -][a-zA-Z ]|[a-zA-Z])*\$".toRegex().containsMatchIn(this)
}

/**
 * A null receiver becomes the text "null" in the template and fails, so only exactly eight digits
 * pass.
 */
fun String?.isValidBankAccount(): Boolean {
    return "^(\\d){8}\$".toRegex().containsMatchIn("${this}")
}

/**
 * Accepts six digits or the dd-dd-dd form, and the lookahead rejects zeros in either form.
 */
fun String?.isValidBankSortCode(): Boolean {
    return "^(?!(?:0{6}|00-00-00))(?:\\d{6}|\\d\\d-\\d\\d-\\d\\d)\$".toRegex().containsMatchIn("${this}")
}

/**
 * Joins exactly three parts with hyphens, so ["12","34","56"] gives "12-34-56". Any other count,
 * or a result that fails the sort code check, gives null.
 */
val List<String>.toSortCodeOrNull: String? get() {
    return takeIf { count() == 3 }
        ?.let { String.format(Locale.getDefault(), "%s-%s-%s", get(0), get(1), get(2)) }
        ?.takeIf { it.isValidBankSortCode() }
}

fun String.getCompressedBase64String() = Base64.encodeToString(toByteArray(), Base64.DEFAULT)
fun String.getDecompressedBase64String() = getDecompressedBase64ByteArray()?.let { String(it) }

/**
 * Malformed Base64 throws IllegalArgumentException, which is caught here so the caller receives
 * null.
 */
private fun String.getDecompressedBase64ByteArray(): ByteArray? {
    return try {
        Base64.decode(this, Base64.DEFAULT)
    } catch (ignore: Exception) {
        null
    }
}

val String.md5: String get() {
    return try {
        // Create MD5 Hash
        val digest = MessageDigest.getInstance("MD5")
        // US-ASCII gives one byte per character, so this.length covers the whole array.
        digest.update(toByteArray(Charset.forName("US-ASCII")), 0, this.length)
        val magnitude = digest.digest()
        val bi = BigInteger(1, magnitude)
        // A 16-byte digest gives the pattern %032x, which left-pads the hex of the unsigned
        // BigInteger with zeros to 32 digits.
        String.format("%0" + (magnitude.size shl 1) + "x", bi)
    } catch (e: NoSuchAlgorithmException) {
        ""
    }
}

/**
 * The getter builds a new instance on each access, so no digest state is shared between calls.
 */
private val sha256MessageDigest: MessageDigest?
    get() = try {
        MessageDigest.getInstance("SHA-256")
    } catch (ignore: Exception) {
        null
    }

private val sha1MessageDigest: MessageDigest?
    get() = try {
        MessageDigest.getInstance("SHA-1")
    } catch (ignore: Exception) {
        null
    }

val String.sha256: String
    get() {
        // Unlike md5, the text is encoded with the platform default charset, and each digest byte
        // is appended as two hex digits.
        return (sha256MessageDigest?.run {
            digest(toByteArray()).fold("", { str, it -> str + sha256Fromatter.format(it) })
        } ?: "")
    }

val String.sha1: String
    get() {
        return (sha1MessageDigest?.run {
            digest(toByteArray()).fold("", { str, it -> str + sha256Fromatter.format(it) })
        } ?: "")
    }

val String.asCurrencyOrNull get() = try{
    Currency.getInstance(this)
} catch (ignore: Throwable) {
    null
}

/**
 * Uppercases the first character and each character after a space, so "hello world" becomes "Hello
 * World" and null becomes an empty string.
 */
fun String?.getCapitalizeWords(): String {
    val value = StringBuilder()
    var capitalizeNext = true

    this?.forEach { char ->
        if (capitalizeNext) {
            value.append(char.uppercaseChar())
            capitalizeNext = false
        } else {
            if (char == ' ') capitalizeNext = true
            value.append(char)
        }
    }

    return value.toString()
}

fun String?.isIPv4(): Boolean {
    return if (this == null) false else android.util.Patterns.IP_ADDRESS.matcher(this).matches()
}

@Throws(UnknownHostException::class)
fun String.isIPv6(): Boolean {
    // Text without a colon is no IPv6 address, so a host name is never looked up.
    // UnknownHostException propagates to the caller.
    return contains(':') && InetAddress.getByName(this) is Inet6Address
}

/**
 * Any exception thrown by isIPv6 is caught, so text that cannot be parsed reports false.
 */
fun String.isIP(): Boolean {
    return try {
        this.isIPv4() || this.isIPv6()
    } catch (ignore: Throwable) {
        false
    }
}

fun Int.getAsOrdinal(): String {
    // The 11..13 check runs first, so 11, 12 and 112 get th. Otherwise the last digit decides,
    // giving 21st, 22nd and 23rd.
    val ordinalSuffix = when {
        this % 100 in 11..13 -> "th"
        else -> when (this % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
    }

    return "${this}${ordinalSuffix}"
}

fun Int.getAsTimesString() = "${getAsOrdinal()} time${if (this == 1) "" else "s"}"

fun Int.toSingularOrPlural(singularForm: String = "object") = "$this $singularForm${if (this == 1) "" else "s"}"
fun Int.toSingularOrPlural(klass: Class<*>) = toSingularOrPlural(klass.getSimpleNameObjectString())

fun Class<*>.getSimpleNameObjectString() = "${this.simpleName} object"
