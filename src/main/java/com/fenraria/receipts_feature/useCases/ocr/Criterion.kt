/*
 * Scores receipt OCR text against weighted criteria. Each entry pairs a question with a trust
 * weight, and the companion derives a threshold from those weights.
 * calculationBlockForCriterionMap maps each entry to a suspend check over one OCR string.
 */
package com.fenraria.receipts_feature.useCases.ocr

import com.fenraria.common.models.shops.GJShop
import com.fenraria.common.models.shops.suspendableAll

enum class Criterion(
    val explainString: String,
    val trustPercentage: Int
) {
    OCRStringContainsAtLeastOnePriceLine("does stringFromOCR contain at least one price line?",20),
    OCRStringContainsBalance("does stringFromOCR contain at least one balance as word?",20),
    OCRStringContainsTotal("does stringFromOCR contain at least one total as word?",20),
    OCRStringContainsTheNameOfAShop("does stringFromOCR contain at least one shop we manage as name?", 20)
    ;

    /**
     * With four entries of 20 each, the threshold is 80 / 2 = 40; integer division rounds odd sums
     * down.
     */
    companion object {
        // Half of the summed trust percentages of all criteria.
        val thresholdTrustPercentage: Int by lazy { entries.sumOf { it.trustPercentage } / 2 }

        /**
         * The checks are returned as unevaluated suspend lambdas, so nothing runs, including the
         * shop lookup, until a caller invokes one.
         */
        fun calculationBlockForCriterionMap(stringFromOCR: String): Map<Criterion, suspend () -> Boolean> {
            return mapOf(
                OCRStringContainsAtLeastOnePriceLine to suspend {
                    stringFromOCR.split("\n").any {
                        it.isAPriceLineOnReceipt
                    }
                },
                OCRStringContainsTotal to suspend {
                    stringFromOCR.split(" ").any {
                        // Accepts any space-separated token within four edits of "total", so
                        // "tota1" (distance 1) counts.
                        it.levenshtein("total") < 5
                    }
                },
                OCRStringContainsBalance to suspend {
                    stringFromOCR.split(" ").any {
                        it.levenshtein("balance") < 5
                    }
                },
                OCRStringContainsTheNameOfAShop to suspend {
                    // Loads every shop and passes if any shop name appears anywhere in the text,
                    // ignoring case.
                    GJShop.suspendableAll()
                        .map { it.name }
                        .any {
                            stringFromOCR.contains(it, ignoreCase = true)
                        }
                }
            )
        }
    }
}
