/*
 * Runs the splash screen against a local HTTP server that serves both /exec and /version_info,
 * then checks what the splash shows or starts. Each test sets the status and body fields before
 * calling Launcher.startSplash, which drives the main looper until the splash finishes, shows its
 * error or shows the update dialog. The handlers read the fields when each request arrives, so a
 * test can change them between two splash starts. JUnit builds a fresh instance, and so a fresh
 * server on a new port, for each test method.
 */
package com.example.petirtoto

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * Status and body for /exec, which assertShowsError overwrites; the default answer lists two
     * URLs so a test can tell that the first one is picked.
     */
    private var sheetStatus = 200
    private var sheetAnswer = """{"urls": ["https://site.example/", "https://other.example/"]}"""
    private var versionStatus = 200
    /**
     * Default update answer; with "1.0" offered, opensTheSheetsFirstUrlInMainActivity expects no
     * dialog and a straight start of the site.
     */
    private var versionAnswer = """{"latest_version": "1.0", "apk_download_url": "https://site.example/app.apk"}"""
    /**
     * Decoded query of each /exec request in arrival order, so a test can check both how many
     * requests were made and what they asked.
     */
    private val sheetQueries = mutableListOf<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/exec") {
            sheetQueries += it.requestURI.query
            answer(it, sheetStatus, sheetAnswer)
        }
        createContext("/version_info") { answer(it, versionStatus, versionAnswer) }
        start()
    }

    /**
     * Sends the byte length, not the character count; an empty body gives length 0, which
     * HttpServer treats as a chunked reply rather than no body.
     */
    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Before
    fun pointTheAppAtThisServer() {
        System.setProperty("appScriptUrl", "http://127.0.0.1:${server.address.port}/exec")
        System.setProperty("versionInfoUrl", "http://127.0.0.1:${server.address.port}/version_info")
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun opensTheSheetsFirstUrlInMainActivity() {
        val splash = Launcher.startSplash()

        // Exactly one sheet request, for the single cell B2 of PAY4D; the first of the two URLs it
        // returns is the one MainActivity must load.
        assertEquals(listOf("sheetName=PAY4D&range=B2:B2"), sheetQueries)
        assertTrue(splash.isFinishing)
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("https://site.example/", Launcher.loadedUrl(started))
    }

    @Test
    fun failuresShowTheErrorAndHideTheProgressBar() {
        // Each case starts a new splash against the same server; startsWith leaves out whatever
        // detail follows the colon in the parse and network messages.
        assertShowsError("Error: Sheet not found", 200, """{"error": "Sheet not found"}""")
        assertShowsError("Error: Failed to retrieve data from server. Code: 500", 500, "oops")
        assertShowsError("Error: Failed to parse JSON response: ", 200, "<html>")
        assertShowsError("Error: Invalid response from App Script.", 200, "{}")
        // With the server stopped, the connection fails, so the status and body passed next are
        // never served.
        server.stop(0)
        assertShowsError("Error: A network error occurred: ", 200, "")
    }

    private fun assertShowsError(expected: String, status: Int, body: String) {
        sheetStatus = status
        sheetAnswer = body
        val splash = Launcher.startSplash()

        val errorTextView = splash.findViewById<TextView>(R.id.errorTextView)
        // The shown text is the failure message, so a mismatch reports what was actually
        // displayed.
        assertTrue(errorTextView.text.toString(), errorTextView.text.startsWith(expected))
        assertEquals(View.VISIBLE, errorTextView.visibility)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.splashProgressBar).visibility)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun newerVersionAsksAndTheAnswerDecides() {
        versionAnswer = """{"latest_version": "1.0.1", "apk_download_url": "https://site.example/app.apk"}"""
        // With 1.0.1 offered, the splash stops at the dialog: nothing is started and it does not
        // finish until a button is pressed.
        val later = Launcher.startSplash()
        assertNotNull(Launcher.updateDialog())
        assertNull(shadowOf(later).nextStartedActivity)
        assertFalse(later.isFinishing)
        // Later goes on to the site as if no update had been offered, then finishes.
        Launcher.press(Launcher.updateDialog()!!, AlertDialog.BUTTON_NEGATIVE)
        assertEquals("https://site.example/", Launcher.loadedUrl(shadowOf(later).nextStartedActivity))
        assertTrue(later.isFinishing)

        val update = Launcher.startSplash()
        // Update opens the download URL with ACTION_VIEW instead of MainActivity, and the splash
        // still finishes.
        Launcher.press(Launcher.updateDialog()!!, AlertDialog.BUTTON_POSITIVE)
        val view = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://site.example/app.apk", view.dataString)
        assertTrue(update.isFinishing)
    }

    @Test
    fun versionRules() {
        assertGoesStraightToSite("""{"latest_version": "1.0.0.0", "apk_download_url": "https://site.example/app.apk"}""")
        assertGoesStraightToSite("""{"latest_version": "0.9.9", "apk_download_url": "https://site.example/app.apk"}""")
        // An empty version, an empty or missing download URL, and a version request answered with
        // 500 each skip the dialog and open the site.
        assertGoesStraightToSite("""{"latest_version": "", "apk_download_url": "https://site.example/app.apk"}""")
        assertGoesStraightToSite("""{"latest_version": "2.0", "apk_download_url": ""}""")
        assertGoesStraightToSite("""{"latest_version": "2.0"}""")
        assertGoesStraightToSite("""{"latest_version": "2.0", "apk_download_url": "https://site.example/app.apk"}""", 500)

        // Reset, since the last case left the version endpoint answering 500.
        versionStatus = 200
        val app = RuntimeEnvironment.getApplication()
        // Changes the versionName the package manager reports; 1.2.10 must then count as newer
        // than 1.2.9, which holds when parts compare as numbers (10 > 9) and not as text, where
        // "1.2.10" sorts first.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.9"
        versionAnswer = """{"latest_version": "1.2.10", "apk_download_url": "https://site.example/app.apk"}"""
        Launcher.startSplash()
        assertNotNull(Launcher.updateDialog())
    }

    private fun assertGoesStraightToSite(body: String, status: Int = 200) {
        versionStatus = status
        versionAnswer = body
        val splash = Launcher.startSplash()

        // The body is the failure message, so a failure names the case.
        assertNull(body, Launcher.updateDialog())
        // Checks the mainUrl extra that MainActivity would load, without building MainActivity.
        assertEquals(body, "https://site.example/", shadowOf(splash).nextStartedActivity?.getStringExtra("mainUrl"))
    }
}
