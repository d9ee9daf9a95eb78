package com.example.petirtoto

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Does the host's part here: starts the app as a tap on its icon would and prints what it shows
 * and starts. `mvn test -Dtest=Launcher [-Danswer=Update|Later]`; see README.md.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        val splash = startSplash()
        val dialog = updateDialog()
        val errorTextView = splash.findViewById<TextView>(R.id.errorTextView)
        if (errorTextView.visibility == View.VISIBLE) println(errorTextView.text)
        if (dialog != null) {
            println(dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            println(dialog.findViewById<TextView>(android.R.id.message)?.text)
            // With no answer property, or any other value, the dialog is left open.
            when (System.getProperty("answer")) {
                "Update" -> press(dialog, AlertDialog.BUTTON_POSITIVE)
                "Later" -> press(dialog, AlertDialog.BUTTON_NEGATIVE)
            }
        }
        // Each nextStartedActivity call removes one intent from the queue, and the sequence ends
        // at the first null, so every started activity prints once, in order.
        generateSequence { shadowOf(splash).nextStartedActivity }.forEach { intent ->
            println("Started: $intent")
            if (intent.component?.className == MainActivity::class.java.name) {
                println("WebView loaded: ${loadedUrl(intent)}")
            }
        }
    }

    companion object {
        /** Starts the launcher activity from the manifest and runs the main looper until the splash finishes or shows its error or dialog. */
        fun startSplash(): SplashActivity {
            val app = RuntimeEnvironment.getApplication()
            // Throws if the manifest declares no launcher activity.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
            val errorTextView = splash.findViewById<TextView>(R.id.errorTextView)
            runUntil { splash.isFinishing || errorTextView.visibility == View.VISIBLE || updateDialog() != null }
            return splash
        }

        /**
         * A dismissed dialog gives null. A showing dialog that is not an AlertDialog throws
         * ClassCastException.
         */
        fun updateDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

        fun press(dialog: AlertDialog, button: Int) {
            dialog.getButton(button).performClick()
            // Runs the work the click posted to the main looper before the caller checks the
            // result.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Starts MainActivity with the intent the app started it with; returns the URL its WebView loaded. */
        fun loadedUrl(intent: Intent): String? {
            val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            return shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        }

        private fun runUntil(done: () -> Boolean) {
            // After 10 s this returns without failing, so callers must check the outcome
            // themselves.
            val deadline = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                // Sleeping gives work on other threads time to post to the main looper.
                Thread.sleep(10)
            }
        }
    }
}
