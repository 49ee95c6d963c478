/*
 * Runs Phone from system properties so the app can be driven by hand. It optionally plays a PCM
 * file into the microphone, then posts each -Dcalls entry in turn. For each entry it prints the
 * reply, any permission grant and any service change.
 */
package dev.dalvitix.noiselogger

import android.app.Notification
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, not a test (surefire runs it only when named by -Dtest=Start):
 * launches MainActivity under Robolectric and posts each call of -Dcalls to its bridge as the page
 * would, granting the microphone as a tap on Allow would. -Dmic names a raw 16-bit little-endian
 * mono PCM file that the microphone plays at its rate, then silence.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    System.getProperty("mic")?.let { path ->
      val pcm = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
      // The limit counts 16-bit samples, so past the file's end the microphone reads 0.
      feedMic { i -> if (i < pcm.limit()) pcm.get(i.toInt()) else 0 }
    }
    val phone = Phone()
    val plugins = listOf("Foreground", "NativeCapture").filter { phone.bridge.getPlugin(it) != null }
    println("Bridge up; plugins: $plugins; page: ${shadowOf(phone.bridge.webView).lastLoadedUrl}")
    // Entries are space-separated as Plugin.method:{json}, so options may hold no spaces; without
    // a colon they default to {}.
    for (c in System.getProperty("calls", "").split(" ").filter { it.isNotBlank() }) {
      val name = c.substringBefore(":")
      val hadService = phone.service != null
      val reply = phone.call(name.substringBefore("."), name.substringAfter("."), c.substringAfter(":", "{}"))
        ?: phone.answerPermission(allow = true).also { println("RECORD_AUDIO requested: granted") }
      println("$name -> $reply")
      val service = phone.service
      // Comparing with hadService prints only when this call created or destroyed the service.
      if (service != null && !hadService) {
        val extras = shadowOf(service).lastForegroundNotification.extras
        println("CaptureService in the foreground: ${extras.getString(Notification.EXTRA_TITLE)} / ${extras.getString(Notification.EXTRA_TEXT)}")
      } else if (service == null && hadService) println("CaptureService destroyed")
      Thread.sleep(500)  // a user's taps are apart; capture runs meanwhile
    }
  }
}
