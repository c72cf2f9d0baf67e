package com.briletro.cryptoticker

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

// Pauses the marquee while it is pressed and resumes it once the press ends.
suspend fun PressGestureScope.pauseWhilePressed(paused: MutableState<Boolean>) {
    paused.value = true
    tryAwaitRelease()
    // Reached whether the press is released or cancelled, since tryAwaitRelease returns in both
    // cases.
    paused.value = false
}
