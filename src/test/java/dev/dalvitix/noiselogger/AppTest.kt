/*
 * Drives the whole app under Robolectric through Phone. Tests post plugin calls to MainActivity's
 * bridge and check the replies, the foreground CaptureService and its notification. Capture tests
 * feed the simulated microphone first, grant RECORD_AUDIO, call NativeCapture.start and sleep
 * while the capture thread reads in real time. They then call stop, so no capture outlives the
 * test.
 */
package dev.dalvitix.noiselogger

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord

/** The app's jobs, each called from MainActivity's bridge as the page's script calls it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

  @Test
  fun launchRegistersBothPluginsAndLoadsThePage() {
    val phone = Phone()
    assertNotNull(phone.bridge.getPlugin("Foreground"))
    assertNotNull(phone.bridge.getPlugin("NativeCapture"))
    assertEquals("https://localhost", shadowOf(phone.bridge.webView).lastLoadedUrl)
    val page = phone.activity.assets.open("public/index.html").reader().readText()
    assertTrue(page.contains("NativeCapture"))
  }

  @Test
  fun foregroundStartShowsTheOngoingNotificationAndStopStopsTheService() {
    val phone = Phone()
    // Stopping before any start still replies success, so a caller need not track whether a
    // service is running.
    assertTrue(phone.call("Foreground", "stop")!!.getBoolean("success"))

    assertTrue(phone.call("Foreground", "start")!!.getBoolean("success"))
    // Phone.settle built the service from the intent that the start call sent, so it is non-null
    // here.
    val service = shadowOf(phone.service!!)
    assertEquals(4201, service.lastForegroundNotificationId)
    val n = service.lastForegroundNotification
    assertEquals("Noise Logger", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Logging sound levels…", n.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals("noise_capture", n.channelId)
    val channel = phone.activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("noise_capture")
    assertEquals("Noise logging", channel.name)
    assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

    assertTrue(phone.call("Foreground", "stop")!!.getBoolean("success"))
    assertNull(phone.service)
  }

  @Test
  fun nativeStartWithMicrophoneGrantedStartsCaptureAndTheService() {
    val phone = Phone()
    phone.grantMicrophone()
    val data = phone.call("NativeCapture", "start")!!.getJSONObject("data")
    assertEquals(48000, data.getInt("sampleRate"))
    assertEquals("unprocessed", data.getString("source"))
    // Each analysis window is 16384 samples, and the poll test shows that frames arrive every 8192
    // samples, half a window apart.
    assertEquals(16384, data.getInt("fftSize"))
    assertNotNull(phone.service)
    phone.call("NativeCapture", "stop")
  }

  @Test
  fun nativeStartAsksForTheMicrophoneAndRejectsWhenDenied() {
    val phone = Phone()
    // Without the permission, the call stays pending while Android asks the user, so there is no
    // reply yet and call returns null.
    assertNull(phone.call("NativeCapture", "start"))
    // Denying resolves the pending call with a rejection, and no service is ever started.
    val reply = phone.answerPermission(allow = false)!!
    assertEquals(false, reply.getBoolean("success"))
    assertEquals("Microphone permission denied", reply.getJSONObject("error").getString("message"))
    assertNull(phone.service)
  }

  @Test
  @Config(shadows = [NoMicrophone::class])
  fun nativeStartRejectsAndStopsTheServiceWhenNoRecorderOpens() {
    val phone = Phone()
    phone.grantMicrophone()
    val reply = phone.call("NativeCapture", "start")!!
    assertEquals(false, reply.getBoolean("success"))
    assertTrue(reply.getJSONObject("error").getString("message").startsWith("Could not start native capture: "))
    // The service is started before the recorder fails and stopped right after. Settle handles
    // both within one call, so none remains.
    assertNull(phone.service)
  }

  @Test
  fun pollReturnsTheOldestFramesOfATone() {
    val amplitude = 0.5
    feedMic { i -> toneSample(1000.0, amplitude, i) }
    val phone = Phone()
    assertEquals(0, phone.call("NativeCapture", "poll")!!.getJSONObject("data").getJSONArray("frames").length())
    phone.grantMicrophone()
    phone.call("NativeCapture", "start")
    // The first frame needs 16384 samples and each later one 8192. The fed recorder returns
    // samples at once, so half a second is enough for at least three frames.
    Thread.sleep(500)
    val frames = phone.call("NativeCapture", "poll", """{"max":3}""")!!.getJSONObject("data").getJSONArray("frames")
    phone.call("NativeCapture", "stop")

    assertEquals(3, frames.length())
    for (k in 0 until 3) {
      val f = frames.getJSONObject(k)
      assertEquals(k + 1L, f.getLong("seq"))
      // dt is the hop between frames: 8192 / 48000 ≈ 0.1707 s.
      assertEquals(8192.0 / 48000, f.getDouble("dt"), 1e-12)
      val powZ = f.getDouble("powZ")
      // A tone of amplitude 0.5 must read powZ ≈ 0.5² = 0.25.
      assertEquals(amplitude * amplitude, powZ, 0.01)
      assertEquals(10, f.getJSONArray("oct").length())
      assertEquals(31, f.getJSONArray("third").length())
      // Index 5 of the octaves and index 17 of the thirds are the bands that the 1 kHz tone falls
      // in, and each must hold over 95% of powZ.
      assertTrue(f.getJSONArray("oct").getDouble(5) > 0.95 * powZ)
      assertTrue(f.getJSONArray("third").getDouble(17) > 0.95 * powZ)
      assertEquals(amplitude, f.getDouble("peak"), 0.001)
    }
  }

  @Test
  fun captureEndsWhenTheMicrophoneReportsAnError() {
    var reads = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        reads++
        return AudioRecord.ERROR_DEAD_OBJECT
      }
    })
    val phone = Phone()
    phone.grantMicrophone()
    phone.call("NativeCapture", "start")
    Thread.sleep(200)
    phone.call("NativeCapture", "stop")
    // The capture loop ends on the first failed read instead of retrying it.
    assertEquals(1, reads)
  }

  @Test
  fun nativeStopStopsCaptureAndTheService() {
    val phone = Phone()
    assertTrue(phone.call("NativeCapture", "stop")!!.getBoolean("success"))
    phone.grantMicrophone()
    phone.call("NativeCapture", "start")
    assertNotNull(phone.service)
    Thread.sleep(200)
    assertTrue(phone.call("NativeCapture", "stop")!!.getBoolean("success"))
    assertNull(phone.service)
    assertEquals(0, phone.call("NativeCapture", "poll")!!.getJSONObject("data").getJSONArray("frames").length())
  }
}

/** A phone whose microphone records in no format: AudioRecord gives no buffer size. */
@Implements(AudioRecord::class)
class NoMicrophone {
  /**
   * Robolectric calls this in place of AudioRecord's native buffer-size query, and ERROR_BAD_VALUE
   * means no buffer size exists for the requested format.
   */
  companion object {
    @JvmStatic @Implementation
    fun native_get_min_buff_size(sampleRateInHz: Int, channelCount: Int, audioFormat: Int): Int = AudioRecord.ERROR_BAD_VALUE
  }
}
