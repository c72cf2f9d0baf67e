/*
 * Pushes the entered code to the chosen Tv through PairClient, refreshing the paired name on
 * success.
 */
package com.briletro.cryptoticker

import android.content.Context

import androidx.compose.runtime.MutableState

fun pushPairing(c: Context, s: Settings, chosen: MutableState<PairClient.Tv?>, codeText: MutableState<String>, paired: MutableState<String?>) {
    val ok = PairClient.push(c, s, chosen.value, codeText.value)
    // A false result leaves paired as it was.
    if (ok) paired.value = PairClient.pairedName(c)
}
