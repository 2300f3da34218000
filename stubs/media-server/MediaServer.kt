// Stand-in for the media server that episodes are downloaded from (none can be had here): serves
// the files of a folder over HTTPS on 127.0.0.1 through okhttp's MockWebServer, with a self-signed
// certificate that HttpsURLConnection is set to trust. Compiled with the example and tests only.
package mediaserver

import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/** With [slow], bodies trickle out at 8 KiB every 50 ms, so that a cancel can land mid-transfer. */
class MediaServer(private val root: File, var slow: Boolean = false) : Dispatcher() {
  val web = MockWebServer()

  fun start(): MediaServer {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    web.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
    )
    web.dispatcher = this
    web.start(InetAddress.getByName("127.0.0.1"), 0)
    return this
  }

  fun url(name: String) = "https://127.0.0.1:${web.port}/$name"

  override fun dispatch(request: RecordedRequest): MockResponse {
    val file = File(root, request.url.pathSegments.joinToString("/"))
    if (!file.isFile) {
      return MockResponse.Builder()
        .code(404)
        .setHeader("Content-Type", "application/json")
        .body("""{"code":"not_found","retryable":false,"error":"No episode at ${request.url.encodedPath}"}""")
        .build()
    }
    val bytes = file.readBytes()
    val range = request.headers["Range"]?.let { Regex("""bytes=(\d+)-""").matchEntire(it) }
    val start = range?.groupValues?.get(1)?.toLong() ?: 0L
    val response = MockResponse.Builder()
    if (start >= bytes.size && range != null) {
      return response.code(416).setHeader("Content-Range", "bytes */${bytes.size}").build()
    }
    if (range != null) {
      response.code(206).setHeader("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
    }
    if (slow) response.throttleBody(8 * 1024, 50, TimeUnit.MILLISECONDS)
    return response.body(Buffer().write(bytes, start.toInt(), bytes.size - start.toInt())).build()
  }
}
