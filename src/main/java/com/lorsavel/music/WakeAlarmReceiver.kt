/*
 * On each received broadcast, posts one auto-cancelling notification on the "wake" channel; the
 * receiver itself starts no playback.
 */
package com.lorsavel.music

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class WakeAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val nm = NotificationManagerCompat.from(context)
        try {
            // The fixed id 1 makes each later alarm replace the earlier notification rather than
            // stack a second one.
            nm.notify(1, NotificationCompat.Builder(context, "wake")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("音集 · 到点了")
                .setContentText("醒来继续播放")
                .setAutoCancel(true)
                .build())
        } catch (e: Exception) {
            // Posting may fail (e.g. notifications not permitted); the alarm is dropped silently.
        }
    }
}
