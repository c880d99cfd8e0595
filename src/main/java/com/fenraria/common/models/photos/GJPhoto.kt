/*
 * Models a photo stored in a GJMap, with an optional UUID file name and a source string that may
 * be a URL or a local path. toMap writes both values back into the map. DiffUtil matches items by
 * UUID and compares their contents through equals, which looks only at source. The comparator
 * orders photos by the modification time of the local file.
 */
package com.fenraria.common.models.photos

import androidx.recyclerview.widget.DiffUtil
import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getString
import com.fenraria.common.models.common.maps.getUUID
import com.fenraria.common.network.extensions.toURLOrNull
import java.io.File
import java.net.URL
import java.util.UUID

open class GJPhoto(map: GJMap) : GJModel(map) {
    companion object {
        const val kFileNameWithoutExtension = "file_name_without_extension"
        const val kURL = "url"
        /**
         * Ascending file modification time, so newer photos get higher indices; photos without a
         * file come first.
         */
        val newerHigherIndexComparator = Comparator<GJPhoto> { a, b ->
            compareValues(a.file?.lastModified(), b.file?.lastModified())
        }
    }

    open class DiffCallback(
        private val oldModels: List<GJPhoto>,
        private val models: List<GJPhoto>
    ): DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldModels.size
        override fun getNewListSize(): Int = models.size
        /**
         * Two photos that both lack a UUID count as the same item, because null equals null.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldModels[oldItemPosition].fileNameWithoutExtension == models[newItemPosition].fileNameWithoutExtension
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val other = models[newItemPosition]
            val oldValue = oldModels[oldItemPosition]
            return oldValue.areItemsTheSame(other)
        }

        /**
         * If either photo is null, the contents count as unchanged.
         */
        private fun GJPhoto?.areItemsTheSame(other: GJPhoto?): Boolean =
            if (this == null || other == null) { true } else { this == other }
    }

    // MARK: Properties
    val fileNameWithoutExtension: UUID? =
        map.getUUID(kFileNameWithoutExtension).takeIf {
            // The map's default UUID is treated as if there were no UUID.
            it != null && it != GJMap.defaultUUIDValue
        }
    val source: String = map.getString(kURL)
    val url: URL? by lazy { source.toURLOrNull }

    // MARK: Methods
    override val toMap: GJMap
        get() = super.toMap
            .add(kURL, source)
            .add(kFileNameWithoutExtension, fileNameWithoutExtension?.toString())
    /**
     * Evaluated on every access. It gives null when source is not a regular file or when the check
     * throws.
     */
    val file: File?
        get() = try {
            File(source).takeIf {
                it.isFile
            }
        } catch (e: Throwable) {
            null
        }

    /**
     * Any two GJPhotos are equal when their source strings match. Only non-photo objects fall back
     * to the superclass equality.
     */
    override fun equals(other: Any?): Boolean = (other as? GJPhoto)?.run {
        this@GJPhoto.source == source
    } ?: super.equals(other)

    override fun hashCode(): Int = source.hashCode()
}
