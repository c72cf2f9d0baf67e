package com.briletro.cryptoticker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each lambda here captures nothing, so one shared instance serves every place that uses it.
 * Reading a changing value inside one would tie it to that call site, and it would no longer fit
 * here.
 */
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Takes no receiver, so it can stand wherever plain composable content is expected. The
     * entries taking a RowScope receiver can only fill Row-scoped slots.
     */
    internal val lambda_1: @Composable (() -> Unit) = {
        App()
    }

    /**
     * Entries 2, 6, 7 and 15 are identical, as are 9 and 21. Editing one changes only that call
     * site, so keep the copies in step if they should match.
     */
    internal val lambda_2: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.done), color = green, fontSize = 15.sp
        )
    }

    internal val lambda_3: @Composable (() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.settings_title), color = textMain, fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * maxLines = 1 stops the label wrapping and stretching its row on narrow widths.
     */
    internal val lambda_4: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.ticker_world), fontSize = 13.sp,
            maxLines = 1
        )
    }

    internal val lambda_5: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.ticker_news), fontSize = 13.sp,
            maxLines = 1
        )
    }

    internal val lambda_6: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.done), color = green, fontSize = 15.sp
        )
    }

    internal val lambda_7: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.done), color = green, fontSize = 15.sp
        )
    }

    internal val lambda_8: @Composable (() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.coins_pick_title), color = textMain, fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val lambda_9: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.coins_btn), fontSize = 12.sp,
            maxLines = 1
        )
    }

    internal val lambda_10: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u2699", fontSize = 13.sp,
            maxLines = 1
        )
    }

    internal val lambda_11: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u25b2", fontSize = 12.sp
        )
    }

    internal val lambda_12: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u25bc", fontSize = 12.sp
        )
    }

    internal val lambda_13: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.close), color = green, fontSize = 15.sp
        )
    }

    internal val lambda_14: @Composable (() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.pair_tv_title), color = textMain, fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val lambda_15: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.done), color = green, fontSize = 15.sp
        )
    }

    internal val lambda_16: @Composable (() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.pair_phone_title), color = textMain, fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val lambda_17: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.send_now), fontSize = 13.sp
        )
    }

    internal val lambda_18: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.unpair), color = red, fontSize = 13.sp
        )
    }

    internal val lambda_19: @Composable (() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.code_on_tv), color = textDim
        )
    }

    internal val lambda_20: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.pair_action), fontSize = 14.sp
        )
    }

    internal val lambda_21: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.coins_btn), fontSize = 12.sp,
            maxLines = 1
        )
    }

    internal val lambda_22: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = com.briletro.cryptoticker.R.string.pair_btn), fontSize = 12.sp,
            maxLines = 1
        )
    }

    internal val lambda_23: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u2699", fontSize = 12.sp,
            maxLines = 1
        )
    }

    /**
     * The "test" suffix is a literal and is not translated, unlike the resource-based labels.
     */
    internal val lambda_24: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u25b2 test", fontSize = 12.sp,
            maxLines = 1
        )
    }

    internal val lambda_25: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u25bc test", fontSize = 12.sp,
            maxLines = 1
        )
    }
}
