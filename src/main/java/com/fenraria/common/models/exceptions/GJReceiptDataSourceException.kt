/*
 * An open Exception with no message, so catching it also catches the three subtypes here.
 */
package com.fenraria.common.models.exceptions

open class GJReceiptDataSourceException: Exception()
