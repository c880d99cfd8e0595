/*
 * Adds companion helpers that delete every stored banner, or read them all into a set, through
 * GJCollectionsManager.
 */
package com.fenraria.common.models.bannerModels

import com.fenraria.common.models.persistence.GJCollectionsManager

suspend fun GJBannerModel.Companion.deleteAll() = GJCollectionsManager.suspendableDelete(GJBannerModel::class.java)

suspend fun GJBannerModel.Companion.all(): Collection<GJBannerModel> = GJCollectionsManager.suspendableReadSequence(GJBannerModel::class.java).toSet()
