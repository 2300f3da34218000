// The hosts' part, for the examples and the tests: what React Native, Expo and Android do to start
// the project's code, played under Robolectric.
package example

import android.app.Service
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.galtalio.anime.VideoCodecCapabilitiesModule
import com.galtalio.anime.VideoCodecCapabilitiesPackage
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** Registers a decoder of the device, through Robolectric's MediaCodecList shadow. */
fun addDecoder(name: String, mimeType: String, maxWidth: Int, maxHeight: Int, vararg profileLevels: Pair<Int, Int>) {
  val format = MediaFormat().apply {
    setString(MediaFormat.KEY_MIME, mimeType)
    setInteger(MediaFormat.KEY_WIDTH, 2)
    setInteger(MediaFormat.KEY_MAX_WIDTH, maxWidth)
    setInteger(MediaFormat.KEY_HEIGHT, 2)
    setInteger(MediaFormat.KEY_MAX_HEIGHT, maxHeight)
  }
  val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
    .setMediaFormat(format)
    .setProfileLevels(profileLevels.map { CodecProfileLevel().apply { profile = it.first; level = it.second } }.toTypedArray())
    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
    .build()
  ShadowMediaCodecList.addCodec(
    MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(true).setCapabilities(capabilities).build()
  )
}

/**
 * React Native's part: creates the module through the package and calls inspectVideoFormats as JS
 * would. Arguments.createMap/createArray need React Native's native runtime, so they return
 * Java-only maps and arrays. Gives the promise's call: "resolve" with the map, or "reject" with
 * code, message and error.
 */
fun inspectVideoFormats(formats: ReadableArray): Pair<String, List<Any?>> =
  Mockito.mockStatic(Arguments::class.java).use { arguments ->
    arguments.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    arguments.`when`<WritableArray> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
    val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    val module = VideoCodecCapabilitiesPackage().createNativeModules(context).single() as VideoCodecCapabilitiesModule
    var outcome = "unsettled" to emptyList<Any?>()
    val promise = Mockito.mock(Promise::class.java) { call -> outcome = call.method.name to call.arguments.toList(); null }
    module.inspectVideoFormats(formats, promise)
    outcome
  }

/**
 * Expo's part: creates the module that expo-module.config.json lists, gives it the app context and
 * an event sink, and runs OnCreate. Android's part: hands each service intent that the code starts
 * to Robolectric's service controller.
 */
class DownloadsHost : AutoCloseable {
  val app = RuntimeEnvironment.getApplication()
  val events = CopyOnWriteArrayList<Bundle>()
  var service: ServiceController<out Service>? = null
    private set
  /** How many service intents the system has delivered. */
  var startId = 0
    private set
  private val definition: ModuleDefinition

  init {
    val config = JSONObject(File("expo-module.config.json").readText())
    val module = Class.forName(config.getJSONObject("android").getJSONArray("modules").getString(0))
      .getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(app) { _, body -> events += body }
    definition = module.definition()
    definition.create()
  }

  fun download(id: String, url: String, headers: Map<String, String>, destination: File, offset: Double = 0.0) =
    expo.modules.kotlin.Promise().also {
      definition.callAsync("download", listOf(id, url, headers, "file://${destination.path}", offset), it)
      deliverServiceIntents()
    }

  fun cancel(id: String) {
    definition.call("cancel", id)
    deliverServiceIntents()
  }

  private fun deliverServiceIntents() {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      val controller = service
        ?: Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent)
          .create().also { service = it }
      controller.withIntent(intent).startCommand(0, ++startId)
    }
  }

  override fun close() = definition.destroy()
}
