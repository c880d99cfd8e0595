/*
 * Builds the auth endpoint urls by appending paths to the current region's base url. They are
 * recomputed on every read, so a region change takes effect on the next access. Two getters group
 * several of these endpoints into sets.
 */
package com.fenraria.common.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object GJEndPoints {
    val loginUrl: HttpUrl
        get() = "${
            GJBaseUrls.currentBackendRegionLiveData.getValue().getOrDefault().url
        }v3/user/login".toHttpUrlOrNull()!!

    val magicLinkRequest: HttpUrl
        get() = "${
            GJBaseUrls.currentBackendRegionLiveData.getValue().getOrDefault().url
        }user/auth/magic-link/consume".toHttpUrlOrNull()!!

    val refreshLoginUrl: HttpUrl
        get() = "${
            GJBaseUrls.currentBackendRegionLiveData.getValue().getOrDefault().url
        }user/refresh_login".toHttpUrlOrNull()!!

    val facebookUrl: HttpUrl
        get() = "${
            GJBaseUrls.currentBackendRegionLiveData.getValue().getOrDefault().url
        }user/fb_connect".toHttpUrlOrNull()!!
    val logoutUrl: HttpUrl
        get() = "${
            GJBaseUrls.currentBackendRegionLiveData.getValue().getOrDefault().url
        }user/logout".toHttpUrlOrNull()!!

    /**
     * The register url exists only inside this set. Each read builds a new set and reads the
     * region again.
     */
    val performedAsTheyAreRequestsUrls: Set<HttpUrl>
        get() = setOf(
            "${
                GJBaseUrls.currentBackendRegionLiveData.getValue().getOrDefault().url
            }v3/user/register".toHttpUrlOrNull()!!,
            refreshLoginUrl,
            loginUrl,
            facebookUrl
        )

    /**
     * Unlike the set above, this one holds the magic-link url and not the register url.
     */
    val loginRequestsUrls: Set<HttpUrl>
        get() = setOf(
            magicLinkRequest,
            loginUrl,
            facebookUrl,
            refreshLoginUrl
        )
}
