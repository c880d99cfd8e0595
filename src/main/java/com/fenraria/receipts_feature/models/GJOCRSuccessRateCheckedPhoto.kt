/*
 * Extends a photo model with an optional OCR success-rate result stored as a nested map under
 * kOCRSuccessRateResult. The result is read at construction, written back in toMap, and used by
 * equals, hashCode and the list diff.
 */
package com.fenraria.receipts_feature.models

import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getMapOrEmpty
import com.fenraria.common.models.photos.GJPhoto

open class GJOCRSuccessRateCheckedPhoto(map: GJMap) : GJPhoto(map) {

    companion object {
        val kOCRSuccessRateResult = "OCRSuccessRateResult"
    }

    class DiffCallback(private val mOldPhotos: List<GJPhoto>, private val photos: List<GJPhoto>) :
        GJPhoto.DiffCallback(mOldPhotos, photos) {
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Contents match only when both items are checked photos that are equal by equals,
            // which needs a non-null result, and the base contents check also passes.
            return (mOldPhotos[oldItemPosition] as? GJOCRSuccessRateCheckedPhoto)?.let { it == photos[newItemPosition] as? GJOCRSuccessRateCheckedPhoto } ?: false && super.areContentsTheSame(oldItemPosition, newItemPosition)
        }
    }

    /**
     * An empty or absent nested map yields a null result rather than an all-false one.
     */
    val OCRSuccessRateResult: GJOCRSuccessRateResult? =
        GJMap(map.getMapOrEmpty(kOCRSuccessRateResult)).takeIf { it.isNotEmpty() }.run {
            return@run if (this == null) {
                null
            } else {GJOCRSuccessRateResult(this)
                }
            }

    override val toMap: GJMap
        get() = super.toMap.add(kOCRSuccessRateResult, OCRSuccessRateResult?.toMap)

    override fun equals(other: Any?): Boolean {
        return this.OCRSuccessRateResult != null && this.OCRSuccessRateResult == (other as? GJOCRSuccessRateCheckedPhoto)?.OCRSuccessRateResult && super.equals(other)
    }

    override fun hashCode(): Int {
        return super.hashCode()*31 + (this.OCRSuccessRateResult?.hashCode() ?: 0)
    }
}
