/*
 * Turns a GJMap of FAQ fields into typed properties when the object is built, and writes them back
 * under the same keys through toMap. The companion constants hold the one key set that is used for
 * both reading and writing.
 */
package com.fenraria.common.models.faq

import com.fenraria.common.models.common.GJModel
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.common.maps.getBool
import com.fenraria.common.models.common.maps.getInt
import com.fenraria.common.models.common.maps.getListOrEmpty
import com.fenraria.common.models.common.maps.getString

class GJFAQContent(map: GJMap): GJModel(map) {

    val question: String = map.getString(kQuestion)
    val isTop: Boolean = map.getBool(kIsTop)
    val priority: Int = map.getInt(kPriority)
    val category: String = map.getString(kCategory)

    // Only the String entries of the answer list are kept
    val answer: List<String> = map.getListOrEmpty(kAnswer).mapNotNull { it as? String  }
    val slug: String = map.getString(kSlug)

    /**
     * Adds to the base map rather than replacing it. Because answer was filtered, any non-String
     * answer entries that were read in are not written back.
     */
    override val toMap: GJMap
        get() = super.toMap
            .add(kSlug, slug)
            .add(kQuestion, question)
            .add(kIsTop, isTop)
            .add(kPriority, priority)
            .add(kCategory, category)
            .add(kAnswer, answer)

    companion object {

        const val kSlug = "slug"
        const val kQuestion = "question"
        const val kIsTop = "is_top"
        const val kPriority = "priority"
        const val kCategory = "category"
        const val kAnswer = "answer"
    }

}
