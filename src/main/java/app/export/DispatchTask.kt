/*
 * Runs one background job picked by an integer mode. Modes 0 and 1 append a map as one JSON line
 * to displays.jsonl in the run's environment directory. Any other mode POSTs a JSON string to a
 * results endpoint and records the outcome in Telemetry's shared counters and status text. The
 * three constructor values are untyped and cast per mode, so the caller must pass the types its
 * chosen mode expects.
 */
package app.export

import java.io.File
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL

internal class DispatchTask(
    private val target: Any,
    private val extra: Any,
    private val payload: Serializable,
    private val mode: Int,
) : Runnable {
    // dispatches by mode: snapshot (append JSONL) or upload (HTTPS POST)
    override fun run() {
        when (mode) {
            0 -> (target as EnvSnapshotter).appendJsonLine(
                File((extra as RunContext).environmentDir(), "displays.jsonl"),
                payload as LinkedHashMap<String, Any?>,
            )

            1 -> {
                (target as EnvSnapshotter).appendJsonLine(
                    File((extra as RunContext).environmentDir(), "displays.jsonl"),
                    payload as LinkedHashMap<String, Any?>,
                )
            }

            else -> {
                val baseUrl = target as String
                val bearer = extra as String
                val body = payload as String
                try {
                    // The fixed path is appended to the base as given; TrialFinishTask trims
                    // trailing slashes from the base before passing it here.
                    val connection = (URL("$baseUrl/actions/zalmetro/result").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 8_000
                        readTimeout = 8_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Authorization", "Bearer $bearer")
                    }
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // Reading the response code sends the request and waits for the reply within
                    // the 8-second connect and read timeouts; a timeout or network error throws
                    // and is counted by the catch below.
                    val status = connection.responseCode
                    connection.disconnect()
                    // Only 2xx counts as sent. Any other status or thrown error increments
                    // failedCount, but no retry is made here.
                    if (status in 200..299) {
                        Telemetry.sentCount++
                        Telemetry.uploadStatus = "last upload ok (HTTP $status), ${Telemetry.sentCount} sent, ${Telemetry.failedCount} failed"
                    } else {
                        Telemetry.failedCount++
                        Telemetry.uploadStatus = "last upload failed: HTTP $status (server route may be pending), " +
                            "${Telemetry.sentCount} sent, ${Telemetry.failedCount} failed"
                    }
                } catch (error: Throwable) {
                    Telemetry.failedCount++
                    Telemetry.uploadStatus = "last upload failed: ${error.javaClass.simpleName}, ${Telemetry.sentCount} sent, ${Telemetry.failedCount} failed"
                }
                // Runs after success, failed status and thrown errors alike, so the screen can
                // show the new uploadStatus.
                InputTraceRecorder.postRefresh()
            }
        }
    }
}
