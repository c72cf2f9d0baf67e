package com.briletro.cryptoticker

import android.media.AudioManager
import android.media.ToneGenerator

/** Alarm tones without a Context: a rising move beeps high, a falling one low; big moves last longer. */
object SoundPlayer {
    private val tones by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME) }

    fun playUp(big: Boolean) {
        tones.startTone(ToneGenerator.TONE_PROP_BEEP2, if (big) 1200 else 400)
    }

    fun playDown(big: Boolean) {
        tones.startTone(ToneGenerator.TONE_PROP_NACK, if (big) 1200 else 400)
    }
}
