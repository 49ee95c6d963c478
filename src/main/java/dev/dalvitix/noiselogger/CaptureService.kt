/*
 * Creates a low-importance notification channel on API 26+, then on each start command posts an
 * ongoing notification that opens MainActivity and promotes the service to the foreground. It
 * holds no capture state of its own and cannot be bound.
 */
package dev.dalvitix.noiselogger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground Service holding an ongoing notification while sound levels are
 * logged. On API 29+ it declares the `microphone` foreground-service type.
 */
class CaptureService : Service() {
  companion object {
    private const val CHANNEL_ID = "noise_capture"
    private const val NOTIFICATION_ID = 4201
  }

  override fun onCreate() {
    super.onCreate()
    // Channels exist only from API 26; earlier versions rely on the builder's priority.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val ch = NotificationChannel(CHANNEL_ID, "Noise logging", NotificationManager.IMPORTANCE_LOW)
      ch.description = "Active while logging sound levels"
      ch.setShowBadge(false)
      getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val open = Intent(this, MainActivity::class.java)
    // FLAG_IMMUTABLE exists only from API 23 and is required for PendingIntents from API 31.
    val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
    val pi = PendingIntent.getActivity(this, 0, open, piFlags)
    val n = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("Noise Logger")
      .setContentText("Logging sound levels…")
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)  // built-in, no custom drawable
      .setOngoing(true)
      .setContentIntent(pi)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
    // The type-aware startForeground overload exists only from API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIFICATION_ID, n)
    }
    // START_STICKY lets the system recreate the service after killing it, possibly with a null
    // intent, which this method ignores.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
