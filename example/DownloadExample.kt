// Starts the download jobs (J2-J8) as Expo and Android would, against the media server stand-in
// serving the given file's folder, and prints what JS receives:
//   mvn -q test -Dtest=DownloadExample -Dfile=README.md -Did=episode-1 \
//     -Dheaders='{"Authorization":"Bearer abc"}' -Doffset=100 -Dcancel=false
package example

import java.io.File
import mediaserver.MediaServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadExample {
  @Test
  fun download() {
    // The path is made absolute because its parent folder becomes the server's root and its name
    // becomes the URL path.
    val file = File(System.getProperty("file", "README.md")).absoluteFile
    // Read as a double, the number type the module's download function takes.
    val offset = System.getProperty("offset", "0").toDouble()
    val cancel = System.getProperty("cancel", "false").toBoolean()
    val headerInput = JSONObject(System.getProperty("headers", "{}"))
    val headers = headerInput.keys().asSequence().associateWith(headerInput::getString)
    // With cancel set, the server throttles bodies so that the cancel below lands while bytes are
    // still flowing.
    val server = MediaServer(file.parentFile, slow = cancel).start()
    // use closes the host, and so runs the module's OnDestroy, even when a step throws.
    DownloadsHost().use { host ->
      val destination = File(host.app.filesDir, "downloads/${file.name}")
      // A positive offset pre-fills the destination with that many leading bytes, capped at the
      // file's length, so a resume has a partial file to append to; for example, offset 100 on a
      // 60-byte file writes 60 bytes.
      if (offset > 0 && file.isFile) {
        destination.parentFile.mkdirs()
        destination.writeBytes(file.readBytes().copyOf(minOf(offset.toInt(), file.length().toInt())))
      }
      val id = System.getProperty("id", "episode-1")
      val promise = host.download(id, server.url(file.name), headers, destination, offset)
      if (cancel) {
        // Polls every 10 ms until a progress event arrives or the promise has already settled, so
        // the cancel hits a transfer in flight and a quick finish cannot leave the loop stuck.
        while (host.events.isEmpty() && !promise.settled.isDone) Thread.sleep(10)
        host.cancel(id)
      }
      // A rejection comes back as a failure that holds the ExecutionException from get.
      val outcome = runCatching { promise.settled.get() }
      for (event in host.events) {
        println("onDownloadProgress " + JSONObject(event.keySet().associateWith(event::get)))
      }
      // For a rejection, the cause is the exception that Promise.reject built from code and
      // message, and its own cause is the original error.
      println(outcome.fold({ "resolved ${JSONObject(it as Map<*, *>)}" }, { "rejected ${it.cause?.message} (${it.cause?.cause})" }))
      println("file: ${destination.length()} bytes")
    }
    // The server is closed only after use has destroyed the module.
    server.web.close()
  }
}
