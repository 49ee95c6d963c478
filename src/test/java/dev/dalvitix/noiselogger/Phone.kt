/*
 * Launches MainActivity under Robolectric and plays both the page's script and Android around it.
 * call posts a plugin message to the bridge's JavaScript interface. settle then waits for the
 * plugin thread and main looper and turns recorded service starts and stops into a real
 * CaptureService through a ServiceController. Replies are parsed from the last JavaScript the
 * bridge evaluated.
 */
package dev.dalvitix.noiselogger

import android.Manifest
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWebView

/**
 * MainActivity launched under Robolectric and driven as a phone would drive it: the page's script
 * posts plugin calls to the bridge, and Android creates and destroys the services that calls start
 * and stop. Used by the tests and by the README's start command (Start).
 */
class Phone {
  private val app = RuntimeEnvironment.getApplication()
  val activity: MainActivity
  val bridge: Bridge get() = activity.bridge
  /** The CaptureService that Android created for a call, until a call stops it. */
  var service: CaptureService? = null
  private var serviceController: ServiceController<CaptureService>? = null
  private var callbackId = 0

  init {
    // Capacitor checks the WebView's version before it loads the page.
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
      packageName = "com.google.android.webview"; versionName = "124.0.6367.82"
    })
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  /** Posts plugin.method(options) as the page's script does; returns the reply, or null while it is pending. */
  fun call(plugin: String, method: String, options: String = "{}"): JSONObject? {
    val id = (++callbackId).toString()
    val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    // options is pasted in raw, so it must be a valid JSON object.
    handler.postMessage("""{"callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
    settle()
    // If the last reply belongs to an earlier call, this call is still pending, for example while
    // awaiting a permission, so null is returned.
    return reply()?.takeIf { it.getString("callbackId") == id }
  }

  /** Answers the last permission request as the user's tap on Allow or Deny would; returns the latest reply. */
  fun answerPermission(allow: Boolean): JSONObject? {
    val request = shadowOf(activity).lastRequestedPermission
    // Granting in the shadow application first makes later permission checks see the grant.
    if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
    val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      IntArray(request.requestedPermissions.size) { result })
    settle()
    // This reply is not matched to an id; it is whatever the resumed call answered.
    return reply()
  }

  fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

  /** Lets the plugin thread and the main looper finish, then plays Android's part for the services. */
  private fun settle() {
    val done = CountDownLatch(1)
    // The task is queued on the bridge's plugin thread behind the posted call, so when the latch
    // opens that call has run; the wait is capped at 10 s.
    bridge.execute { done.countDown() }
    done.await(10, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
    val shadowApp = shadowOf(app)
    shadowApp.nextStartedService?.let { intent ->
      val controller = serviceController ?: Robolectric.buildService(CaptureService::class.java, intent).create()
      serviceController = controller
      service = controller.withIntent(intent).startCommand(0, 1).get()
    }
    // This is checked after starts, so a start and a stop within the same call leave service null.
    shadowApp.nextStoppedService?.let {
      serviceController?.destroy()
      serviceController = null
      service = null
    }
  }

  private fun reply(): JSONObject? {
    val js = shadowOf(bridge.webView).lastEvaluatedJavascript ?: return null
    if (!js.startsWith("window.Capacitor.fromNative(")) return null
    // The JSON argument is taken from the first "(" to the last ")".
    return JSONObject(js.substringAfter("(").substringBeforeLast(")"))
  }
}

/** Feeds Robolectric's microphone, ShadowAudioRecord: sample(i) is the i-th 16-bit sample read. */
fun feedMic(sample: (Long) -> Short) {
  // i is shared by every read, so samples continue across reads and recorders rather than
  // restarting at 0.
  var i = 0L
  ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
      for (k in 0 until sizeInShorts) audioData[offsetInShorts + k] = sample(i++)
      return sizeInShorts
    }
  })
}

/** Sample i of a sine tone at 48 kHz, amplitude as a fraction of full scale, clipped to 16 bits. */
fun toneSample(hz: Double, amplitude: Double, i: Long): Short =
  (amplitude * 32768 * sin(2 * PI * hz * i / 48000)).roundToInt().coerceIn(-32768, 32767).toShort()
