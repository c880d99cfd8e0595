/*
 * Shorthand extensions that run DiffUtil on a callback, either with or without move detection.
 */
package com.fenraria.common.utils

import androidx.recyclerview.widget.DiffUtil

fun DiffUtil.Callback.calculate() =
    DiffUtil.calculateDiff(this)

/**
 * Passing false turns off move detection, which is cheaper, but moved items are then reported as
 * removals and insertions.
 */
fun DiffUtil.Callback.calculateWithoutMoves() =
    DiffUtil.calculateDiff(this, false)
