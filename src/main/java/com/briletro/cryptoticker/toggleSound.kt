/*
 * Flips sound by storing the opposite of the snapshot's soundOn value.
 */
package com.briletro.cryptoticker

import android.content.Context

suspend fun toggleSound(c: Context, s: Settings) = SettingsStore.setSound(c, !s.soundOn)
