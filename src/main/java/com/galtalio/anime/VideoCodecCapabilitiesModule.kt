/*
 * Reports the device's Android video decoders to React Native and judges, for each requested
 * format, whether one of them can play it. inspectVideoFormats first summarizes every decoder and
 * video MIME type pair, then scores each format through evaluateFormat. evaluateFormat maps the
 * codec string to a MIME type, narrows the decoder list and checks size, frame rate and, for AVC
 * strings, profile and level. The decoder list is enumerated once and shared by every call.
 * Results resolve the promise as "decoders" and "results" arrays.
 */
package com.galtalio.anime

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.util.Locale

class VideoCodecCapabilitiesModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * Parsed AVC profile and level as MediaCodecInfo.CodecProfileLevel constants; level is null when
   * the level byte is not in the table, and that turns the profile-level check off.
   */
  private data class AvcProfileLevel(val profile: Int, val level: Int?)
  /**
   * Verdict for one format: compatibility is "supported", "unsupported" or "unknown", reason is a
   * short code, and decoderNames lists the decoders that verdict rests on.
   */
  private data class CodecCompatibility(
      val compatibility: String,
      val reason: String,
      val decoderNames: List<String>,
  )

  /**
   * The name JavaScript uses to look up this module.
   */
  override fun getName(): String = "GaltalioVideoCodecCapabilities"

  /**
   * Enumerated at most once per module instance, with encoders dropped; the synchronized lazy
   * keeps concurrent bridge calls from building it twice.
   */
  private val decoderInfos: List<MediaCodecInfo> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { !it.isEncoder }
  }

  @ReactMethod
  fun inspectVideoFormats(formats: ReadableArray, promise: Promise) {
    try {
      // A decoder appears once per video MIME type it claims; pairs whose capabilities cannot be
      // read are left out.
      val decoders = decoderInfos.flatMap { codec ->
        codec.supportedTypes
            .filter { it.startsWith("video/", ignoreCase = true) }
            .mapNotNull { mimeType -> decoderSummary(codec, mimeType) }
      }
      val results = Arguments.createArray()
      // One result per input entry, in input order; the index lets the caller match results back,
      // and non-map entries get "invalid-format" instead of aborting.
      for (index in 0 until formats.size()) {
        val format = formats.getMap(index)
        if (format == null) {
          results.pushMap(
              formatResult(index, CodecCompatibility("unknown", "invalid-format", emptyList())))
          continue
        }
        results.pushMap(formatResult(index, evaluateFormat(format)))
      }
      val response = Arguments.createMap()
      response.putArray("decoders", Arguments.createArray().also { array ->
        decoders.forEach(array::pushMap)
      })
      response.putArray("results", results)
      promise.resolve(response)
    } catch (error: Exception) {
      promise.reject(
          "E_VIDEO_CODEC_INSPECTION",
          "Android video decoder inspection failed.",
          error,
      )
    }
  }

  /**
   * Returns null when the codec refuses capabilities for this type, which drops the pair from the
   * summary.
   */
  private fun decoderSummary(codec: MediaCodecInfo, mimeType: String): WritableMap? {
    val capabilities = try {
      codec.getCapabilitiesForType(mimeType)
    } catch (_: IllegalArgumentException) {
      return null
    }

    return Arguments.createMap().apply {
      putString("name", codec.name)
      putString("mimeType", mimeType)
      // These flags exist only from Android 10 (Q); older devices get explicit nulls so every
      // summary has the same keys.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        putBoolean("hardwareAccelerated", codec.isHardwareAccelerated)
        putBoolean("softwareOnly", codec.isSoftwareOnly)
        putBoolean("vendor", codec.isVendor)
      } else {
        putNull("hardwareAccelerated")
        putNull("softwareOnly")
        putNull("vendor")
      }
      putArray("profileLevels", Arguments.createArray().also { profileLevels ->
        for (profileLevel in capabilities.profileLevels) {
          profileLevels.pushMap(Arguments.createMap().apply {
            putInt("profile", profileLevel.profile)
            putInt("level", profileLevel.level)
          })
        }
      })
      // Audio-only or odd entries may lack video capabilities; the keys are still written as null.
      val videoCapabilities = capabilities.videoCapabilities
      if (videoCapabilities == null) {
        putNull("widthRange")
        putNull("heightRange")
        putNull("widthAlignment")
        putNull("heightAlignment")
        putNull("maxFrameRate")
      } else {
        putArray(
            "widthRange",
            integerRange(
                videoCapabilities.supportedWidths.lower,
                videoCapabilities.supportedWidths.upper,
            ),
        )
        putArray(
            "heightRange",
            integerRange(
                videoCapabilities.supportedHeights.lower,
                videoCapabilities.supportedHeights.upper,
            ),
        )
        putInt("widthAlignment", videoCapabilities.widthAlignment)
        putInt("heightAlignment", videoCapabilities.heightAlignment)
        // The upper frame rate is truncated to a whole number, so 59.94 becomes 59.0.
        putDouble(
            "maxFrameRate",
            videoCapabilities.supportedFrameRates.upper.toInt().toDouble(),
        )
      }
    }
  }

  private fun evaluateFormat(format: ReadableMap): CodecCompatibility {
    val codec = optionalString(format, "codec")
    val mimeType = codecMimeType(codec)
        ?: return CodecCompatibility("unknown", "unrecognized-codec", emptyList())
    val matchingDecoders =
        decoderInfos.filter { decoder ->
          decoder.supportedTypes.any { it.equals(mimeType, ignoreCase = true) }
        }
    if (matchingDecoders.isEmpty()) {
      return CodecCompatibility(
          "unsupported",
          "decoder-mime-unavailable:$mimeType",
          emptyList(),
      )
    }

    val width = optionalInt(format, "width")
    val height = optionalInt(format, "height")
    val frameRate = optionalDouble(format, "frameRate")
    // True if either dimension is given, but the size check below needs both; with only a width,
    // videoSizeSupported stays null and no decoder can reach "supported".
    val hasDimensions = width != null || height != null
    val avc = parseAvcCodec(codec)
    // Decoders that were not ruled out but could not be fully verified
    val unverifiedDecoderNames = mutableListOf<String>()
    var profileLevelRejected = false
    var dimensionsRejected = false
    for (decoder in matchingDecoders) {
      val capabilities = try {
        decoder.getCapabilitiesForType(mimeType)
      } catch (_: IllegalArgumentException) {
        continue
      }
      // Null when a dimension is missing or the decoder has no video capabilities; false rules the
      // decoder out and records dimensionsRejected. With a frame rate the pair is tested together,
      // e.g. 1920x1080 at 60.0 through areSizeAndRateSupported.
      val videoSizeSupported =
          if (width == null || height == null) null
          else {
            val supported =
                capabilities.videoCapabilities?.let { video ->
                  try {
                    if (frameRate == null) video.isSizeSupported(width, height)
                    else video.areSizeAndRateSupported(width, height, frameRate)
                  } catch (_: IllegalArgumentException) {
                    false
                  }
                }
            if (supported == false) {
              dimensionsRejected = true
              continue
            }
            supported
          }
      // Null for non-AVC codecs, unknown levels, or decoders listing no profile levels. Otherwise
      // some entry must have the same profile and a level at or above the required one; the AVC
      // level constants grow with the level, so numeric comparison works.
      val requiredLevel = avc?.level
      val profileLevelSupported =
          if (avc == null || requiredLevel == null) null
          else {
            val profileLevels = capabilities.profileLevels
            if (profileLevels.isEmpty()) {
              null
            } else {
              val supported =
                  profileLevels.any { it.profile == avc.profile && it.level >= requiredLevel }
              if (!supported) {
                profileLevelRejected = true
                continue
              }
              true
            }
          }
      // The first decoder passing every check settles the format at once, naming only that
      // decoder; non-AVC codecs can never get here.
      if (
          avc != null &&
              profileLevelSupported == true &&
              (!hasDimensions || videoSizeSupported == true)
      ) {
        return CodecCompatibility(
            "supported",
            "avc-profile-level-and-video-capabilities-match",
            listOf(decoder.name),
        )
      }
      // Not ruled out but not fully verified, for example any HEVC or VP9 decoder that accepts the
      // size.
      unverifiedDecoderNames.add(decoder.name)
    }

    // A single unverified decoder outweighs any rejections, so the answer leans to "unknown"
    // rather than "unsupported".
    if (unverifiedDecoderNames.isNotEmpty()) {
      return CodecCompatibility(
          "unknown",
          "mime-or-dimensions-match-profile-level-unverified",
          unverifiedDecoderNames.toList(),
      )
    }
    // Every matching decoder was ruled out; the reason says which checks did it.
    if (profileLevelRejected || dimensionsRejected) {
      return CodecCompatibility(
          "unsupported",
          if (profileLevelRejected && dimensionsRejected) {
            "decoder-profile-level-or-dimensions-unsupported"
          } else if (profileLevelRejected) {
            "avc-profile-or-level-unavailable"
          } else {
            "dimensions-or-frame-rate-out-of-range"
          },
          matchingDecoders.map { it.name },
      )
    }
    // Reached only when every matching decoder refused to give capabilities for the MIME type.
    return CodecCompatibility(
        "unknown",
        "incomplete-decoder-capabilities",
        matchingDecoders.map { it.name },
    )
  }

  private fun formatResult(index: Int, result: CodecCompatibility): WritableMap =
      Arguments.createMap().apply {
        putInt("index", index)
        putString("compatibility", result.compatibility)
        putString("reason", result.reason)
        putArray("decoderNames", Arguments.createArray().also { array ->
          result.decoderNames.forEach(array::pushString)
        })
      }

  /**
   * Maps codec strings to MediaCodec MIME types by prefix alone, after trimming and lowercasing;
   * the rest of the string is not checked. " HVC1.1.6.L93 " gives "video/hevc"; null or any other
   * prefix gives null.
   */
  private fun codecMimeType(codec: String?): String? =
      when {
        codec == null -> null
        codec
            .trim()
            .lowercase(Locale.ROOT)
            .run { startsWith("avc1.") || startsWith("avc3.") } -> "video/avc"
        codec
            .trim()
            .lowercase(Locale.ROOT)
            .run { startsWith("hvc1.") || startsWith("hev1.") } -> "video/hevc"
        codec.trim().lowercase(Locale.ROOT).startsWith("vp08.") -> "video/x-vnd.on2.vp8"
        codec.trim().lowercase(Locale.ROOT).startsWith("vp09.") -> "video/x-vnd.on2.vp9"
        codec.trim().lowercase(Locale.ROOT).startsWith("av01.") -> "video/av01"
        codec.trim().lowercase(Locale.ROOT).startsWith("mp4v.") -> "video/mp4v-es"
        codec
            .trim()
            .lowercase(Locale.ROOT)
            .run { startsWith("dvh1.") || startsWith("dvhe.") } -> "video/dolby-vision"
        else -> null
      }

  /**
   * Needs exactly six hex digits after the prefix: profile_idc, constraint flags and level_idc
   * bytes. "avc1.64001F" gives 0x64 as High, constraints 0x00 and 0x1F = 31 as AVCLevel31. The
   * prefix match here is case-sensitive, unlike codecMimeType, so "AVC1.64001F" yields null.
   */
  private fun parseAvcCodec(codec: String?): AvcProfileLevel? {
    val match = Regex("""^(?:avc1|avc3)\.([0-9a-fA-F]{6})$""").find(codec?.trim().orEmpty())
        ?: return null
    val value = match.groupValues[1]
    // Each regex group is valid hex, so these parses only guard the types.
    val profileIdc = value.substring(0, 2).toIntOrNull(16) ?: return null
    val constraints = value.substring(2, 4).toIntOrNull(16) ?: return null
    val levelIdc = value.substring(4, 6).toIntOrNull(16) ?: return null
    val profile =
        when (profileIdc) {
          // An unknown profile discards the whole parse, making the format non-AVC for the checks.
          0x42 -> MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
          0x4D -> MediaCodecInfo.CodecProfileLevel.AVCProfileMain
          0x58 -> MediaCodecInfo.CodecProfileLevel.AVCProfileExtended
          0x64 -> MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
          0x6E -> MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10
          0x7A -> MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422
          0xF4 -> MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444
          else -> return null
        }
    val level =
        when (levelIdc) {
          10 -> MediaCodecInfo.CodecProfileLevel.AVCLevel1
          // With level 11, the constraint flag 0x10 marks level 1b
          11 ->
              if (constraints and 0x10 == 0) MediaCodecInfo.CodecProfileLevel.AVCLevel11
              else MediaCodecInfo.CodecProfileLevel.AVCLevel1b
          12 -> MediaCodecInfo.CodecProfileLevel.AVCLevel12
          13 -> MediaCodecInfo.CodecProfileLevel.AVCLevel13
          20 -> MediaCodecInfo.CodecProfileLevel.AVCLevel2
          21 -> MediaCodecInfo.CodecProfileLevel.AVCLevel21
          22 -> MediaCodecInfo.CodecProfileLevel.AVCLevel22
          30 -> MediaCodecInfo.CodecProfileLevel.AVCLevel3
          31 -> MediaCodecInfo.CodecProfileLevel.AVCLevel31
          32 -> MediaCodecInfo.CodecProfileLevel.AVCLevel32
          40 -> MediaCodecInfo.CodecProfileLevel.AVCLevel4
          41 -> MediaCodecInfo.CodecProfileLevel.AVCLevel41
          42 -> MediaCodecInfo.CodecProfileLevel.AVCLevel42
          50 -> MediaCodecInfo.CodecProfileLevel.AVCLevel5
          51 -> MediaCodecInfo.CodecProfileLevel.AVCLevel51
          52 -> MediaCodecInfo.CodecProfileLevel.AVCLevel52
          60 -> MediaCodecInfo.CodecProfileLevel.AVCLevel6
          61 -> MediaCodecInfo.CodecProfileLevel.AVCLevel61
          62 -> MediaCodecInfo.CodecProfileLevel.AVCLevel62
          else -> null
        }
    return AvcProfileLevel(profile, level)
  }

  /**
   * Non-finite or non-positive rates become null, so a frame rate of 0 means only the size is
   * checked.
   */
  private fun optionalDouble(format: ReadableMap, key: String): Double? =
      if (!format.hasKey(key) || format.isNull(key)) null
      else format.getDouble(key).takeIf { it.isFinite() && it > 0.0 }

  /**
   * Numbers cross the bridge as doubles and are truncated, so 1080.7 becomes 1080.
   */
  private fun optionalInt(format: ReadableMap, key: String): Int? =
      if (!format.hasKey(key) || format.isNull(key)) null else format.getDouble(key).toInt()

  private fun optionalString(format: ReadableMap, key: String): String? =
      if (!format.hasKey(key) || format.isNull(key)) null else format.getString(key)

  /**
   * A two-element [lower, upper] array as the summary's range format.
   */
  private fun integerRange(lower: Int, upper: Int): WritableArray =
      Arguments.createArray().apply {
        pushInt(lower)
        pushInt(upper)
      }
}
