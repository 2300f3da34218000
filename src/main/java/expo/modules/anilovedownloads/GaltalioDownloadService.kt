/*
 * Downloads files over HTTPS into app-private storage on a fixed pool of worker threads while a
 * foreground notification is shown. Each start intent carries an id, URL, destination file URI,
 * resume offset and request headers. onStartCommand validates these, marks the id in activeIds and
 * submits performDownload to the executor. The Future and HttpURLConnection are kept under the id
 * so a cancel intent can interrupt and disconnect that job. performDownload reports progress,
 * results and failures to DownloadRegistry, and stopIfIdle ends the service once activeIds is
 * empty.
 */
package expo.modules.anilovedownloads

import downloads.AppContextProvider
import downloads.DownloadRegistry

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor

import org.json.JSONObject

internal class GaltalioDownloadService : Service() {
  /**
   * Four worker threads; the cast to ThreadPoolExecutor is what lets the cancel path pull a
   * still-queued task out with executor.remove.
   */
  private val executor = Executors.newFixedThreadPool(MAX_CONCURRENT_DOWNLOADS) as ThreadPoolExecutor
  /**
   * Ids accepted and not yet finished; add returning false rejects a request for an id already
   * running, and emptiness decides whether stopIfIdle stops the service.
   */
  private val activeIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /**
   * Filled by performDownload before the request blocks, so a cancel can disconnect a connect or
   * read that is still waiting.
   */
  private val connections: ConcurrentHashMap<String, HttpURLConnection> = ConcurrentHashMap()
  private val futures: ConcurrentHashMap<String, Future<*>> = ConcurrentHashMap()
  /**
   * stopSelfResult stops the service only if this is still the newest start id, so a start that
   * arrives after an idle check keeps the service alive.
   */
  private val lastStartId = java.util.concurrent.atomic.AtomicInteger(0)
  /**
   * Serialises startForeground plus submission against stopIfIdle's stopForeground and
   * stopSelfResult, so the two never interleave.
   */
  private val lock = Any()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createChannel()
  }

  /**
   * Disconnecting first unblocks reads; cancel(true) then interrupts the workers, so each one sees
   * a cancel, not an ordinary I/O error.
   */
  override fun onDestroy() {
    connections.values.forEach { it.disconnect() }
    connections.clear()
    futures.values.forEach { it.cancel(true) }
    futures.clear()
    activeIds.clear()
    executor.shutdownNow()
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Recorded before any branch so every stopIfIdle in this call uses this start id.
    lastStartId.set(startId)

    if (intent?.action == ACTION_CANCEL) {
      // cancel(true) sets the interrupt flag before disconnecting unblocks a pending read, so the
      // worker sees the cancel whatever that read returns. The worker's finally clears activeIds;
      // a task still queued never runs, so it is cleared and reported here. An unknown id is a no-op.
      intent?.getStringExtra(EXTRA_DOWNLOAD_ID)?.takeIf { it.isNotBlank() }?.let { id ->
        futures.remove(id)?.also { future ->
          if (executor.remove(future as Runnable)) {
            activeIds.remove(id)
            DownloadRegistry.reportFailure(id, InterruptedException("Download cancelled."))
          }
        }?.cancel(true)
        connections.remove(id)?.disconnect()
      }
      // A cancel may have removed the last queued job, so the service can stop here.
      stopIfIdle()
      return START_NOT_STICKY
    }

    val downloadId = intent?.getStringExtra(EXTRA_DOWNLOAD_ID)
    val contentUrl = intent?.getStringExtra(EXTRA_CONTENT_URL)
    val destinationUri = intent?.getStringExtra(EXTRA_DESTINATION_URI)
    // A missing extra reads as -1 and fails the offset < 0 check below; 0 means a fresh download.
    val resumeOffset = intent?.getLongExtra(EXTRA_RESUME_OFFSET, -1L) ?: -1L
    val contentHeaders = intent?.getBundleExtra(EXTRA_CONTENT_HEADERS)

    // activeIds.add is evaluated last, so an id is only marked active once every other field is
    // valid; a second request for a running id fails here as invalid.
    if (
      downloadId.isNullOrBlank() ||
      contentUrl.isNullOrBlank() ||
      destinationUri.isNullOrBlank() ||
      resumeOffset < 0 ||
      contentHeaders == null ||
      !activeIds.add(downloadId)
    ) {
      // A failure is reported only when there is an id to report it against.
      downloadId?.takeIf { it.isNotBlank() }?.let {
        DownloadRegistry.reportFailure(it, IllegalArgumentException("Invalid download request."))
      }
      stopIfIdle()
      return START_NOT_STICKY
    }

    synchronized(lock) {
      // Every accepted job calls startForeground with the same NOTIFICATION_ID, so one
      // notification covers all running downloads.
      startForegroundNotification()
      val future =
        executor.submit {
          try {
            performDownload(downloadId, contentUrl, contentHeaders, destinationUri, resumeOffset)
          } catch (error: Throwable) {
            // Catches validation errors and the InterruptedException a cancel produces, so each
            // failure reaches the registry.
            DownloadRegistry.reportFailure(downloadId, error)
          } finally {
            connections.remove(downloadId)
            futures.remove(downloadId)
            activeIds.remove(downloadId)
            // Runs on the worker after the maps are cleared, so the last job to finish is the one
            // that stops the service.
            stopIfIdle()
          }
        }
      // Stored after submit so a later cancel intent can find the job.
      futures[downloadId] = future
    }

    return START_NOT_STICKY
  }

  private fun createNotification(): Notification =
    Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle("Downloading episode")
      .setContentText("Galtalio offline download in progress")
      .setOngoing(true)
      .build()

  /**
   * Called once from onCreate, so CHANNEL_ID exists before any startForeground builds a
   * notification on it.
   */
  private fun createChannel() {
    val manager = getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Offline downloads", NotificationManager.IMPORTANCE_LOW)
    )
  }

  private fun startForegroundNotification() {
    val notification = createNotification()
    // Android Q and later take a foreground service type; data sync is declared here.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      startForeground(
        NOTIFICATION_ID,
        notification,
        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
      )
    } else {
      @Suppress("DEPRECATION")
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  /**
   * Validation errors are thrown and reach reportFailure through the task wrapper, while HTTP
   * outcomes are reported as results and the method returns normally.
   */
  private fun performDownload(
    downloadId: String,
    contentUrl: String,
    contentHeaders: Bundle,
    destinationUri: String,
    resumeOffset: Long
  ) {
    val url = URL(contentUrl)
    if (!url.protocol.equals("https", ignoreCase = true)) {
      throw IllegalArgumentException("Download content must use HTTPS.")
    }

    val parsedDestination = Uri.parse(destinationUri)
    if (parsedDestination.scheme != "file") {
      throw IllegalArgumentException("Download destination must be app-private file storage.")
    }

    val destination = File(parsedDestination.path ?: throw IllegalArgumentException("Invalid destination path."))
    if (!destination.isAbsolute) {
      throw IllegalArgumentException("Download destination must be absolute.")
    }

    // Canonical paths resolve ".." and symlinks, so filesDir/../x ends up outside and fails;
    // Path.startsWith compares whole name components, so /data/files2 does not count as inside
    // /data/files.
    val expectedRoot = filesDir.canonicalFile
    val destinationCanonical = destination.canonicalFile
    if (!destinationCanonical.toPath().startsWith(expectedRoot.toPath())) {
      throw IllegalArgumentException(
        "Download destination must remain in application-private storage."
      )
    }
    destination.parentFile?.let { parent ->
      if (!parent.exists() && !parent.mkdirs()) {
        throw IllegalStateException("Could not create the download directory.")
      }
    }

    val connection = url.openConnection() as HttpURLConnection
    // Redirects are not followed; a 3xx response falls through to the error branch.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = CONNECT_TIMEOUT_MS
    connection.readTimeout = READ_TIMEOUT_MS
    connection.requestMethod = "GET"
    for (name in contentHeaders.keySet()) {
      // Bundle.getString returns null for values that are not strings, so those entries are
      // skipped.
      val value = contentHeaders.getString(name) ?: continue
      // Line breaks in a header name or value would allow header injection.
      if (
        name.isBlank() ||
        name.length > MAX_HEADER_NAME_LENGTH ||
        '\r' in name ||
        '\n' in name ||
        '\r' in value ||
        '\n' in value
      ) {
        throw IllegalArgumentException("Invalid request header.")
      }
      connection.setRequestProperty(name, value)
    }
    // An unencoded body keeps Content-Length and the Range offsets in the same bytes that are
    // written to the file.
    if (connection.getRequestProperty("Accept-Encoding") == null) {
      connection.setRequestProperty("Accept-Encoding", "identity")
    }
    if (resumeOffset > 0) {
      connection.setRequestProperty("Range", "bytes=$resumeOffset-")
    }
    // Registered before responseCode sends the request, so a cancel during connect can disconnect
    // it.
    connections[downloadId] = connection

    try {
      val code = connection.responseCode
      // Keeps the first value of each header; the status line has a null key and is dropped.
      val safeHeaders =
        connection.headerFields
          .filterKeys { it != null }
          .mapNotNull { (name, values) -> values?.firstOrNull()?.let { name to it } }
          .toMap()
      if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
        val contentRange = parseContentRange(
          safeHeaders.entries
            .firstOrNull { it.key.equals("Content-Range", ignoreCase = true) }
            ?.value
        )
        if (code == HttpURLConnection.HTTP_PARTIAL) {
          // For offset 1000, "bytes 1000-4999/5000" passes, while "bytes 0-4999/5000" fails the
          // start check; the local file must also be exactly 1000 bytes, so appended data
          // continues without a gap or overlap.
          val hasExpectedRange =
            contentRange != null &&
              contentRange.start == resumeOffset &&
              contentRange.end >= contentRange.start &&
              contentRange.total > contentRange.end
          val hasExpectedLocalFile =
            resumeOffset == 0L || (destination.exists() && destination.length() == resumeOffset)
          if (!hasExpectedRange || !hasExpectedLocalFile) {
            DownloadRegistry.reportResult(
              downloadId = downloadId,
              statusCode = code,
              headers = safeHeaders,
              errorCode = "invalid_range_response",
              retryable = false,
              message = "The media server returned an invalid byte range.",
            )
            // Returns without writing anything; the finally below still disconnects.
            return
          }
        }
        // If an offset was requested but the server answered 200 with the whole body, the file is
        // overwritten from byte zero and reported with restartedFromZero = true.
        val appendToExistingFile = resumeOffset > 0 && code == HttpURLConnection.HTTP_PARTIAL
        val restartedFromZero = resumeOffset > 0 && code == HttpURLConnection.HTTP_OK
        // A 206 for "bytes 1000-4999/5000" gives downloadedBytes 1000 and total 5000. A 200 with
        // Content-Length 5000 gives 0 and 5000. With neither header the total is -1, meaning
        // unknown.
        var downloadedBytes = if (appendToExistingFile) resumeOffset else 0L
        val contentLength = connection.getHeaderFieldLong("Content-Length", -1L)
        val totalBytes =
          when {
            code == HttpURLConnection.HTTP_PARTIAL && contentRange != null -> contentRange.total
            contentLength > 0 -> downloadedBytes + contentLength
            else -> -1L
          }
        if (downloadedBytes > 0 || totalBytes > 0) {
          DownloadRegistry.reportProgress(downloadId, downloadedBytes, totalBytes)
        }
        // Starting at 0 makes the first chunk report at once; after that, progress is sent at most
        // every 200 ms.
        var lastProgress = 0L
        connection.inputStream.use { input ->
          val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
          // Appends only for an accepted 206 with an offset; otherwise the file is truncated.
          FileOutputStream(destination, appendToExistingFile).use { output ->
            try {
            while (true) {
              val read = input.read(buffer)
              // The interrupt flag is checked after each read, because a blocking read does not
              // end on interrupt alone, and before end of stream, because a disconnected stream
              // reads as ended.
              if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("Download cancelled.")
              }
              if (read < 0) {
                // The final count is reported at end of stream whatever the throttle says.
                DownloadRegistry.reportProgress(downloadId, downloadedBytes, totalBytes)
                break
              }
              if (read == 0) continue
              output.write(buffer, 0, read)
              downloadedBytes += read.toLong()
              val now = System.currentTimeMillis()
              if (now - lastProgress >= 200) {
                DownloadRegistry.reportProgress(downloadId, downloadedBytes, totalBytes)
                lastProgress = now
              }
            }
            } finally {
              try {
                // Flushes written bytes to disk even on cancel or error, since a later resume
                // checks that destination.length() equals its offset; a sync failure is ignored so
                // it cannot hide the original exception.
                output.fd.sync()
              } catch (_: Exception) {
              }
            }
          }
        }
        // Sent only after both streams have closed, so the file is complete when success is
        // reported.
        DownloadRegistry.reportResult(
          downloadId = downloadId,
          statusCode = code,
          headers = safeHeaders,
          restartedFromZero = restartedFromZero,
        )
      } else {
        // Covers every status other than 200 and 206, including redirects.
        val error = parseHttpError(connection, code, contentHeaders)
        DownloadRegistry.reportResult(
          downloadId = downloadId,
          statusCode = code,
          headers = safeHeaders,
          errorCode = error.code,
          retryable = error.retryable,
          message = error.message,
        )
      }
    } catch (error: IOException) {
      // An IOException caused by a cancel's disconnect becomes InterruptedException and goes to
      // reportFailure; any other I/O error becomes a retryable download_failed result.
      if (Thread.currentThread().isInterrupted) {
        throw InterruptedException("Download cancelled.")
      }
      DownloadRegistry.reportResult(
        downloadId = downloadId,
        statusCode = 0,
        headers = emptyMap(),
        errorCode = "download_failed",
        retryable = true,
        message = "The media transfer was interrupted. Try again.",
      )
    } finally {
      // The two-argument remove drops the entry only while it still maps to this connection.
      connections.remove(downloadId, connection)
      connection.disconnect()
    }
  }

  /**
   * Reads at most limit bytes: with limit 16384, it reads 4096-byte chunks until 16384 bytes are
   * collected and ignores anything after. The interrupt flag is checked on each pass.
   */
  private fun readLimited(input: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream(minOf(limit, 4096))
    val buffer = ByteArray(4096)
    while (output.size() < limit) {
      if (Thread.currentThread().isInterrupted) {
        throw InterruptedException("Download cancelled.")
      }
      val read = input.read(buffer, 0, minOf(buffer.size, limit - output.size()))
      if (read < 0) break
      if (read > 0) output.write(buffer, 0, read)
    }
    return output.toByteArray()
  }

  private fun parseHttpError(
    connection: HttpURLConnection,
    status: Int,
    requestHeaders: Bundle
  ): HttpError {
    var code: String? = null
    // 408, 429 and any 5xx default to retryable; a JSON body may override this.
    var retryable = status == 408 || status == 429 || status >= 500
    var message = "The server rejected the media transfer (HTTP $status)."

    val errorBody =
      try {
        connection.errorStream?.use { readLimited(it, 16 * 1024) } ?: ByteArray(0)
      } catch (error: InterruptedException) {
        throw error
      } catch (_: Exception) {
        ByteArray(0)
      }
    if (errorBody.isEmpty()) return HttpError(code, retryable, message)

    val issue =
      try {
        JSONObject(String(errorBody, Charsets.UTF_8))
      } catch (_: Exception) {
        // A body that is not JSON keeps the default code, retryable flag and message.
        return HttpError(code, retryable, message)
      }

    // A code is kept only if it is 1 to 80 letters, digits or underscores; otherwise it stays
    // null.
    code = (issue.opt("code") as? String)?.takeIf { codePattern.matches(it) }
    retryable = (issue.opt("retryable") as? Boolean) ?: retryable
    // "error" is preferred over "message"; blank strings are skipped.
    val rawMessage =
      ((issue.opt("error") as? String)?.takeIf { it.isNotBlank() })
        ?: ((issue.opt("message") as? String)?.takeIf { it.isNotBlank() })
    if (rawMessage != null) {
      val sanitized = sanitizeErrorMessage(rawMessage, requestHeaders)
      // The default message is kept if sanitising leaves nothing.
      if (sanitized.isNotBlank()) message = sanitized
    }
    return HttpError(code, retryable, message)
  }

  private fun sanitizeErrorMessage(raw: String, requestHeaders: Bundle): String {
    // Control characters become spaces. The values of Authorization, Cookie and X-Download-Grant
    // are redacted, then any Bearer token is redacted, all before the text is cut to 240
    // characters.
    var message = raw.replace(NON_DISPLAY_PATTERN, " ").trim()
    for (name in requestHeaders.keySet()) {
      if (
        !name.equals("Authorization", ignoreCase = true) &&
          !name.equals("Cookie", ignoreCase = true) &&
          !name.equals("X-Download-Grant", ignoreCase = true)
      ) {
        continue
      }
      val value = requestHeaders.getString(name) ?: continue
      if (value.isNotBlank()) {
        message = message.replace(value, "[redacted]", ignoreCase = true)
      }
    }
    return BEARER_PATTERN.replace(message, "Bearer [redacted]").take(MAX_ERROR_LENGTH)
  }

  private fun stopIfIdle() {
    synchronized(lock) {
      // Removes the notification and stops only when no download is active.
      if (activeIds.isEmpty()) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelfResult(lastStartId.get())
      }
    }
  }

  /**
   * start and end are inclusive byte positions, so end must be below total.
   */
  private data class ParsedContentRange(val start: Long, val end: Long, val total: Long)

  private data class HttpError(val code: String?, val retryable: Boolean, val message: String)

  companion object {
    private const val ACTION_CANCEL = "expo.modules.anilovedownloads.CANCEL"
    private const val CHANNEL_ID = "galtalio-offline-downloads"
    private const val CONNECT_TIMEOUT_MS = 30_000
    private const val DEFAULT_BUFFER_SIZE = 32 * 1024
    private const val EXTRA_CONTENT_HEADERS = "contentHeaders"
    private const val EXTRA_CONTENT_URL = "contentUrl"
    private const val EXTRA_DESTINATION_URI = "destinationUri"
    private const val EXTRA_DOWNLOAD_ID = "downloadId"
    private const val EXTRA_RESUME_OFFSET = "resumeOffset"
    private const val MAX_CONCURRENT_DOWNLOADS = 4
    private const val MAX_ERROR_LENGTH = 240

    private const val MAX_HEADER_NAME_LENGTH = 128
    private const val NOTIFICATION_ID = 7_321
    private const val READ_TIMEOUT_MS = 60_000

    private val BEARER_PATTERN = Regex("""(?i)\bBearer\s+[^\s,;]+""")
    /**
     * Matches values such as "bytes 0-499/1000"; an unknown total written as "*" does not match
     * and parses as null.
     */
    private val CONTENT_RANGE_PATTERN =
      Regex("""^bytes\s+(\d+)-(\d+)/(\d+)$""", RegexOption.IGNORE_CASE)
    private val NON_DISPLAY_PATTERN = Regex("""[\u0000-\u001F\u007F]""")
    private val codePattern = Regex("""^[a-zA-Z0-9_]{1,80}$""")

    /**
     * Sends a cancel intent only for ids the registry lists as active; with no context available
     * it does nothing.
     */
    fun cancelDownload(downloadId: String) {
      if (DownloadRegistry.activeDownloads()[downloadId] != null) {
        val context = AppContextProvider.currentContext() ?: return
        context.startService(
          Intent(context, GaltalioDownloadService::class.java).apply {
            action = ACTION_CANCEL
            putExtra(EXTRA_DOWNLOAD_ID, downloadId)
          }
        )
      }
    }

    private fun parseContentRange(value: String?): ParsedContentRange? {
      if (value.isNullOrBlank()) return null
      val match = CONTENT_RANGE_PATTERN.find(value.trim()) ?: return null
      val start = match.groupValues[1].toLongOrNull() ?: return null
      val end = match.groupValues[2].toLongOrNull() ?: return null
      val total = match.groupValues[3].toLongOrNull() ?: return null
      // Rejects "bytes 500-100/1000" because end is below start, and "bytes 0-999/999" because the
      // last byte must lie before total.
      if (start < 0 || end < start || total <= end) return null
      return ParsedContentRange(start, end, total)
    }
  }
}
