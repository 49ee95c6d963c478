package dev.dalvitix.noiselogger

import android.content.Intent
import android.os.Build
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Capacitor bridge to CaptureService: starts/stops the Foreground Service.
 *
 *   Foreground.start()  →  Promise<void>
 *   Foreground.stop()   →  Promise<void>
 */
@CapacitorPlugin(name = "Foreground")
class ForegroundPlugin : Plugin() {

  @PluginMethod
  fun start(call: PluginCall) {
    val i = Intent(context, CaptureService::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The service must then call startForeground within a few seconds. CaptureService does this
      // in onStartCommand.
      context.startForegroundService(i)   // API 26+: must be a foreground service
    } else {
      context.startService(i)
    }
    // Resolves without waiting for the service to start.
    call.resolve()
  }

  @PluginMethod
  fun stop(call: PluginCall) {
    // Harmless if the service is not running.
    context.stopService(Intent(context, CaptureService::class.java))
    call.resolve()
  }
}
