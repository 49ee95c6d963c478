/*
 * Opens the microphone with the first rate and source that both initialize and start recording,
 * then reads 16-bit PCM on a dedicated thread into a ring buffer while tracking peak level and
 * near-full-scale samples. Every HOP samples, once the ring holds FFT samples, analyze windows the
 * ring oldest-first and runs the in-place FFT on re/im. It then sums per-bin power into bands and
 * weighted totals using tables built by initDsp. Frames go into a bounded queue that the capture
 * thread and drain callers share under its lock. start must run first, because initDsp allocates
 * the lateinit tables, and stop joins the thread before releasing the recorder.
 */
package dev.dalvitix.noiselogger

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import java.util.ArrayDeque
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Raw-mic capture + DSP.
 *
 * Analyzes continuously with a 50%-overlap hop (8192 samples), computing:
 *   - octave bands 31.5–16k + 1/3-octave 20–20k (Σ|X|² per band),
 *   - Z / A / C band powers,
 *   - peak |x| and overload sample-count since the previous hop.
 *
 * Each hop becomes a Frame with wall-clock stamp + contiguous seq, buffered
 * until drained.
 */
class CaptureEngine {
  // 16384-pt FFT (≈2.93 Hz/bin @ 48 kHz) + 50%-overlap 8192-sample hop (170.67 ms @ 48 kHz).
  companion object {
    const val FFT = 16384
    /**
     * Half of FFT, so each sample falls in two consecutive windows.
     */
    private const val HOP = 8192

    // Nominal IEC 61260 octave and 1/3-octave centers.
    private val OCT = doubleArrayOf(31.5, 63.0, 125.0, 250.0, 500.0, 1000.0, 2000.0, 4000.0, 8000.0, 16000.0)
    /**
     * The 31 third-octave centers, with edges at center·2^(±1/6); at 48 kHz the 20 Hz band spans
     * 17.8–22.4 Hz, which holds only bin 7.
     */
    private val THIRD = doubleArrayOf(
      20.0, 25.0, 31.5, 40.0, 50.0, 63.0, 80.0, 100.0, 125.0, 160.0, 200.0, 250.0,
      315.0, 400.0, 500.0, 630.0, 800.0, 1000.0, 1250.0, 1600.0, 2000.0, 2500.0, 3150.0, 4000.0, 5000.0, 6300.0,
      8000.0, 10000.0, 12500.0, 16000.0, 20000.0,
    )
    /**
     * Scaled magnitudes at or above this count as overload, so raw 16-bit values with |x| ≥ 32277
     * are counted.
     */
    private const val OV_THRESH = 0.985

    // A / C weighting (IEC 61672), dB (0 dB @ 1 kHz).
    private fun aWeightDb(f: Double): Double {
      // Bin 0 has f = 0, so this guard avoids log10(0); −200 dB becomes a linear weight of 1e-20.
      if (f <= 0.0) return -200.0
      val f2 = f * f
      // The f⁴ numerator gives a steep low-frequency roll-off, about −39 dB at 31.5 Hz.
      val ra = f2 * (12194.217 * 12194.217) * f2 /
        ((20.598997 * 20.598997 + f2) * sqrt((107.65265 * 107.65265 + f2) * (737.86223 * 737.86223 + f2)) * (12194.217 * 12194.217 + f2))
      return 20.0 * log10(ra) + 2.0
    }
    private fun cWeightDb(f: Double): Double {
      if (f <= 0.0) return -200.0
      val f2 = f * f
      // Only an f² numerator and the outer poles, so the response is flat over the mid band and
      // about −3 dB at 31.5 Hz.
      val rc = f2 * (12194.217 * 12194.217) / ((20.598997 * 20.598997 + f2) * (12194.217 * 12194.217 + f2))
      return 20.0 * log10(rc) + 0.06
    }
  }

  /**
   * One hop's results; all powers are linear, not dB, and oct and third hold 10 and 31 entries.
   */
  class Frame {
    var oct = DoubleArray(0)
    var third = DoubleArray(0)
    var powZ = 0.0
    var powA = 0.0
    var powC = 0.0
    var peak = 0.0
    /**
     * Samples at or above OV_THRESH since the previous frame.
     */
    var overloadInc = 0
    /**
     * Hop duration in seconds: 8192/48000 ≈ 0.171 s, or 8192/44100 ≈ 0.186 s.
     */
    var dt = 0.0
    var tMs = 0L          // wall-clock ms
    /**
     * Counts up from 1 and is never reset by stop or initDsp, so it keeps increasing across
     * restarts.
     */
    var seq = 0L
  }

  private var recorder: AudioRecord? = null
  private var thread: Thread? = null
  /**
   * Written by start/stop on the caller's thread and read by loop on the capture thread.
   */
  @Volatile private var running = false
  /**
   * Set by openRecorder to whichever rate opened.
   */
  var sampleRate = 48000; private set
  var audioSource = "unknown"; private set

  /**
   * addLast runs on the capture thread, while drain and stop run on callers' threads; every access
   * is inside synchronized(queue).
   */
  private val queue = ArrayDeque<Frame>()
  private var seqCounter = 0L

  // DSP state (allocated in initDsp).
  private lateinit var octRanges: Array<IntArray>
  private lateinit var thirdRanges: Array<IntArray>
  private lateinit var binAlin: DoubleArray
  private lateinit var binClin: DoubleArray
  /**
   * Gates only the Z/A/C totals; the band arrays use their own ranges.
   */
  private lateinit var binInBand: BooleanArray
  private val winArr = FloatArray(FFT)
  private val re = FloatArray(FFT); private val im = FloatArray(FFT)
  /**
   * Circular; once full, widx is both the next write slot and the oldest sample.
   */
  private val ring = FloatArray(FFT)
  private var widx = 0
  /**
   * filled stops growing at FFT, and acc counts samples since the last analysis.
   */
  private var filled = 0
  private var acc = 0
  private var peakSince = 0.0
  private var overloadSince = 0
  /**
   * Per-bin normalized power from the latest analysis, reused on each hop for the band sums.
   */
  private val lin = DoubleArray(FFT / 2)
  private var norm = 0.0
  private var binHz = 0.0

  @Synchronized
  fun start() {
    // A second start while running neither reopens the recorder nor starts another thread.
    if (running) return
    val rec = openRecorder() ?: throw RuntimeException("Could not open microphone (AudioRecord)")
    recorder = rec
    // Must precede the thread, since loop and analyze use the tables; it also resets ring counters
    // so a restart starts with a fresh window.
    initDsp()
    running = true
    thread = Thread({ loop() }, "noise-capture").apply { priority = Thread.MAX_PRIORITY; start() }
  }

  @Synchronized
  fun stop() {
    // loop exits after its current read returns; join waits at most 1 s before the recorder is
    // stopped and released anyway.
    running = false
    thread?.let { try { it.join(1000) } catch (e: InterruptedException) { /* ignore */ } }
    thread = null
    // Exceptions from stop() are swallowed so release() still runs.
    recorder?.let { try { it.stop() } catch (e: Exception) { /* ignore */ }; it.release() }
    recorder = null
    // Frames not yet drained are discarded.
    synchronized(queue) { queue.clear() }
  }

  /** Drain up to max buffered frames, oldest first. */
  fun drain(max: Int): List<Frame> {
    val out = ArrayList<Frame>()
    // A max of zero or less returns an empty list.
    synchronized(queue) { while (queue.isNotEmpty() && out.size < max) out.add(queue.pollFirst()) }
    return out
  }

  @SuppressLint("MissingPermission")
  private fun openRecorder(): AudioRecord? {
    // Rates are tried in order, and for each rate every source in sourcePreference order.
    for (rate in intArrayOf(48000, 44100)) {
      val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      if (minBuf <= 0) continue
      // bufferSizeInBytes counts bytes, so FFT = 16384 bytes is 8192 16-bit samples, one hop.
      val bufSize = max(minBuf, FFT)
      for (src in sourcePreference()) {
        try {
          val r = AudioRecord(src, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
          if (r.state == AudioRecord.STATE_INITIALIZED) {
            r.startRecording()
            if (r.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
              sampleRate = rate; audioSource = sourceName(src); return r
            }
            // An instance that initialized but did not enter the recording state is released
            // before the next attempt.
            r.release()
          } else r.release()
        } catch (e: Exception) { /* try next source */ }
      }
    }
    // start turns this into a RuntimeException.
    return null
  }

  private fun sourcePreference(): IntArray {
    val s = ArrayList<Int>()
    // UNPROCESSED exists only from API 24, so it is added only there; list order sets preference.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) s.add(MediaRecorder.AudioSource.UNPROCESSED)
    s.add(MediaRecorder.AudioSource.VOICE_RECOGNITION)
    s.add(MediaRecorder.AudioSource.MIC)
    return s.toIntArray()
  }
  /**
   * Any source other than the two named ones is labelled "mic".
   */
  private fun sourceName(src: Int): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && src == MediaRecorder.AudioSource.UNPROCESSED) "unprocessed"
    else if (src == MediaRecorder.AudioSource.VOICE_RECOGNITION) "voice_recognition"
    else "mic"

  // ---------- DSP ----------

  private fun initDsp() {
    // At 48 kHz, 48000/16384 ≈ 2.93 Hz per bin; at 44.1 kHz about 2.69 Hz.
    binHz = sampleRate.toDouble() / FFT
    // Octave edges are center/√2 and center·√2; for 1000 Hz at 48 kHz, 707–1414 Hz maps to bins
    // 242 through 482.
    octRanges = ranges(OCT, sqrt(2.0))
    thirdRanges = ranges(THIRD, 2.0.pow(1.0 / 6.0))
    binAlin = DoubleArray(FFT / 2); binClin = DoubleArray(FFT / 2); binInBand = BooleanArray(FFT / 2)
    for (i in 0 until FFT / 2) {
      val f = i * binHz
      // The dB weight is divided by 10 because it multiplies power, not amplitude.
      binAlin[i] = 10.0.pow(aWeightDb(f) / 10.0)
      binClin[i] = 10.0.pow(cWeightDb(f) / 10.0)
      binInBand[i] = (f >= 20.0 && f <= 20000.0)
    }
    // Symmetric Hann window over n/(FFT−1).
    for (n in 0 until FFT) winArr[n] = (0.5 - 0.5 * cos(2.0 * PI * n / (FFT - 1))).toFloat()
    norm = 4.0 / (FFT * (3.0 / 8.0 * FFT))  // 4 / (FFT · Σw²), as Σw² ≈ 3/8·FFT for Hann: a sine of amplitude A gives powZ ≈ A²
    initFFT(FFT)
    widx = 0; filled = 0; acc = 0; peakSince = 0.0; overloadSince = 0
  }

  private fun ranges(centers: DoubleArray, ratio: Double): Array<IntArray> =
    Array(centers.size) { i ->
      val lo = centers[i] / ratio; val hi = centers[i] * ratio
      // The last bin is clamped to FFT/2−1; at 44.1 kHz the 20 kHz third band's upper edge of
      // 22449 Hz would be bin 8340, so it stops at 8191.
      intArrayOf(max(0, ceil(lo / binHz).toInt()), min(FFT / 2 - 1, floor(hi / binHz).toInt()))
    }

  private fun loop() {
    val buf = ShortArray(HOP)
    // The recorder is read once; a null recorder ends the thread immediately.
    val rec = recorder ?: return
    while (running) {
      val n = rec.read(buf, 0, buf.size)  // blocking read of 16-bit PCM
      // A negative count is an error, which ends capture; a zero count adds no samples.
      if (n < 0) break
      for (i in 0 until n) {
        val s = buf[i] / 32768.0f   // 16-bit PCM scaled to ±1.0
        val a = (if (s < 0f) -s else s).toDouble()
        if (a > peakSince) peakSince = a
        if (a >= OV_THRESH) overloadSince++
        ring[widx] = s; widx = (widx + 1) % FFT; if (filled < FFT) filled++
        if (++acc >= HOP && filled >= FFT) { acc = 0; analyze() }  // analyze every HOP samples once the ring is full
      }
    }
  }

  private fun analyze() {
    // Starting at widx reads the ring oldest-to-newest, so the window lines up in time.
    for (k in 0 until FFT) { re[k] = ring[(widx + k) % FFT] * winArr[k]; im[k] = 0f }
    fft()
    var powZ = 0.0; var powA = 0.0; var powC = 0.0
    for (i in 0 until FFT / 2) {
      // Only positive-frequency bins are kept, and norm scales each to its power share.
      val p = (re[i].toDouble() * re[i] + im[i].toDouble() * im[i]) * norm
      lin[i] = p
      if (binInBand[i]) { powZ += p; powA += p * binAlin[i]; powC += p * binClin[i] }
    }
    val fr = Frame()
    // Unweighted sums over inclusive ranges; a range whose first bin exceeds its last would sum to
    // 0.
    fr.oct = DoubleArray(octRanges.size) { b -> var s = 0.0; for (j in octRanges[b][0]..octRanges[b][1]) s += lin[j]; s }
    fr.third = DoubleArray(thirdRanges.size) { b -> var s = 0.0; for (j in thirdRanges[b][0]..thirdRanges[b][1]) s += lin[j]; s }
    fr.powZ = powZ; fr.powA = powA; fr.powC = powC
    // Covers every sample since the previous frame; the first frame after start spans 16384
    // samples, because analysis waits for the ring to fill.
    fr.peak = peakSince; fr.overloadInc = overloadSince
    fr.dt = HOP.toDouble() / sampleRate
    fr.tMs = System.currentTimeMillis(); fr.seq = ++seqCounter
    peakSince = 0.0; overloadSince = 0
    // At 48 kHz, 44000 hops × 0.171 s ≈ 7500 s; older frames are dropped first.
    synchronized(queue) { queue.addLast(fr); while (queue.size > 44000) queue.pollFirst() } // cap ~2 h of hops @ 48 kHz
  }

  // ---------- radix-2 FFT ----------
  private lateinit var rev: IntArray
  private lateinit var twCos: FloatArray
  private lateinit var twSin: FloatArray

  private fun initFFT(n: Int) {
    // Builds bit-reversed indices by incrementing j in reversed bit order; for n = 8 this gives
    // 0,4,2,6,1,5,3,7.
    rev = IntArray(n)
    var j = 0
    for (i in 0 until n) {
      rev[i] = j
      var bit = n shr 1
      while ((j and bit) != 0) { j = j xor bit; bit = bit shr 1 }
      j = j xor bit
    }
    twCos = FloatArray(n / 2); twSin = FloatArray(n / 2)
    for (k in 0 until n / 2) {
      // Twiddles e^(−2πik/n) for k < n/2, the forward-transform sign.
      twCos[k] = cos(-2.0 * PI * k / n).toFloat()
      twSin[k] = sin(-2.0 * PI * k / n).toFloat()
    }
  }

  private fun fft() {
    val n = FFT
    // Swapping only when j > i exchanges each pair once.
    for (i in 0 until n) { val j = rev[i]; if (j > i) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t } }
    var len = 2
    while (len <= n) {
      val half = len shr 1
      // A stage of length len uses every (n/len)-th twiddle, from only twiddle 0 at len = 2 to all
      // n/2 at len = n.
      val step = n / len
      var i = 0
      while (i < n) {
        var k = 0; var idx = 0
        while (k < half) {
          val wr = twCos[idx]; val wi = twSin[idx]
          val a = i + k; val b = i + k + half
          val vr = re[b] * wr - im[b] * wi
          val vi = re[b] * wi + im[b] * wr
          // b is updated from the old a before a is overwritten, so this order must stay.
          re[b] = re[a] - vr; im[b] = im[a] - vi
          re[a] += vr; im[a] += vi
          k++; idx += step
        }
        i += len
      }
      len = len shl 1
    }
  }
}
