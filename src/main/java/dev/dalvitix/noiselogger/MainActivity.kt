/*
 * Hosts the Capacitor bridge and registers both native plugins before the bridge starts, so web
 * code can call them.
 */
package dev.dalvitix.noiselogger

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Register before super.onCreate() which starts the bridge
        registerPlugin(ForegroundPlugin::class.java)
        registerPlugin(NativeCapturePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
