/*
 * Registers four notification channels and builds notifications for a foreground monitor and for
 * price-move alarms. ensureChannels has to run before anything is posted, because the builders
 * name channel ids that only it creates, and on Android 8 and later the up and down sounds come
 * from those channels rather than from each notification. alarm picks a channel from the sound
 * flag and the move direction, formats a title from the event, and posts it under a fresh id from
 * a shared counter, so alarms stack instead of replacing one another. Both kinds of notification
 * open MainActivity through the same PendingIntent.
 */
package com.briletro.cryptoticker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri

import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat

object Notifier {

	// ---------- IDs & channels ----------
	const val MONITOR_ID = 1
	/**
	 * Channel ids persist on the device, so changing one registers a new channel and leaves the
	 * old one in place.
	 */
	const val CH_MONITOR = "monitor"
	const val CH_UP = "alarm_up"
	const val CH_DOWN = "alarm_down"
	const val CH_SILENT = "alarm_silent"

	// incremental IDs for alarm posts
	private var nextId = 100

	// Create channels once; safe to call every start
	fun ensureChannels(context: Context) {
		val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// These audio attributes are shared by the two channels that play a sound.
		val stream = AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_NOTIFICATION)
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.build()

		// monitor (foreground service)
		if (nm.getNotificationChannel(CH_MONITOR) == null) {
			// Each channel is created only when it is absent, so calling this on every start does
			// not touch channels that already exist.
			nm.createNotificationChannel(
				NotificationChannel(
					CH_MONITOR,
					context.getString(R.string.ch_monitor),
					NotificationManager.IMPORTANCE_LOW
				)
			)
		}

		// up alarm
		if (nm.getNotificationChannel(CH_UP) == null) {
			nm.createNotificationChannel(
				NotificationChannel(
					CH_UP, context.getString(R.string.ch_up), NotificationManager.IMPORTANCE_HIGH
				).apply {
					// The raw resource set on this channel is the sound every up alarm plays,
					// because the channel supplies the sound.
					setSound(
						Uri.parse("android.resource://${context.packageName}/${R.raw.alarm_up}"),
						stream
					)
				}
			)
		}

		// down alarm
		if (nm.getNotificationChannel(CH_DOWN) == null) {
			nm.createNotificationChannel(
				NotificationChannel(
					CH_DOWN, context.getString(R.string.ch_down), NotificationManager.IMPORTANCE_HIGH
				).apply {
					setSound(
						Uri.parse("android.resource://${context.packageName}/${R.raw.alarm_down}"),
						stream
					)
				}
			)
		}

		// silent alarms (channel without sound)
		if (nm.getNotificationChannel(CH_SILENT) == null) {
			nm.createNotificationChannel(
				NotificationChannel(
					CH_SILENT, context.getString(R.string.ch_silent), NotificationManager.IMPORTANCE_DEFAULT
				).apply {
					setSound(null, null)     // no sound
				}
			)
		}
	}

	private fun contentIntent(context: Context): PendingIntent {
		// Android 12 and later require a mutability flag; request code 0 with FLAG_UPDATE_CURRENT
		// makes every call reuse and refresh one PendingIntent.
		val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

		return PendingIntent.getActivity(
			context, 0, Intent(context, MainActivity::class.java), flags
		)
	}

	// ---------- Notifications ----------
	fun buildMonitorNotification(context: Context, text: String): Notification =
		NotificationCompat.Builder(context, CH_MONITOR)
			.setSmallIcon(R.drawable.ic_stat)
			.setContentTitle("Crypto Ticker")
			.setContentText(text)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setContentIntent(contentIntent(context))
			.build()

	/**
	 * Post an alarm on the channel selected by soundOn.
	 * - soundOn = true  -> CH_UP / CH_DOWN (with sound)
	 * - soundOn = false -> CH_SILENT (no sound)
	 */
	fun alarm(context: Context, ev: AlarmEvent, soundOn: Boolean) {
		// When soundOn is false, CH_SILENT is chosen for either direction; when soundOn is true, a
		// falling move goes to CH_DOWN.
		val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

		// pick the channel
		val ch = if (!soundOn) CH_SILENT else if (ev.up) CH_UP else CH_DOWN

		val arrow = if (ev.up) "\u25b2" else "\u25bc"
		// The title shows the move percent to one decimal through Fmt.pct and the price through
		// Fmt.usd; the 60 s window is fixed text, not read from the event.
		val title = "$arrow ${ev.coin.name} ${Fmt.pct(ev.movePct, 1)} in 60 s \u2014 ${Fmt.usd(ev.price)}"

		val notif = NotificationCompat.Builder(context, ch)
			.setSmallIcon(R.drawable.ic_stat)
			.setContentTitle(title)
			.setContentText("${ev.coin.display} \u00b7 ${Fmt.time(ev.ts)}")
			.setAutoCancel(true)
			// green for a rise, red for a fall
			.setColor(if (ev.up) green.toArgb() else red.toArgb())
			.setContentIntent(contentIntent(context))
			.build()

		try {
			// nextId++ is evaluated before notify, so an id is used up even when posting throws;
			// ids start at 100 and stay clear of MONITOR_ID.
			nm.notify(nextId++, notif)
		} catch (_: SecurityException) {
			// notification permission not granted: silently skip
		}
	}
}
