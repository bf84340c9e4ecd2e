/*
 * Installs a process-wide uncaught-exception handler that writes each crash as a plain-text report
 * under the app's files/crash directory and sets a pending flag in SharedPreferences. Callers
 * later query that state through hasPendingReports, share the newest report files through a
 * FileProvider intent, or call uploadFeedback. uploadFeedback collects this process's logcat
 * output, then posts either a feedback-only JSON body or the newest crash file, whose header lines
 * are parsed back into fields. The "Key: value" layout written by saveCrashReport is the format
 * uploadCrashReport reads, so the two must change together.
 */
package com.selradex.store.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.selradex.store.network.NetworkModule
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CrashReporter {

    private const val TAG = "CrashReporter"
    private const val PREFS_NAME = "crash_prefs"
    private const val KEY_PENDING = "has_pending"

    // 系统属性 selradex.server 可指向其他服务器（如本机的测试服务器）
    private val BASE_URL get() = (System.getProperty("selradex.server") ?: "https://crash.example") + "/api/v1/"
    private const val CRASH_REPORT_ENDPOINT = "crash-report"
    /**
     * A getter rather than a stored value, so the system property is read on every access and a
     * value set at runtime applies to the next upload; the property must not end in a slash, or
     * the path gets a double slash.
     */
    internal val UPLOAD_URL get() = "${BASE_URL}${CRASH_REPORT_ENDPOINT}"

    /**
     * Set only after the new handler is in place, so a later install call returns early instead of
     * wrapping this reporter's handler a second time.
     */
    @Volatile
    private var isInstalled = false

    fun install(context: Context) {
        if (isInstalled) {
            Log.w(TAG, "CrashReporter already installed")
            return
        }

        try {
            // The handler lives for the whole process, so it keeps the application context rather
            // than whatever context the caller passed in.
            val context = context.applicationContext
            // The previous handler is read before it is replaced, so the lambda can still delegate
            // to it.
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

            // The lambda runs on the crashing thread itself, so the report is written
            // synchronously before the process is handed on.
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    Log.e(TAG, "Uncaught exception in thread ${thread.name}", throwable)
                    saveCrashReport(context, throwable, thread)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to save crash report", e)
                    try {
                        throwable.printStackTrace()
                    } catch (ignored: Exception) {
                        // Ignored
                    }
                } finally {
                    // Runs in finally, so the previous handler gets the crash whether or not
                    // saving succeeded; if there was none, the handler simply returns.
                    defaultHandler?.uncaughtException(thread, throwable)
                }
            }

            isInstalled = true
            Log.i(TAG, "CrashReporter installed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to install CrashReporter", e)
        }
    }

    /**
     * thread defaults to null, so callers can omit it; the Thread line is then left out and the
     * upload later reports threadName "unknown" and threadId 0.
     */
    private fun saveCrashReport(context: Context, throwable: Throwable, thread: Thread? = null) {
        try {
            val dir = File(context.filesDir, "crash")
            if (!dir.exists()) {
                // The second exists() check covers the case where mkdirs fails because the
                // directory appeared in the meantime; only a directory that is truly missing
                // aborts the save.
                if (!dir.mkdirs() && !dir.exists()) {
                    Log.e(TAG, "Failed to create crash directory")
                    return
                }
            }

            // The timestamp uses local time without a zone and has one-second resolution, so a
            // second report written in the same second replaces the first file.
            val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            val file = File(dir, "crash-$timestamp.txt")

            // printStackTrace writes the whole cause chain, including "Caused by:" sections, into
            // the string.
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            throwable.printStackTrace(pw)
            pw.flush()

            val packageName = context.packageName
            // A null versionName or a lookup failure both give "Unknown".
            val versionName = try {
                context.packageManager.getPackageInfo(packageName, 0).versionName ?: "Unknown"
            } catch (e: Exception) {
                "Unknown"
            }

            // longVersionCode from API 28 onward, else the deprecated int field; the value goes
            // into the header as text and is parsed back as an Int on upload.
            val versionCode = try {
                val info = context.packageManager.getPackageInfo(packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toString()
                }
            } catch (e: Exception) {
                "Unknown"
            }

            // Each header line starts with a fixed "Key:" prefix, and uploadCrashReport finds
            // lines by those exact prefixes, so renaming a key silently drops that field from
            // uploads.
            val builder = StringBuilder()
            builder.appendLine("===== Selradex Crash Report =====")
            builder.appendLine("Time: $timestamp")
            builder.appendLine("App: $packageName")
            builder.appendLine("Version: $versionName (Code: $versionCode)")
            builder.appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            builder.appendLine("Brand: ${Build.BRAND}")
            builder.appendLine("Product: ${Build.PRODUCT}")
            builder.appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")

            if (thread != null) {
                builder.appendLine("Thread: ${thread.name} (ID: ${thread.id})")
            }

            val runtime = Runtime.getRuntime()
            val freeMemory = runtime.freeMemory()
            val totalMemory = runtime.totalMemory()
            val maxMemory = runtime.maxMemory()

            // Integer division floors to whole megabytes, e.g. 5,767,168 free bytes gives 5MB;
            // uploadCrashReport reads these back with toIntOrNull.
            builder.appendLine("Available Memory: ${freeMemory / 1024 / 1024}MB")
            builder.appendLine("Total Memory: ${totalMemory / 1024 / 1024}MB")
            builder.appendLine("Max Memory: ${maxMemory / 1024 / 1024}MB")

            // The separator and blank line come before the stack trace; the parser finds the trace
            // by its first "at " frame, not by this marker.
            builder.appendLine("--------------------------------")
            builder.appendLine()

            // The flag is set only after the file has been written, so a failed write leaves the
            // flag as it was.
            file.writeText(builder.toString() + sw.toString())
            setHasPending(context, true)
            Log.i(TAG, "Crash report saved: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save crash report to file", e)
        }
    }

    /**
     * Both the flag and at least one file are required: a cleared flag hides files that are still
     * on disk, and a set flag with an empty directory returns false.
     */
    fun hasPendingReports(context: Context): Boolean {
        val hasPendingFlag = getPrefs(context).getBoolean(KEY_PENDING, false)
        return hasPendingFlag && getPendingReportFiles(context).isNotEmpty()
    }

    /**
     * Newest first by modification time; listFiles returns null on an I/O error or when the path
     * is not a directory, and both cases give an empty list.
     */
    fun getPendingReportFiles(context: Context): List<File> {
        val dir = File(context.filesDir, "crash")
        if (!dir.exists()) return emptyList()
        val files = dir.listFiles { f ->
            f.isFile && f.name.endsWith(".txt")
        } ?: return emptyList()
        return files.sortedByDescending { it.lastModified() }
    }

    /**
     * Only the flag is reset and no file is deleted, so older reports still appear in
     * getPendingReportFiles and come back into view once the next crash sets the flag again.
     */
    fun clearPending(context: Context) {
        setHasPending(context, false)
    }

    /**
     * Attaches at most maxAttach of the newest reports, e.g. five files with the default 3 gives
     * the three newest; getUriForFile throws if the crash directory is not covered by the provider
     * registered under this authority.
     */
    fun buildShareIntent(context: Context, maxAttach: Int = 3): Intent {
        val files = getPendingReportFiles(context).take(maxAttach)
        val uris = files.map { f ->
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                f
            )
        }

        // Two or more files need SEND_MULTIPLE with a list; with zero files the intent is a plain
        // SEND that carries only the subject and text.
        val shareIntent = if (uris.size > 1) {
            Intent(Intent.ACTION_SEND_MULTIPLE)
        } else {
            Intent(Intent.ACTION_SEND)
        }

        // Without this flag the receiving app could not open the content URIs.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.type = "*/*"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Selradex 崩溃日志")
        shareIntent.putExtra(Intent.EXTRA_TEXT, "附上近期崩溃日志，供定位问题。")

        if (uris.size > 1) {
            shareIntent.putParcelableArrayListExtra(
                Intent.EXTRA_STREAM,
                ArrayList(uris)
            )
        } else if (uris.isNotEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.first())
        }

        return shareIntent
    }

    /**
     * The same private preferences file is used for both reading and writing the pending flag.
     */
    private fun getPrefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun setHasPending(context: Context, value: Boolean) {
        // commit() writes to disk before returning: after a crash the default handler ends the
        // process at once, and an apply() could be lost with it.
        getPrefs(context).edit().putBoolean(KEY_PENDING, value).commit()
    }

    /**
     * Returns up to maxLines of the current log buffer: -d dumps and exits instead of following,
     * -t limits the output to the most recent lines, and --pid keeps only this process's entries.
     */
    internal fun collectAppLogs(context: Context, maxLines: Int = 500): String {
        return try {
            val pid = android.os.Process.myPid()
            val packageName = context.packageName

            val process = Runtime.getRuntime().exec(
                arrayOf(
                    "logcat",
                    "-d",
                    "-v", "time",
                    "-t", maxLines.toString(),
                    "--pid=$pid"
                )
            )

            // The output is read to the end before waitFor, so logcat cannot stall on a full pipe
            // while this thread waits for it.
            val log = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()

            // When the pid-filtered dump is blank, the retry filters by tag instead:
            // "$packageName:V" shows entries tagged with the package name at every level and "*:S"
            // silences all other tags.
            if (log.isNotBlank()) {
                log
            } else {
                val fallbackProcess = Runtime.getRuntime().exec(
                    arrayOf(
                        "logcat",
                        "-d",
                        "-v", "time",
                        "-t", maxLines.toString(),
                        "$packageName:V",
                        "*:S"
                    )
                )
                val fallbackLog = fallbackProcess.inputStream.bufferedReader().use { it.readText() }
                fallbackProcess.waitFor()
                fallbackLog
            }
        } catch (e: Exception) {
            // The error text is returned instead of an empty string, so callers see it as
            // non-blank and send it as appLogs.
            Log.e(TAG, "Failed to collect app logs", e)
            "无法收集日志: ${e.message}"
        }
    }

    /**
     * Always returns a list with exactly one Result. With no report files it sends feedback only;
     * otherwise it sends only the newest file, tagged user_feedback. Files are taken from
     * getPendingReportFiles without checking the flag, so reports that were already cleared are
     * still attached.
     */
    suspend fun uploadFeedback(
        context: Context,
        feedbackText: String,
        includeDeviceInfo: Boolean = true
    ): List<Result<String>> = withContext(Dispatchers.IO) {
        val crashFiles = getPendingReportFiles(context)
        val results = mutableListOf<Result<String>>()
        // Logs are collected once, before branching, so both upload paths carry the same snapshot.
        val appLogs = collectAppLogs(context, maxLines = 500)

        if (crashFiles.isEmpty()) {
            try {
                val result = uploadFeedbackOnly(context, feedbackText, includeDeviceInfo, appLogs)
                results.add(result)
            } catch (e: Exception) {
                results.add(Result.failure(e))
            }
        } else {
            try {
                val file = crashFiles.first()
                val result = uploadCrashReport(
                    context, file, "user_feedback", feedbackText, includeDeviceInfo, appLogs
                )
                results.add(result)
            } catch (e: Exception) {
                results.add(Result.failure(e))
            }
            // The flag is cleared after the attempt even when the upload failed, and the file
            // itself stays on disk.
            clearPending(context)
        }

        results
    }

    /**
     * Builds the feedback JSON from live package and Build values; every failure, including a
     * failed package lookup, ends up as Result.failure instead of a thrown exception.
     */
    private suspend fun uploadFeedbackOnly(
        context: Context,
        feedbackText: String,
        includeDeviceInfo: Boolean,
        appLogs: String = ""
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val packageName = context.packageName
            var versionName = "Unknown"
            var versionCode = 0

            try {
                val info = context.packageManager.getPackageInfo(packageName, 0)
                versionName = info.versionName ?: "Unknown"
            } catch (e: Exception) {
                // Keep default value
            }

            try {
                val info = context.packageManager.getPackageInfo(packageName, 0)
                versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // toInt keeps only the low 32 bits of the long version code.
                    info.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode
                }
            } catch (e: Exception) {
                // Keep default value
            }

            val json = JSONObject().apply {
                put("reportType", "user_feedback")
                put("feedbackMessage", feedbackText)
                put("appInfo", JSONObject().apply {
                    put("packageName", packageName)
                    put("versionName", versionName)
                    put("versionCode", versionCode)
                })
                if (includeDeviceInfo) {
                    put("deviceInfo", JSONObject().apply {
                        put("manufacturer", Build.MANUFACTURER)
                        put("model", Build.MODEL)
                        put("brand", Build.BRAND)
                        put("product", Build.PRODUCT)
                        put("androidVersion", Build.VERSION.RELEASE)
                        put("sdkInt", Build.VERSION.SDK_INT)
                        put("locale", Locale.getDefault().toString())
                        put("timezone", TimeZone.getDefault().id)
                    })
                }
                // Blank logs leave the key out entirely instead of sending an empty string.
                if (appLogs.isNotBlank()) {
                    put("appLogs", appLogs)
                }
                // The XXX pattern writes the zone as an ISO-8601 offset such as +01:00.
                val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                put("timestamp", df.format(Date()))
            }

            val client = NetworkModule.okHttpClient
            val body = json.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(UPLOAD_URL)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "SelradexStore/$versionName (Android)")
                .addHeader("X-App-Version", versionName)
                .addHeader("X-App-Version-Code", versionCode.toString())
                .build()

            // execute blocks the current thread, which is why the whole function runs on
            // Dispatchers.IO.
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                // A 2xx reply whose body is not JSON throws here and is turned into a failure by
                // the outer catch; valid JSON without a reportId gives "unknown".
                val jsonResponse = JSONObject(responseBody)
                val reportId = jsonResponse.optString("reportId", "unknown")
                Log.i(TAG, "Feedback uploaded successfully: $reportId")
                Result.success(reportId)
            } else {
                Log.e(TAG, "Failed to upload feedback: ${response.code} $responseBody")
                Result.failure(Exception("HTTP ${response.code}: $responseBody"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to upload feedback", e)
            Result.failure(e)
        }
    }

    /**
     * Rebuilds structured fields by reading the text report back, falling back to the current
     * device's values where the file lacks them.
     */
    private suspend fun uploadCrashReport(
        context: Context,
        file: File,
        reportType: String = "crash_report",
        feedbackMessage: String? = null,
        includeDeviceInfo: Boolean = true,
        appLogs: String = ""
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val content = file.readText()
            val lines = content.lines()

            // "Version: 1.2.3 (Code: 45)" gives versionName "1.2.3" and versionCode 45; a missing
            // line leaves "" and 0, because substringAfter on an empty string returns it
            // unchanged.
            val versionLine = lines.find { it.startsWith("Version:") } ?: ""
            val versionName = versionLine.substringAfter("Version: ").substringBefore(" (").trim()
            val versionCode = versionLine.substringAfter("Code: ").substringBefore(")").trim().toIntOrNull() ?: 0

            val deviceLine = lines.find { it.startsWith("Device:") } ?: ""
            // Everything up to the first space is the manufacturer and the rest is the model, so
            // "Device: Acme X 5" gives "Acme" and "X 5".
            val manufacturer = deviceLine.substringAfter("Device: ").substringBefore(" ").trim()
            val model = deviceLine.substringAfter("Device: ").substringAfter(" ").trim()

            val androidLine = lines.find { it.startsWith("Android:") } ?: ""
            // "Android: 14 (SDK 34)" gives androidVersion "14" and sdkInt 34.
            val androidVersion = androidLine.substringAfter("Android: ").substringBefore(" (").trim()
            val sdkInt = androidLine.substringAfter("SDK ").substringBefore(")").trim().toIntOrNull() ?: 0

            val timeLine = lines.find { it.startsWith("Time:") } ?: ""
            val crashTime = timeLine.substringAfter("Time: ").trim()

            val threadLine = lines.find { it.startsWith("Thread:") } ?: ""
            val threadName = threadLine.substringAfter("Thread: ").substringBefore(" (").trim()
            val threadId = threadLine.substringAfter("ID: ").substringBefore(")").trim().toIntOrNull() ?: 0

            val availMemLine = lines.find { it.startsWith("Available Memory:") } ?: ""
            // The prefix "Memory: " also matches the Total and Max lines below, because each line
            // has already been chosen by its own full prefix.
            val availableMB = availMemLine.substringAfter("Memory: ").substringBefore("MB").trim().toIntOrNull() ?: 0

            val totalMemLine = lines.find { it.startsWith("Total Memory:") } ?: ""
            val totalMB = totalMemLine.substringAfter("Memory: ").substringBefore("MB").trim().toIntOrNull() ?: 0

            val maxMemLine = lines.find { it.startsWith("Max Memory:") } ?: ""
            val maxMB = maxMemLine.substringAfter("Memory: ").substringBefore("MB").trim().toIntOrNull() ?: 0

            // The line just before the first one containing "at " is taken as the exception line,
            // so the trace starts one line earlier; an index of 0 or -1 leaves stackTrace empty.
            val stackTraceStart = lines.indexOfFirst { it.contains("at ") }
            val stackTrace = if (stackTraceStart > 0) {
                lines.subList(stackTraceStart - 1, lines.size).joinToString("\n")
            } else {
                ""
            }

            val firstLine = stackTrace.lines().firstOrNull() ?: ""
            // "java.lang.IllegalStateException: bad: state" splits at the first colon into type
            // "java.lang.IllegalStateException" and message "bad: state"; a line without a colon
            // gives an empty message.
            val exceptionType = firstLine.substringBefore(":").trim()
            val exceptionMessage = if (firstLine.contains(":")) {
                firstLine.substringAfter(":").trim()
            } else {
                ""
            }

            val packageName = context.packageName
            val json = JSONObject().apply {
                put("reportType", reportType)
                if (feedbackMessage != null) {
                    put("feedbackMessage", feedbackMessage)
                }
                put("appInfo", JSONObject().apply {
                    put("packageName", packageName)
                    put("versionName", versionName)
                    put("versionCode", versionCode)
                })
                if (includeDeviceInfo) {
                    put("deviceInfo", JSONObject().apply {
                        // ifEmpty fills a field from the device running the upload whenever the
                        // report line was missing or blank.
                        put("manufacturer", manufacturer.ifEmpty { Build.MANUFACTURER })
                        put("model", model.ifEmpty { Build.MODEL })
                        put("brand", Build.BRAND)
                        put("product", Build.PRODUCT)
                        put("androidVersion", androidVersion.ifEmpty { Build.VERSION.RELEASE })
                        put("sdkInt", if (sdkInt > 0) sdkInt else Build.VERSION.SDK_INT)
                        put("locale", Locale.getDefault().toString())
                        put("timezone", TimeZone.getDefault().id)
                    })
                }
                put("crashInfo", JSONObject().apply {
                    val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                    // The header's local timestamp is reparsed in the default zone; a missing or
                    // malformed Time line makes parse throw, and the current time is used instead.
                    val ts = try {
                        val inputFormat = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                        val date = inputFormat.parse(crashTime)
                        df.format(date ?: Date())
                    } catch (e: Exception) {
                        df.format(Date())
                    }
                    put("timestamp", ts)
                    // timestampMs holds the upload time, not the crash time.
                    put("timestampMs", System.currentTimeMillis())
                    put("threadName", threadName.ifEmpty { "unknown" })
                    put("threadId", threadId)
                    put("exceptionType", exceptionType)
                    put("exceptionMessage", exceptionMessage)
                    put("stackTrace", stackTrace)
                    // causedBy is always JSON null; any "Caused by" sections exist only as text
                    // inside stackTrace.
                    put("causedBy", JSONObject.NULL)
                })
                put("memoryInfo", JSONObject().apply {
                    put("availableMB", availableMB)
                    put("totalMB", totalMB)
                    put("maxMB", maxMB)
                })
                if (appLogs.isNotBlank()) {
                    put("appLogs", appLogs)
                }
            }

            val client = NetworkModule.okHttpClient
            val body = json.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(UPLOAD_URL)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "SelradexStore/$versionName (Android)")
                .addHeader("X-App-Version", versionName)
                .addHeader("X-App-Version-Code", versionCode.toString())
                .build()

            // A non-2xx reply becomes a failure whose message carries the status code and the raw
            // body.
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                val jsonResponse = JSONObject(responseBody)
                val reportId = jsonResponse.optString("reportId", "unknown")
                Log.i(TAG, "Crash report uploaded successfully: $reportId")
                Result.success(reportId)
            } else {
                Log.e(TAG, "Failed to upload crash report: ${response.code} $responseBody")
                Result.failure(Exception("HTTP ${response.code}: $responseBody"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to upload crash report", e)
            Result.failure(e)
        }
    }
}
