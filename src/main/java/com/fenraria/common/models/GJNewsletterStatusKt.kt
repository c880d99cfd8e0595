/*
 * Lets a nullable newsletter status resolve to pending when absent.
 */
@file:JvmName("GJNewsletterStatusKt")

package com.fenraria.common.models

val GJNewsletterStatus?.orDefault get() = this ?: GJNewsletterStatus.default
