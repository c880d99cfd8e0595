package com.fenraria.profile_feature.loginWithAppleUtils

/**
 * The end of a Sign in with Apple flow. A Registration is the Login of a first authorization,
 * when the redirect also carries the user's names and email.
 */
sealed class SignInWithAppleResult {
    open class Login(val authorizationCode: String) : SignInWithAppleResult()

    class Registration(
        authorizationCode: String,
        val firstName: String?,
        val lastName: String?,
        val email: String?
    ) : Login(authorizationCode)

    object Cancel : SignInWithAppleResult()

    class Failure(val error: Throwable) : SignInWithAppleResult()
}
