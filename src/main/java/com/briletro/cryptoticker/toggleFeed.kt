package com.briletro.cryptoticker

import android.content.Context

/**
 * Writes only the set that matches f's default status; the other set keeps whatever it holds.
 */
suspend fun toggleFeed(c: Context, s: Settings, f: NewsEngine.Feed, on: Boolean, defaults: Set<String>) {
    if (f.id !in defaults) {   // non-default feeds are tracked in the enabled set, default feeds in the disabled set
        val next = if (on) s.enabledFeeds + f.id else s.enabledFeeds - f.id
        SettingsStore.setEnabledFeeds(c, next)
    } else {
        val next = if (on) s.disabledFeeds - f.id else s.disabledFeeds + f.id
        SettingsStore.setDisabledFeeds(c, next)
    }
    // Runs after the store write in either branch, so the engine is kicked once the new set is
    // stored.
    NewsEngine.kick(c)
}
