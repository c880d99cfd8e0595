/*
 * Holds a pass/fail flag for each OCR Criterion, read by the criterion's name with false when the
 * key is missing, and judges success from the trust percentages of the criteria that passed.
 * allNegative wraps an empty map, so all its flags are false, while allPositive builds a new
 * all-true result on each access.
 */
package com.fenraria.receipts_feature.models

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.persistence.doAND
import com.fenraria.common.utils.toGJMap
import com.fenraria.receipts_feature.useCases.ocr.Criterion

class GJOCRSuccessRateResult(map: GJMap) : GJModel(map) {

    companion object {
        const val kPhotoFileNameWithoutExtension = "kPhotoFileNameWithoutExtension"

        val allNegative: GJOCRSuccessRateResult = GJOCRSuccessRateResult(GJMap())

        val allPositive: GJOCRSuccessRateResult get() {
            val map = Criterion.values().associateWith { true }.toGJMap
            return GJOCRSuccessRateResult(map)
        }
    }


    private val map: Map<Criterion, Boolean> =
        Criterion.values().associateWith { return@associateWith map.getBool(it.name, false)}

    // Successful when the summed trust percentages of the met criteria exceed the threshold
    val isSuccessful: Boolean get() {
        // For example, if the passed criteria carry 40 and 30, the sum of 70 succeeds only when
        // the threshold is below 70, because a sum equal to the threshold fails.
        return map.mapValues { if (it.value) { it.key.trustPercentage } else { 0 } }.values.sum() > Criterion.thresholdTrustPercentage
    }

    override fun equals(other: Any?): Boolean {
        other as? GJOCRSuccessRateResult ?: return false
        // Checks each criterion flag of other against the same flag here, and any mismatch returns
        // false.
        val dateEquality = other.map.mapValues { it.value == this.map[it.key] }
        if (!dateEquality.values.doAND()) return false
        return other.map.values.toSet() == this.map.values.toSet()
    }

    override fun hashCode(): Int {
        return this.map.hashCode()
    }

    override val toMap: GJMap
        get() {
            // Writes each flag under its criterion name, the same key the constructor reads.
            val map = super.toMap
            this.map.forEach {
                map[it.key.name] = it.value
            }
            return map
        }
}
