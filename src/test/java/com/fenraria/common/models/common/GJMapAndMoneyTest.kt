/*
 * Checks the typed getters GJMap offers over a JSON response and the currency rules of
 * GJMoneyAmount. The first test feeds one object with mixed value types and asserts each getter's
 * conversion, default and fallback. The second prepares GJMoneyAmount with the application, then
 * exercises addition, multiplication, comparison, the zero test and formatting.
 */
package com.fenraria.common.models.common

import android.app.Application
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBigDecimal
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getDate
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getLong
import com.fenraria.common.models.common.maps.getString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.math.BigDecimal
import java.util.Date

/** The reading every response goes through, and the money arithmetic the totals and claims rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GJMapAndMoneyTest {

    @Test fun readsTheNumbersStringsListsAndDatesOfAResponse() {
        val map = GJMap("""{"id":"42","count":2.9,"paid":1,"flag":"true","off":"no","price":"12.50",
            |"name":7,"tags":["a","b"],"csv":"x, y","at":"2026-03-01T10:00:00Z","ms":1700000000000,"gone":null}""".trimMargin())
        // Strings holding numbers are parsed, so "42" reads as 42, and 2.9 is truncated to 2, not
        // rounded.
        assertEquals(42, map.getInt("id"))
        assertEquals(2, map.getInt("count"))
        assertEquals(7L, map.getLong("name"))
        // Both 1 and the string "true" read as true; "no" reads as false even with a true default,
        // which applies only when the key is absent.
        assertTrue(map.getBool("paid") && map.getBool("flag"))
        assertFalse(map.getBool("off", defaultValue = true))
        assertTrue(map.getBool("missing", defaultValue = true))
        // compareTo ignores scale, so the read value may be 12.5 or 12.50.
        assertEquals(0, BigDecimal("12.50").compareTo(map.getBigDecimal("price")))
        // A number under a string getter yields the empty string rather than "7"; an explicit JSON
        // null with a null default yields null.
        assertEquals("", map.getString("name"))
        assertNull(map.getString("gone", null))
        assertEquals(listOf("a", "b"), map.getListOrEmpty("tags"))
        // A comma-separated string splits into trimmed items; a value that is neither list nor
        // string gives an empty list.
        assertEquals(listOf("x", "y"), map.getListOrEmpty("csv"))
        assertTrue(map.getListOrEmpty("count").isEmpty())
        assertEquals(Date(1772359200000L), map.getDate("at", null))
        // Dates are read from an ISO-8601 string or from epoch milliseconds; an unparseable string
        // falls back to the default.
        assertEquals(Date(1700000000000L), map.getDate("ms", null))
        assertNull(map.getDate("off", null))
    }

    @Test fun addsAndComparesOnlyWithinOneCurrency() {
        GJMoneyAmount.prepareWith(RuntimeEnvironment.getApplication())
        val gbp = GJMoneyAmount(BigDecimal("2.50"), "GBP")
        // The expected amounts have another scale than the results (2.50 + 2.5 is 5.00 as
        // BigDecimal), so these pass only if GJMoneyAmount equality ignores scale.
        assertEquals(GJMoneyAmount(BigDecimal("5.0"), "GBP"), gbp.add(GJMoneyAmount(BigDecimal("2.5"), "GBP")))
        // Mixed currencies don't add: the result is null, not an exception.
        assertNull(gbp.add(GJMoneyAmount(BigDecimal("1"), "EUR")))
        assertEquals(GJMoneyAmount(BigDecimal("7.5"), "GBP"), gbp.multiplyByInt(3))
        assertTrue(gbp.isGreaterThan(GJMoneyAmount(BigDecimal("2.49"), "GBP")))
        // A zero amount in another currency compares without error, while a non-zero one throws
        // GJNotComparableCurrenciesException.
        assertTrue(gbp.isGreaterThan(GJMoneyAmount(BigDecimal.ZERO, "EUR")))
        assertTrue(GJMoneyAmount(BigDecimal("0.00"), "USD").isZero)
        assertEquals("£2.50", gbp.displayableString)
        val thrown = runCatching { gbp.isGreaterThan(GJMoneyAmount(BigDecimal("1"), "EUR")) }.exceptionOrNull()
        assertTrue(thrown is GJNotComparableCurrenciesException)
    }
}
