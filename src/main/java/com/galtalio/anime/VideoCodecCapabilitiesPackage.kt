/*
 * Registers the video codec inspection module with React Native: each call builds a list holding
 * one VideoCodecCapabilitiesModule on the given context, and it adds no view managers.
 */
package com.galtalio.anime

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VideoCodecCapabilitiesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(VideoCodecCapabilitiesModule(reactContext))

  override fun createViewManagers(
      reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> = emptyList()
}
