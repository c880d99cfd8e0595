package com.fenraria.profile_feature.useCases

import android.util.Log

private fun GJLoginWithAppleUseCase.log(string: String) {
    Log.d(GJLoginWithAppleUseCase::class.simpleName, msg(string))
}

private fun GJLoginWithAppleUseCase.error(string: String) {
    Log.e(GJLoginWithAppleUseCase::class.simpleName, msg(string))
}

private fun GJLoginWithAppleUseCase.success(string: String) {
    Log.i(GJLoginWithAppleUseCase::class.simpleName, msg(string))
}

/**
 * Every log line is prefixed with the class name, giving "GJLoginWithAppleUseCase> text".
 */
private fun GJLoginWithAppleUseCase.msg(string: String) =
    "${GJLoginWithAppleUseCase::class.simpleName}> $string"
