/*
 * Checks CaptureEngine's A/C weighting and overload counting by running it on a fed tone and
 * draining frames until enough arrive.
 */
package dev.dalvitix.noiselogger

import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CaptureEngine's rules: A/C weighting and overload counting, on sound fed through ShadowAudioRecord. */
@RunWith(RobolectricTestRunner::class)
class CaptureEngineTest {

  private fun framesOf(hz: Double, amplitude: Double, count: Int): List<CaptureEngine.Frame> {
    feedMic { i -> toneSample(hz, amplitude, i) }
    val engine = CaptureEngine()
    engine.start()
    val frames = ArrayList<CaptureEngine.Frame>()
    // drain(n) returns up to n queued frames, so the loop polls every 20 ms until count frames
    // have arrived.
    while (frames.size < count) { Thread.sleep(20); frames += engine.drain(count - frames.size) }
    engine.stop()
    return frames
  }

  @Test
  fun weightingCutsALowToneForAButHardlyForCAndKeepsOneKilohertz() {
    val low = framesOf(63.0, 0.5, 1)[0]
    assertTrue(low.powA < low.powZ / 100)        // A at 63 Hz: about -26 dB
    assertTrue(low.powC > low.powZ * 0.7)        // C at 63 Hz: about -0.8 dB
    val mid = framesOf(1000.0, 0.5, 1)[0]
    assertEquals(1.0, mid.powA / mid.powZ, 0.02)
    assertEquals(1.0, mid.powC / mid.powZ, 0.02)
  }

  @Test
  fun overloadCountsClippedSamplesSinceTheLastFrameAndPeakReachesFullScale() {
    val frames = framesOf(1000.0, 1.2, 2)
    // With amplitude 1.2 the tone clips, and a sample counts as an overload when |x| / 32768 ≥
    // 0.985.
    fun overloads(from: Long, to: Long) = (from until to).count { abs(toneSample(1000.0, 1.2, it) / 32768.0) >= 0.985 }
    // The first frame covers samples 0 to 16383, and the second covers the next 8192 samples since
    // that frame.
    assertEquals(overloads(0, 16384), frames[0].overloadInc)
    assertEquals(overloads(16384, 16384 + 8192), frames[1].overloadInc)
    // peak is exactly 1.0 because clipped negative samples reach -32768, and 32768 / 32768 = 1.
    assertEquals(1.0, frames[1].peak, 0.0)
  }
}
