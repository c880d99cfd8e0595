package com.fenraria.profile_feature.loginWithAppleUtils

/**
 * What the Sign in with Apple page is asked for, and where its answer goes: the service id, the
 * redirect the page ends on, the response type and scope, and the callback that gets the result.
 */
class SignInWithAppleConfiguration private constructor(
    val clientId: String,
    val redirectUri: String,
    val responseType: ResponseType,
    val scope: Scope,
    val callback: (SignInWithAppleResult) -> Unit
) {

    enum class ResponseType(val value: String) {
        ALL("code id_token")
    }

    enum class Scope(val value: String) {
        ALL("name email")
    }

    class Builder {
        private var clientId: String? = null
        private var redirectUri: String? = null
        private var responseType = ResponseType.ALL
        private var scope = Scope.ALL
        private var callback: (SignInWithAppleResult) -> Unit = {}

        fun clientId(clientId: String) = apply { this.clientId = clientId }
        fun redirectUri(redirectUri: String) = apply { this.redirectUri = redirectUri }
        fun responseType(responseType: ResponseType) = apply { this.responseType = responseType }
        fun scope(scope: Scope) = apply { this.scope = scope }
        fun callback(callback: (SignInWithAppleResult) -> Unit) = apply { this.callback = callback }

        fun build() = SignInWithAppleConfiguration(
            requireNotNull(clientId) { "clientId is required" },
            requireNotNull(redirectUri) { "redirectUri is required" },
            responseType, scope, callback
        )
    }
}
