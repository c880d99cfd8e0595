/*
 * Adds no fields or message, so callers tell it apart only by its type.
 */
package com.fenraria.common.models.exceptions

class GJNoSelectedShopReceiptDataSourceException : GJReceiptDataSourceException()
