package com.briletro.cryptoticker

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label for one threshold choice; the currently selected threshold is highlighted.
fun ThresholdOption(t: Double, settings: Settings): @Composable () -> Unit = {
    Text("±${Fmt.pct(t, 1, false)}", color = if (settings.thresholdPct == t) green else textMain)
}
