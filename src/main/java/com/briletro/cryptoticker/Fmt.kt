package com.briletro.cryptoticker

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** Number, price, time and age texts; prices are USD-based and shown in the chosen currency. */
object Fmt {
    @Volatile private var factor = 1.0
    @Volatile private var symbol = "$"
    private var ageNow = "now"
    private var ageMin = "%d min"
    private var ageHour = "%d h"
    private var ageDay = "%d d"

    fun initLabels(context: Context) {
        ageNow = context.getString(R.string.age_now)
        ageMin = context.getString(R.string.age_min)
        ageHour = context.getString(R.string.age_hour)
        ageDay = context.getString(R.string.age_day)
    }

    fun setFactor(f: Double) { factor = f }
    fun setSymbol(s: String) { symbol = s }

    /** e.g. pct(1.234, 1) = "+1.2%", pct(0.5, 1, false) = "0.5%". */
    fun pct(v: Double, digits: Int, signed: Boolean = true): String =
        String.format(Locale.US, if (signed) "%+.${digits}f%%" else "%.${digits}f%%", v)

    /** A USD amount in the display currency; small prices keep more decimals. */
    fun usd(v: Double): String {
        val x = v * factor
        val digits = when {
            abs(x) >= 1000 -> 2
            abs(x) >= 1 -> 4
            abs(x) >= 0.01 -> 6
            else -> 8
        }
        return symbol + String.format(Locale.US, "%,.${digits}f", x)
    }

    fun time(ts: Long): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ts))

    /** How long ago ts was, e.g. "5 min ago". */
    fun age(ts: Long): String {
        val min = (System.currentTimeMillis() - ts) / 60_000
        return when {
            min < 1 -> ageNow
            min < 60 -> String.format(ageMin, min)
            min < 24 * 60 -> String.format(ageHour, min / 60)
            else -> String.format(ageDay, min / (24 * 60))
        }
    }
}
