/*
 * Extension functions that wrap a SharedPreferences instance and a key in the matching typed
 * LiveData. Each call builds a new object with its own listener.
 */
@file:JvmName("GJSharedPreferenceLiveDataKt")

package com.fenraria.common.utils.liveData

import android.content.SharedPreferences

fun SharedPreferences.intLiveData(key: String, defValue: Int) = GJSharedPreferenceIntLiveData(this, key, defValue)
fun SharedPreferences.intMutableLiveData(key: String, defValue: Int) = GJSharedPreferenceIntMutableLiveData(this, key, defValue)
/**
 * Returns the mutable String variant, so callers can write through postValue.
 */
fun SharedPreferences.stringLiveData(key: String, defValue: String) = GJSharedPreferenceStringMutableLiveData(this, key, defValue)
fun SharedPreferences.booleanLiveData(key: String, defValue: Boolean) = GJSharedPreferenceBooleanLiveData(this, key, defValue)
/**
 * Declared as the base type, which hides the concrete class from callers.
 */
fun SharedPreferences.floatLiveData(key: String, defValue: Float): GJSharedPreferenceLiveData<Float> = GJSharedPreferenceFloatLiveData(this, key, defValue)
fun SharedPreferences.longLiveData(key: String, defValue: Long): GJSharedPreferenceLiveData<Long> = GJSharedPreferenceLongLiveData(this, key, defValue)
fun SharedPreferences.stringSetLiveData(key: String, defValue: Set<String>): GJSharedPreferenceLiveData<Set<String>> = GJSharedPreferenceStringSetLiveData(this, key, defValue)
