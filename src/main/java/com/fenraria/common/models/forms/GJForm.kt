/*
 * Open base class for forms, with no members or behaviour of its own.
 */
package com.fenraria.common.models.forms

open class GJForm
