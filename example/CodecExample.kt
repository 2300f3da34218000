// Starts job J1 as React Native would, on a small plain device, and prints what JS receives:
//   mvn -q test -Dtest=CodecExample -Dformats='[{"codec":"avc1.64001F","width":1280,"height":720},null]'
package example

import android.media.MediaCodecInfo.CodecProfileLevel
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric so that the Android media classes and its MediaCodecList shadow, which
 * addDecoder fills, exist on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class CodecExample {
  @Test
  fun inspect() {
    // Two hardware decoders are registered before the call: an AVC one up to 1920x1088 and an HEVC
    // one up to 3840x2160, each with a single profile-level pair.
    addDecoder("c2.android.avc.decoder", "video/avc", 1920, 1088,
      CodecProfileLevel.AVCProfileHigh to CodecProfileLevel.AVCLevel41)
    addDecoder("c2.android.hevc.decoder", "video/hevc", 3840, 2160,
      CodecProfileLevel.HEVCProfileMain to CodecProfileLevel.HEVCMainTierLevel51)
    // The formats property is parsed as a JSON array, and without it a single 1280x720 AVC format
    // is inspected.
    val input = JSONArray(System.getProperty("formats", """[{"codec":"avc1.64001F","width":1280,"height":720}]"""))
    // Each JSON object becomes a JavaOnlyMap of alternating keys and values, with JSON null turned
    // into Kotlin null; any entry that is not an object, such as null, becomes a null element of
    // the array.
    val formats = JavaOnlyArray.from((0 until input.length()).map { index ->
      input.optJSONObject(index)?.let { format ->
        JavaOnlyMap.of(*format.keys().asSequence().flatMap { sequenceOf(it, format.get(it).takeIf { it != JSONObject.NULL }) }.toList().toTypedArray())
      }
    })
    // call names the Promise method that ran: resolve, reject, or unsettled if neither did.
    val (call, arguments) = inspectVideoFormats(formats)
    // A resolved map is turned back into JSON and printed with two-space indents, and a rejection
    // prints the method name and its raw argument list.
    println(if (call == "resolve") (json(arguments[0]) as JSONObject).toString(2) else "$call $arguments")
  }

  /**
   * Converts bridge maps and arrays recursively, and maps Kotlin null to JSONObject.NULL so that
   * put keeps the key instead of removing it.
   */
  private fun json(value: Any?): Any? = when (value) {
    is JavaOnlyMap -> JSONObject().apply { value.toHashMap().forEach { (key, item) -> put(key, json(item)) } }
    is JavaOnlyArray -> JSONArray(value.toArrayList().map(::json))
    else -> value ?: JSONObject.NULL
  }
}
