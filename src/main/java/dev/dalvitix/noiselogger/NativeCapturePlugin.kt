/*
 * Exposes native audio capture to the web layer through start, poll and stop calls. start checks
 * microphone permission and, if it is missing, asks for it and resumes in permCallback; both paths
 * reach doStart, which launches CaptureService and swaps in a new CaptureEngine. poll drains
 * frames from the current engine and returns them as JSON objects, and stop tears down both engine
 * and service. The engine field is the shared state: null means nothing is capturing, and poll
 * then returns an empty list.
 */
package dev.dalvitix.noiselogger

import android.Manifest
import android.content.Intent
import android.os.Build

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Capacitor plugin "NativeCapture" — runs the native CaptureEngine alongside
 * {@link CaptureService}. Callers poll for drained frames.
 */
@CapacitorPlugin(
    name = "NativeCapture",
    permissions = [
        Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO])
    ]
)
class NativeCapturePlugin : Plugin() {

    /**
     * Set only after an engine's start() returns, and cleared on failure or stop.
     */
    private var engine: CaptureEngine? = null

    @PluginMethod
    fun start(call: PluginCall) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The pending call is handed to permCallback once the user answers, so it is resolved
            // or rejected there, not here.
            requestPermissionForAlias("microphone", call, "permCallback")
            return
        }
        doStart(call)
    }

    @PermissionCallback
    private fun permCallback(call: PluginCall) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            doStart(call)
        } else {
            call.reject("Microphone permission denied")
        }
    }

    private fun doStart(call: PluginCall) {
        try {
            // Start the capture service (as a foreground service on API 26+).
            val svc = Intent(context, CaptureService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc)
            } else {
                context.startService(svc)
            }
            // Stops any engine from an earlier start, so a repeated start does not leave two
            // engines capturing.
            engine?.stop()
            val e = CaptureEngine()
            e.start()
            // Assigned only after start() succeeds, so a failed start leaves nothing for poll to
            // drain.
            engine = e
            val ret = JSObject()
            ret.put("sampleRate", e.sampleRate)
            ret.put("source", e.audioSource)
            ret.put("fftSize", CaptureEngine.FFT)
            call.resolve(ret)
        } catch (ex: Exception) {
            // Nothing captures now, so the stopped engine and the service go too.
            engine = null
            context.stopService(Intent(context, CaptureService::class.java))
            call.reject("Could not start native capture: " + ex.message)
        }
    }

    @PluginMethod
    fun poll(call: PluginCall) {
        val max = call.getInt("max", 600) ?: 600
        val frames = JSArray()
        // With no engine, drained is null and the reply holds an empty "frames" array.
        val drained = engine?.drain(max)
        if (drained != null) {
            for (f in drained) {
                val o = JSObject()
                o.put("oct", doubleArray(f.oct))
                o.put("third", doubleArray(f.third))
                o.put("powZ", f.powZ)
                o.put("powA", f.powA)
                o.put("powC", f.powC)
                o.put("peak", f.peak)
                o.put("overloadInc", f.overloadInc)
                o.put("dt", f.dt)
                o.put("tMs", f.tMs)
                o.put("seq", f.seq)
                frames.put(o)
            }
        }
        val ret = JSObject()
        ret.put("frames", frames)
        call.resolve(ret)
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        try {
            // Errors during teardown are swallowed below, so stop always resolves, even when
            // nothing was running.
            engine?.stop()
            engine = null
            context.stopService(Intent(context, CaptureService::class.java))
        } catch (_: Exception) {
        }
        call.resolve()
    }

    // Non-finite values are sent as 0.0.
    private fun doubleArray(a: DoubleArray): JSArray {
        val arr = JSArray()
        for (d in a) {
            try {
                // The org.json array under JSArray rejects NaN and infinite doubles, so they are
                // replaced before put.
                arr.put(if (d.isInfinite() || d.isNaN()) 0.0 else d)
            } catch (_: Exception) {
            }
        }
        return arr
    }
}
