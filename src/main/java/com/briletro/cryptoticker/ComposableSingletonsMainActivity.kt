/*
 * Holds reusable composable content lambdas: the root app entry plus the text labels for screen
 * titles, Done and Close actions and toolbar buttons. Each is a val on a singleton object, so
 * every call site gets the same lambda instance rather than a new one on each recomposition.
 * Lambdas with a RowScope receiver match the content slot of Material3 buttons, and the plain ones
 * suit slots such as titles and text-field labels. Most labels come from string resources; a few
 * buttons show symbol literals instead.
 */
package com.briletro.cryptoticker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMainActivity {
    /**
     * Wraps App() so the root UI can be handed to any parameter that expects a composable function
     * value, without building a new lambda each time.
     */
    internal val appContent: @Composable (() -> Unit) = {
        App()
    }

    /**
     * settingsDone, sourcesDone, coinPickerDone and phonePairDone are identical, as are
     * tvCoinsButton and coinsButton. Editing one changes only that call site, so keep the copies
     * in step if they should match.
     */
    internal val settingsDone: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.done), color = green, fontSize = 15.sp
        )
    }

    /**
     * Titles use the plain () -> Unit type because slots such as a top app bar title take no
     * RowScope receiver. All four titles share 18sp bold in textMain.
     */
    internal val settingsTitle: @Composable (() -> Unit) = {
        Text(
            stringResource(id = R.string.settings_title), color = textMain, fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * maxLines = 1 with the default clip overflow cuts off a long translation instead of wrapping
     * it, which keeps the button one line tall.
     */
    internal val worldSourcesButton: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.ticker_world), fontSize = 13.sp,
            maxLines = 1
        )
    }

    internal val newsSourcesButton: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.ticker_news), fontSize = 13.sp,
            maxLines = 1
        )
    }

    internal val sourcesDone: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.done), color = green, fontSize = 15.sp
        )
    }

    internal val coinPickerDone: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.done), color = green, fontSize = 15.sp
        )
    }

    internal val coinPickerTitle: @Composable (() -> Unit) = {
        Text(
            stringResource(id = R.string.coins_pick_title), color = textMain, fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val tvCoinsButton: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.coins_btn), fontSize = 12.sp,
            maxLines = 1
        )
    }

    /**
     * Symbol literals are not string resources, so they look the same in every locale. The tv
     * buttons also differ from their phone twins: this gear is 13sp where settingsButton is 12sp,
     * and the tv arrows have no maxLines and no text after the symbol.
     */
    internal val tvSettingsButton: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u2699", fontSize = 13.sp,
            maxLines = 1
        )
    }

    internal val tvTestUpButton: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u25b2", fontSize = 12.sp
        )
    }

    internal val tvTestDownButton: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u25bc", fontSize = 12.sp
        )
    }

    /**
     * Close uses the same green 15sp style as the Done labels, so the dismiss actions look alike
     * across screens.
     */
    internal val tvPairClose: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.close), color = green, fontSize = 15.sp
        )
    }

    internal val tvPairTitle: @Composable (() -> Unit) = {
        Text(
            stringResource(id = R.string.pair_tv_title), color = textMain, fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val phonePairDone: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.done), color = green, fontSize = 15.sp
        )
    }

    internal val phonePairTitle: @Composable (() -> Unit) = {
        Text(
            stringResource(id = R.string.pair_phone_title), color = textMain, fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val sendNowButton: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.send_now), fontSize = 13.sp
        )
    }

    /**
     * This is the only label colored red, which sets the unpair action apart from the green Done
     * and Close texts.
     */
    internal val unpairButton: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.unpair), color = red, fontSize = 13.sp
        )
    }

    /**
     * No fontSize is given, so the size comes from Text's default style, LocalTextStyle, which the
     * enclosing field can provide.
     */
    internal val codeFieldLabel: @Composable (() -> Unit) = {
        Text(
            stringResource(id = R.string.code_on_tv), color = textDim
        )
    }

    internal val pairActionButton: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.pair_action), fontSize = 14.sp
        )
    }

    internal val coinsButton: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.coins_btn), fontSize = 12.sp,
            maxLines = 1
        )
    }

    internal val pairButton: @Composable (RowScope.() -> Unit) = {
        Text(
            stringResource(id = R.string.pair_btn), fontSize = 12.sp,
            maxLines = 1
        )
    }

    internal val settingsButton: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u2699", fontSize = 12.sp,
            maxLines = 1
        )
    }

    /**
     * The " test" suffix is part of the literal, so unlike the resource-based labels it is never
     * translated.
     */
    internal val testUpButton: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u25b2 test", fontSize = 12.sp,
            maxLines = 1
        )
    }

    internal val testDownButton: @Composable (RowScope.() -> Unit) = {
        Text(
            "\u25bc test", fontSize = 12.sp,
            maxLines = 1
        )
    }
}
