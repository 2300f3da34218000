/*
 * Checks the codec inspection module through the React Native host helper. Each test registers
 * decoders in Robolectric's codec list, calls inspectVideoFormats with a bridge array of format
 * maps, and reads the decoders and results of the resolved map. rate reduces each result to its
 * compatibility and reason, so one assertion covers many formats in input order. The tests cover
 * the reported decoder capabilities, per-entry invalid formats against a whole-call rejection,
 * matching on profile, level, size and frame rate, and how AVC codec strings are read.
 */
package com.galtalio.anime

import android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel1b
import android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel41
import android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel51
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileMain
import android.media.MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51
import android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import example.addDecoder
import example.inspectVideoFormats
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoCodecCapabilitiesModuleTest {
  /**
   * Absent fields are still put as keys with null values, so every format map carries all four
   * keys.
   */
  private fun format(codec: String, width: Int? = null, height: Int? = null, frameRate: Double? = null) =
    JavaOnlyMap.of("codec", codec, "width", width, "height", height, "frameRate", frameRate)

  /** Each format's compatibility and reason, as "compatibility reason". */
  private fun rate(vararg formats: JavaOnlyMap?): List<String> {
    // Takes the promise call's first argument as the resolved map; after a rejection it is the
    // code string, so the cast throws and the test fails.
    val results = (inspectVideoFormats(JavaOnlyArray.of(*formats)).second[0] as JavaOnlyMap).getArray("results")!!
    // Results are read by position, so the returned list keeps the input order.
    return (0 until results.size()).map { results.getMap(it).run { "${getString("compatibility")} ${getString("reason")}" } }
  }

  @Test
  fun `inspection lists the decoders and rates each format`() {
    addDecoder("avc.decoder", "video/avc", 1920, 1088, AVCProfileHigh to AVCLevel41)

    // The null entry sits beside a valid one to show that a bad entry gets its own result rather
    // than failing the call.
    val (call, arguments) = inspectVideoFormats(JavaOnlyArray.of(format("avc1.64001F", 1280, 720, 30.0), null))

    assertEquals("resolve", call)
    val response = arguments[0] as JavaOnlyMap
    val decoder = response.getArray("decoders")!!.getMap(0)
    assertEquals("avc.decoder video/avc true", decoder.run { "${getString("name")} ${getString("mimeType")} ${getBoolean("hardwareAccelerated")}" })
    assertEquals(JavaOnlyArray.of(JavaOnlyMap.of("profile", AVCProfileHigh, "level", AVCLevel41)), decoder.getArray("profileLevels"))
    // The ranges run from the 2 that addDecoder sets as width and height up to the maxima it sets,
    // reported as doubles.
    assertEquals(JavaOnlyArray.of(2.0, 1920.0), decoder.getArray("widthRange"))
    assertEquals(JavaOnlyArray.of(2.0, 1088.0), decoder.getArray("heightRange"))
    val results = response.getArray("results")!!
    assertEquals(
      JavaOnlyMap.of("index", 0, "compatibility", "supported", "reason", "avc-profile-level-and-video-capabilities-match",
        "decoderNames", JavaOnlyArray.of("avc.decoder")),
      results.getMap(0))
    // The null entry keeps its index and gets an empty decoderNames array.
    assertEquals(
      JavaOnlyMap.of("index", 1, "compatibility", "unknown", "reason", "invalid-format", "decoderNames", JavaOnlyArray()),
      results.getMap(1))
    // Anything that throws rejects the whole call.
    val (rejected, rejection) = inspectVideoFormats(JavaOnlyArray.of("not a format"))
    // Unlike the null entry, a string entry rejects, and reject's first argument is the error
    // code.
    assertEquals("reject" to "E_VIDEO_CODEC_INSPECTION", rejected to rejection[0])
  }

  @Test
  fun `a format is supported only when a decoder accepts its profile, level, size and rate`() {
    // The two AVC decoders differ in profile and level, so a format can be refused by one and
    // accepted by the other.
    addDecoder("avc.high", "video/avc", 1920, 1088, AVCProfileHigh to AVCLevel41)
    addDecoder("avc.main", "video/avc", 1920, 1088, AVCProfileMain to AVCLevel51)
    // The HEVC decoder matches by MIME type only, since its profile and level go unverified.
    addDecoder("hevc.decoder", "video/hevc", 3840, 2160, HEVCProfileMain to HEVCMainTierLevel51)

    // The expectations mix three outcomes: supported needs a decoder to pass every check,
    // unsupported means each decoder failed one, and unknown means some check could not be made.
    assertEquals(
      listOf(
        "unsupported avc-profile-or-level-unavailable", // High 10 is listed by neither
        "unsupported avc-profile-or-level-unavailable", // level 5.1 is above High's 4.1
        "unsupported dimensions-or-frame-rate-out-of-range", // too large for both
        "unsupported dimensions-or-frame-rate-out-of-range", // too fast for both
        "unsupported decoder-profile-level-or-dimensions-unsupported", // too fast for High, not Main
        "unknown mime-or-dimensions-match-profile-level-unverified", // one dimension is not checked
        "unknown mime-or-dimensions-match-profile-level-unverified", // only AVC can be verified
        "unsupported decoder-mime-unavailable:video/x-vnd.on2.vp9",
        "unknown unrecognized-codec",
      ),
      rate(
        format("avc1.6E001F"),
        format("avc1.640033"),
        format("avc1.64001F", 3840, 2160),
        format("avc1.4D0033", 1920, 1080, 240.0),
        format("avc1.64001F", 1280, 720, 240.0),
        format("avc1.64001F", 1280),
        format("hvc1.1.6.L93.B0", 1920, 1080),
        format("vp09.00.10.08"),
        format("mp4a.40.2"),
      ))
  }

  @Test
  fun `avc codec strings give the profile and level`() {
    // A single baseline decoder with level 1b and a small size limit.
    addDecoder("avc.baseline", "video/avc", 176, 144, AVCProfileBaseline to AVCLevel1b)

    // The formats carry no sizes, so each outcome turns on the codec string alone.
    assertEquals(
      listOf(
        "supported avc-profile-level-and-video-capabilities-match", // level 11 with the 0x10 flag is 1b
        "unsupported avc-profile-or-level-unavailable", // level 11 without it is 1.1
        "unknown mime-or-dimensions-match-profile-level-unverified", // level 14 is no AVC level
        "unknown mime-or-dimensions-match-profile-level-unverified", // an upper-case prefix is not parsed
      ),
      rate(format("avc1.42100B"), format("avc1.42000B"), format("avc1.42000E"), format("AVC1.42100B")))
  }
}
