/*
 * Drives the download module end to end under Robolectric. Each test writes a seeded 100,000-byte
 * episode to a temporary folder, serves that folder over local HTTPS, and starts downloads through
 * DownloadsHost, which calls the module and hands its service intents to Robolectric. Results come
 * from each Promise's settled future within ten seconds, progress from the host's event list, and
 * service state from Robolectric's shadow. script swaps the file server's dispatcher for a queue
 * of fixed responses in the error and range cases. tearDown also clears TransferRegistry's pending
 * promises, because that registry is one object shared by every test.
 */
package expo.modules.anilovedownloads

import downloads.AppContextProvider
import example.DownloadsHost
import expo.modules.kotlin.Promise
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import mediaserver.MediaServer
import mockwebserver3.MockResponse
import mockwebserver3.QueueDispatcher
import mockwebserver3.SocketEffect
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import transfer.TransferRegistry

@RunWith(RobolectricTestRunner::class)
class GaltalioDownloadsModuleTest {
  @get:Rule val folder = TemporaryFolder()
  /**
   * The fixed seed gives the same bytes on every run, and random content makes a misplaced range
   * show up in the array comparisons.
   */
  private val episode = Random(7).nextBytes(100_000)
  private lateinit var server: MediaServer
  private lateinit var host: DownloadsHost
  private lateinit var destination: File

  @Before
  fun setUp() {
    // The file name matches the path that download requests, so the server finds it under
    // folder.root.
    folder.newFile("episode.mp4").writeBytes(episode)
    server = MediaServer(folder.root).start()
    host = DownloadsHost()
    // The destination lies inside the app's files directory, as the module requires, but its
    // folder is not created here; the tests that pre-fill it call mkdirs.
    destination = File(host.app.filesDir, "episodes/episode.mp4")
  }

  @After
  fun tearDown() {
    host.close()
    server.web.close()
    // Promises that never settle, as in the OnDestroy test, would otherwise stay in the shared
    // registry into the next test.
    TransferRegistry.pendingPromises.clear()
  }

  @Suppress("UNCHECKED_CAST")
  private fun Promise.value() = settled.get(10, TimeUnit.SECONDS) as Map<String, Any?>

  /** The rejection's code and message, and the message of what caused it. */
  private fun Promise.rejection(): Pair<String?, String?> =
    assertThrows(ExecutionException::class.java) { settled.get(10, TimeUnit.SECONDS) }.cause!!.let { it.message to it.cause?.message }

  private fun download(headers: Map<String, String> = emptyMap(), offset: Double = 0.0, id: String = "episode") =
    host.download(id, server.url("episode.mp4"), headers, destination, offset)

  /** Serves the given responses in turn, in place of the stand-in's files. */
  private fun script(vararg responses: MockResponse) {
    // Requests take the queued responses in the order they were enqueued.
    server.web.dispatcher = QueueDispatcher().apply { responses.forEach(::enqueue) }
  }

  /**
   * Polls every 5 ms for up to ten seconds, then fails with timed out, for state that changes
   * after a call returns.
   */
  private fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(5)
    }
  }

  /**
   * Valid only once a download has delivered a service intent; before that, service is null and
   * the !! throws.
   */
  private fun serviceStopped() = shadowOf(host.service!!.get()).isStoppedBySelf

  @Test
  fun `download fetches the episode into app storage`() {
    // The header is sent so the server's recorded request can be checked for it below.
    val result = download(mapOf("Authorization" to "Bearer t0k3n")).value()

    assertEquals(
      mapOf("status" to 200, "errorCode" to null, "retryable" to null, "errorMessage" to null, "restartedFromZero" to false),
      result - "headers")
    assertEquals("100000", (result["headers"] as Map<*, *>)["Content-Length"])
    assertArrayEquals(episode, destination.readBytes())
    assertEquals("Bearer t0k3n", server.web.takeRequest().headers["Authorization"])
    // The service stops itself only after the promise settles, so the stop is waited for before
    // its last foreground notification id is checked.
    waitUntil(::serviceStopped)
    assertEquals(7_321, shadowOf(host.service!!.get()).lastForegroundNotificationId)
  }

  @Test
  fun `resume appends the requested range to the partial file`() {
    destination.parentFile!!.mkdirs()
    // The partial file holds the episode's first 40,000 bytes, so appending the range that starts
    // at 40,000 must rebuild the episode exactly.
    destination.writeBytes(episode.copyOf(40_000))

    val result = download(offset = 40_000.0).value()

    assertEquals(206 to false, result["status"] to result["restartedFromZero"])
    // The file server answers a bytes=N- header with 206 and a Content-Range from N to the end.
    assertEquals("bytes=40000-", server.web.takeRequest().headers["Range"])
    assertArrayEquals(episode, destination.readBytes())
  }

  @Test
  fun `a server error resolves with its report`() {
    // missing.mp4 is not in the folder, so the server sends 404 with a JSON body whose code,
    // retryable and error fields are expected in the result; the promise resolves rather than
    // rejects.
    val result = host.download("episode", server.url("missing.mp4"), emptyMap(), destination).value()

    assertEquals(
      listOf(404, "not_found", false, "No episode at /missing.mp4"),
      listOf(result["status"], result["errorCode"], result["retryable"], result["errorMessage"]))
  }

  @Test
  fun `progress events reach the host up to the end of the stream`() {
    download().value()

    assertEquals(setOf("episode"), host.events.map { it.getString("id") }.toSet())
    // The last event reports the whole size both written and total, as doubles.
    assertEquals(100_000.0 to 100_000.0, host.events.last().run { getDouble("bytesWritten") to getDouble("totalBytes") })
  }

  @Test
  fun `cancel stops an active download and rejects its promise`() {
    // At 8 KiB per 50 ms, the 100,000 bytes take about 13 chunks, roughly 600 ms, which leaves
    // time to cancel mid-transfer.
    server.slow = true
    val promise = download()
    waitUntil { host.events.isNotEmpty() }
    // startId counts the service intents delivered, so an equal count shows that cancelling an
    // unknown id started nothing.
    val delivered = host.startId

    host.cancel("unknown")
    assertEquals(delivered, host.startId)
    // Four transfers run at once, so the last of these still waits for a worker when cancelled.
    val waiting = (1..4).map { host.download("more$it", server.url("episode.mp4"), emptyMap(), File(host.app.filesDir, "more$it")) }
    host.cancel("more4")
    host.cancel("episode")

    // The running and the queued download reject alike, with the same code, message and cause
    // message.
    val cancelled = "E_OFFLINE_DOWNLOAD: The media transfer failed." to "Download cancelled."
    assertEquals(cancelled to cancelled, promise.rejection() to waiting.last().rejection())
    waitUntil(::serviceStopped)
    // A file shorter than the episode shows that the transfer was cut off and not finished.
    assert(destination.length() < episode.size)
  }

  @Test
  fun `after OnDestroy the module gets no more reports`() {
    server.slow = true
    val promise = download()
    waitUntil { host.events.isNotEmpty() }

    // OnDestroy runs while the throttled transfer is still going.
    host.close()
    val seen = host.events.size
    waitUntil(::serviceStopped)

    // The service keeps going after OnDestroy and completes the file.
    assertEquals(episode.size.toLong(), destination.length())
    // Unchanged events, a pending promise and an empty context holder show that the service's
    // later reports were dropped.
    assertEquals(seen, host.events.size)
    assertFalse(promise.settled.isDone)
    assertNull(AppContextProvider.currentContext())
  }

  @Test
  fun `harmful requests are refused and never fetched`() {
    server.slow = true
    val url = server.url("episode.mp4")
    // This slow download keeps the id episode in flight, so the third call below is a duplicate
    // id.
    download()
    waitUntil { host.events.isNotEmpty() }
    val refused = "E_OFFLINE_DOWNLOAD: The media transfer failed."
    val idRule = "Invalid or duplicate transfer identifier."
    val offsetRule = "Invalid transfer offset."
    // The id and offset checks throw inside the function body, so the host rejects with
    // ERR_ASYNC_FUNCTION, while the other checks reject with the module's own code.
    val badId = "ERR_ASYNC_FUNCTION: $idRule"
    val badOffset = "ERR_ASYNC_FUNCTION: $offsetRule"
    val outside = "Download destination must remain in application-private storage."
    val filesDir = host.app.filesDir

    // The cases, in order: a blank id, a 129-character id, a duplicate id, a fractional offset, a
    // negative offset, plain HTTP, a file beside filesDir, a path that leaves it through .., and a
    // CR/LF in a header value and then in a header name.
    assertEquals(
      listOf(
        badId to idRule, badId to idRule, badId to idRule, badOffset to offsetRule, badOffset to offsetRule,
        refused to "Download content must use HTTPS.", refused to outside, refused to outside,
        refused to "Invalid request header.", refused to "Invalid request header.",
      ),
      listOf(
        host.download(" ", url, emptyMap(), destination),
        host.download("x".repeat(129), url, emptyMap(), destination),
        host.download("episode", url, emptyMap(), destination),
        host.download("fraction", url, emptyMap(), destination, 1.5),
        host.download("negative", url, emptyMap(), destination, -1.0),
        host.download("http", url.replace("https:", "http:"), emptyMap(), destination),
        host.download("outside", url, emptyMap(), File(filesDir.parentFile, "episode.mp4")),
        host.download("dot-dot", url, emptyMap(), File(filesDir, "../episode.mp4")),
        host.download("value", url, mapOf("X-Grant" to "a\r\nX-Injected: 1"), destination),
        host.download("name", url, mapOf("X-Grant\nX-Injected" to "1"), destination),
      ).map { it.rejection() })
    // The one request is the running download's, so each refused call was stopped before any
    // request was sent.
    assertEquals(1, server.web.requestCount)
    // Stops the slow download so it does not outlive the test.
    host.cancel("episode")
  }

  @Test
  fun `a range response must continue the partial file`() {
    // The queued 206 says its range starts at 0, not at the 40,000 asked for, so it cannot
    // continue the partial file.
    script(MockResponse.Builder().code(206).setHeader("Content-Range", "bytes 0-99999/100000").body(Buffer().write(episode)).build())
    destination.parentFile!!.mkdirs()
    destination.writeBytes(episode.copyOf(40_000))
    val wrongRange = download(offset = 40_000.0).value()

    destination.writeBytes(episode.copyOf(10)) // the stand-in's range is right, the file is not
    // The file server answers the right range from 40,000 again, so now it is the 10-byte file
    // that does not fit.
    server.web.dispatcher = server
    val wrongFile = download(offset = 40_000.0, id = "again").value()

    for (result in listOf(wrongRange, wrongFile)) {
      assertEquals(listOf(206, "invalid_range_response", false), listOf(result["status"], result["errorCode"], result["retryable"]))
    }
    // The bad range response leaves the partial file untouched.
    assertEquals(10L, destination.length())
  }

  @Test
  fun `a full response to a ranged request rewrites the file from zero`() {
    // The queued response ignores Range and answers 200 with the whole body.
    script(MockResponse.Builder().body(Buffer().write(episode)).build())
    destination.parentFile!!.mkdirs()
    // Zeros rather than episode bytes, so the final comparison proves the file was rewritten from
    // the start, not appended to.
    destination.writeBytes(ByteArray(40_000))

    val result = download(offset = 40_000.0).value()

    assertEquals(200 to true, result["status"] to result["restartedFromZero"])
    assertArrayEquals(episode, destination.readBytes())
  }

  @Test
  fun `error reports take their defaults and the body's cleaned fields`() {
    // An empty body by default, so the first four cases take retryable and the message from their
    // status alone.
    fun error(status: Int, body: String = "") = MockResponse.Builder().code(status).body(body).build()
    script(
      error(408), error(429), error(503), error(404),
      error(400, """{"code":"grant_expired","retryable":true}"""),
      error(503, """{"code":"not a code!","retryable":false}"""),
      error(403, """{"error":"Denied\u0007 bearer abc.def, cookie SID=1; grant G-9 for Bearer secret ${"x".repeat(300)}"}"""),
    )
    val headers = mapOf("Authorization" to "Bearer secret", "Cookie" to "sid=1", "X-Download-Grant" to "G-9")
    // Each download consumes the next queued response, under a fresh id.
    val results = List(7) { download(headers, id = "episode-$it").value() }

    // 408, 429 and 503 default to retryable and 404 does not, while the 400 takes both fields from
    // its body; the invalid code is dropped, yet its retryable false overrides 503's default.
    assertEquals(
      listOf(true, true, true, false, true, false, false) to listOf(null, null, null, null, "grant_expired", null, null),
      results.map { it["retryable"] } to results.map { it["errorCode"] })
    // With no message in the body, the text names the HTTP status.
    assertEquals("The server rejected the media transfer (HTTP 408).", results[0]["errorMessage"])
    // The control character becomes a space, bearer tokens, cookie values and the header values
    // sent (the grant and the whole Authorization value) become [redacted], and the result is cut
    // to 240 characters.
    assertEquals(
      ("Denied  Bearer [redacted], cookie [redacted]; grant [redacted] for [redacted] " + "x".repeat(300)).take(240),
      results[6]["errorMessage"])
  }

  @Test
  fun `a dropped connection resolves as a retryable failure`() {
    // HttpURLConnection sends a GET again once when the connection drops before the response.
    val dropped = MockResponse.Builder().onResponseStart(SocketEffect.CloseSocket()).build()
    // Queued twice so the retry fails as well.
    script(dropped, dropped)

    val result = download().value()

    // With no response at all, the status stays 0 and the failure is reported as retryable
    // download_failed.
    assertEquals(listOf(0, "download_failed", true), listOf(result["status"], result["errorCode"], result["retryable"]))
  }
}
