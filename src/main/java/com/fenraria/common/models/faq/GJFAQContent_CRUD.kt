/*
 * Reads every stored GJFAQContent through GJCollectionsManager and collects the results into a
 * Set.
 */
package com.fenraria.common.models.faq

import com.fenraria.common.models.persistence.GJCollectionsManager

suspend fun GJFAQContent.Companion.suspendableAll(): Collection<GJFAQContent> {
    return GJCollectionsManager
        .suspendableReadSequence(GJFAQContent::class.java)
        .toSet()
}
