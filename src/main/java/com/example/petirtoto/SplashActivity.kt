/*
 * Runs a splash screen that, in one coroutine tied to the activity lifecycle, first fetches a JSON
 * list of URLs from a configurable web endpoint and then checks a version endpoint for a newer
 * release. The progress bar animates from 0 to 50 during the first step and from 50 to 100 during
 * the second. The fetched response is kept in a field so it can be handled either straight away or
 * later, after the user picks Later in the update dialog. If no update is reported, handleResult
 * parses the response and either opens MainActivity with the first URL or shows an error text.
 * Both network calls run on Dispatchers.IO and turn failures into values rather than exceptions:
 * fetchUrls returns a JSON string with an "error" key, and checkForUpdate returns false.
 */
package com.example.petirtoto

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class SplashActivity : AppCompatActivity() {

    // ===============================================================
    //                  Konfigurasi Anda
    // Ganti URL ini dengan URL Web App dari Google Apps Script Anda
    // ===============================================================
    private val BASE_APP_SCRIPT_URL = System.getProperty("appScriptUrl", "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec")

    companion object {
        private const val TAG = "SplashActivity"
    }

    private lateinit var errorTextView: TextView
    private lateinit var splashProgressBar: ProgressBar
    /**
     * Holds the first fetch's result for the whole activity, because the dialog's Later button
     * calls handleResult after the coroutine has already finished; it is null until that fetch
     * completes.
     */
    private var jsonResponse: String? = null

    /**
     * Read from the JVM system property "versionInfoUrl", with the literal used when the property
     * is unset.
     */
    private val CHECK_VERSION_URL = System.getProperty("versionInfoUrl", "https://updates.example/version_info")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        errorTextView = findViewById(R.id.errorTextView)
        splashProgressBar = findViewById(R.id.splashProgressBar)

        // Hides any error text before loading starts, so only the progress bar is visible while
        // the coroutine runs.
        showLoading()

        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so code after each await may touch views directly.
        lifecycleScope.launch {
            // Langkah 1: Animasikan progress bar dari 0 hingga 50%
            val firstProgressAnimator = createProgressBarAnimator(0, 50, 1500)
            firstProgressAnimator.start()

            // Tugas 1: Ambil data URL secara asinkron
            val fetchUrlJob = async(Dispatchers.IO) { fetchUrls() }
            // Each async is awaited right away, so the URL fetch and the update check run one
            // after the other, never in parallel.
            jsonResponse = fetchUrlJob.await()
            // end() jumps the animator to its final value and fires the listener, so the bar shows
            // 50 even when the fetch returns before the 1500 ms are up.
            firstProgressAnimator.end() // Akhiri animasi pertama saat data siap

            // Langkah 2: Animasikan progress bar dari 50% hingga 100%
            val secondProgressAnimator = createProgressBarAnimator(50, 100, 1500)
            secondProgressAnimator.start()

            // Tugas 2: Cek update secara asinkron
            val checkUpdateJob = async(Dispatchers.IO) { checkForUpdate(this@SplashActivity) }
            val isUpdateAvailable = checkUpdateJob.await()
            secondProgressAnimator.end() // Akhiri animasi kedua

            // Setelah animasi selesai
            if (!isUpdateAvailable) {
                handleResult(jsonResponse)
            }
        }
    }

    /**
     * Membuat dan mengonfigurasi ValueAnimator untuk progress bar.
     */
    private fun createProgressBarAnimator(from: Int, to: Int, duration: Long): ValueAnimator {
        // ofInt makes animatedValue an Int; for example 0 to 50 over 1500 ms moves the bar slowly
        // at both ends and fastest in the middle.
        return ValueAnimator.ofInt(from, to).apply {
            this.duration = duration
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Int
                splashProgressBar.progress = progress
            }
        }
    }

    // ===============================================================
    //                  Fungsi Pengambilan Data
    // ===============================================================
    private suspend fun fetchUrls(): String {
        // Assigned only inside the try below; the catch returns, so every later use sees a value.
        val finalAppScriptUrl: String
        val worksheetToFetch = "PAY4D"
        val sheetRangeToFetch = "B2:B2"

        try {
            // The charset-name overload can throw UnsupportedEncodingException, a subclass of
            // IOException, which the catch handles; "B2:B2" encodes to "B2%3AB2".
            val encodedSheetName = URLEncoder.encode(worksheetToFetch, StandardCharsets.UTF_8.toString())
            val encodedRange = URLEncoder.encode(sheetRangeToFetch, StandardCharsets.UTF_8.toString())
            finalAppScriptUrl = "$BASE_APP_SCRIPT_URL?sheetName=$encodedSheetName&range=$encodedRange"
        } catch (e: IOException) {
            Log.e(TAG, "Error encoding URL parameter: ${e.message}")
            // Uses the same {"error": ...} shape that handleResult reads, so an encoding failure
            // reaches the user as an error message.
            return "{\"error\": \"Error: Failed to create URL.\"}"
        }

        return withContext(Dispatchers.IO) {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(finalAppScriptUrl)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.connect()

                val responseCode = urlConnection.responseCode
                // Only 200 counts as success; any other code, including redirects, turns into an
                // error JSON carrying the code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val stringBuilder = StringBuilder()
                    BufferedReader(InputStreamReader(urlConnection.inputStream)).use { reader ->
                        reader.lineSequence().forEach { line ->
                            stringBuilder.append(line).append("\n")
                        }
                    }
                    // Every line, the last one included, gets a trailing "\n"; JSONObject ignores
                    // this whitespace.
                    stringBuilder.toString()
                } else {
                    Log.e(TAG, "HTTP Error: $responseCode")
                    "{\"error\": \"Failed to retrieve data from server. Code: $responseCode\"}"
                }
            } catch (e: IOException) {
                // MalformedURLException is an IOException, so a bad base URL also ends up here as
                // an error JSON.
                Log.e(TAG, "Network/IO Error: ${e.message}")
                "{\"error\": \"A network error occurred: ${e.message}\"}"
            } finally {
                // Runs on the success, error-code and exception paths alike, so the connection is
                // always released.
                urlConnection?.disconnect()
            }
        }
    }

    // ===============================================================
    //                  Fungsi Penanganan Hasil
    // ===============================================================
    private fun handleResult(jsonResponse: String?) {
        // A "urls" array wins over an "error" key; a response with neither, or one that fails to
        // parse, becomes an error message.
        val urls = mutableListOf<String>()
        var errorMessage: String? = null

        if (jsonResponse != null) {
            try {
                val jsonObject = JSONObject(jsonResponse)
                if (jsonObject.has("urls")) {
                    val urlsArray = jsonObject.getJSONArray("urls")
                    for (i in 0 until urlsArray.length()) {
                        urls.add(urlsArray.getString(i))
                    }
                } else if (jsonObject.has("error")) {
                    errorMessage = jsonObject.getString("error")
                } else {
                    errorMessage = "Invalid response from App Script."
                }
            } catch (e: JSONException) {
                errorMessage = "Failed to parse JSON response: ${e.message}"
                Log.e(TAG, "JSON Parsing Error: ${e.message}")
            }
        } else {
            errorMessage = "No response from App Script."
        }

        if (urls.isNotEmpty()) {
            // Only the first URL is passed on, as the "mainUrl" extra; finish() takes the splash
            // screen off the back stack.
            val intent = Intent(this, MainActivity::class.java)
            val url = urls.firstOrNull()
            if (url != null) {
                intent.putExtra("mainUrl", url)
                startActivity(intent)
                finish()
            } else {
                showError("Error: URL not found in response.")
            }
        } else {
            showError("Error: $errorMessage")
        }
    }

    private fun showLoading() {
        errorTextView.visibility = View.GONE
        splashProgressBar.visibility = View.VISIBLE
    }

    private fun showError(message: String) {
        errorTextView.text = message
        errorTextView.visibility = View.VISIBLE
        splashProgressBar.visibility = View.GONE
    }

    /**
     * Returns true only when a newer version was found and the dialog was shown; a non-200 reply,
     * a missing key (getString throws), an empty value or any exception gives false, so the caller
     * goes on to handleResult.
     */
    private suspend fun checkForUpdate(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(CHECK_VERSION_URL)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.connect()

                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = urlConnection.inputStream
                    val jsonResponse = BufferedReader(InputStreamReader(inputStream)).use { it.readText() }
                    val jsonObject = JSONObject(jsonResponse)

                    val serverVersion = jsonObject.getString("latest_version")
                    val updateUrl = jsonObject.getString("apk_download_url")

                    if (serverVersion.isEmpty() || updateUrl.isEmpty()) {
                        Log.e(TAG, "Server version or download URL is missing. Cannot proceed with update check.")
                        return@withContext false
                    }

                    // Installed versionName, falling back to "0.0"
                    val currentVersion = try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        packageInfo.versionName ?: "0.0"
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to get version name: ${e.message}")
                        "0.0"
                    }

                    // True only if the server version is strictly greater, so an equal or older
                    // server version leaves the app running normally.
                    val isUpdateAvailable = compareVersions(serverVersion, currentVersion)
                    if (isUpdateAvailable) {
                        // The dialog has to be built on the main thread, so this switches there
                        // before returning true.
                        withContext(Dispatchers.Main) {
                            showUpdateDialog(context, serverVersion, updateUrl)
                        }
                        return@withContext true
                    }
                }
                return@withContext false
            } catch (e: Exception) {
                Log.e(TAG, "Error checking for update: ${e.message}")
                return@withContext false
            } finally {
                urlConnection?.disconnect()
            }
        }
    }

    /**
     * Not cancelable, so the user must choose: Update opens the download URL with ACTION_VIEW and
     * closes the splash screen, while Later carries on with the stored response.
     */
    private fun showUpdateDialog(context: Context, newVersion: String, updateUrl: String) {
        AlertDialog.Builder(context)
            .setTitle("Update Available")
            .setMessage("A new version (${newVersion}) is available. Please update your application now.")
            .setPositiveButton("Update") { dialog, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
                context.startActivity(intent)
                dialog.dismiss()
                finish()
            }
            .setNegativeButton("Later") { dialog, _ ->
                dialog.dismiss()
                handleResult(jsonResponse)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Compares dot-separated numbers from left to right and pads the shorter list with zeros;
     * parts that are not numbers count as 0. For example, "1.2.10" vs "1.2.9" gives true because
     * 10 > 9, and "1.2" vs "1.2.0" gives false because they are equal.
     */
    private fun compareVersions(version1: String, version2: String): Boolean {
        val v1Parts = version1.split(".").map { it.toIntOrNull() ?: 0 }
        val v2Parts = version2.split(".").map { it.toIntOrNull() ?: 0 }
        val maxLength = maxOf(v1Parts.size, v2Parts.size)

        for (i in 0 until maxLength) {
            val v1 = v1Parts.getOrElse(i) { 0 }
            val v2 = v2Parts.getOrElse(i) { 0 }
            if (v1 > v2) return true
            if (v1 < v2) return false
        }
        return false
    }
}
