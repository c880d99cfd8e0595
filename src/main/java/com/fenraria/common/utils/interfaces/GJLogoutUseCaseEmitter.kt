/*
 * Contract for types that expose a logout use case as a property.
 */
package com.fenraria.common.utils.interfaces

import com.fenraria.common.useCase.GJSuspendableUseCase

interface GJLogoutUseCaseEmitter {
    val logoutUseCase: GJSuspendableUseCase
}
