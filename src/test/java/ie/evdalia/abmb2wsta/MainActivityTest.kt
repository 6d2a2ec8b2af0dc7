/*
 * Runs MainActivity against StationBackend and checks what the station shows and says as the
 * backend's state changes. startStation follows LaunchActivity into MainActivity with a stored
 * area. read feeds QR codes straight into the scanner's callback. speak completes the speech
 * engine's start so the activity can speak. waitUntil moves the looper and the virtual clock until
 * the expected fragment is shown. Timing rules, such as a 4 s denied screen, 5 s polling, and a
 * count that returns only after speech, are checked on the virtual clock and take no real time.
 */
package ie.evdalia.abmb2wsta

import android.Manifest
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Build
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.github.lzyzsd.circleprogress.ArcProgress
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

class MainActivityTest : StationTest() {
    private lateinit var activity: MainActivity

    @After
    fun stopPolling() {
        // JUnit runs this before StationTest's teardown, so the activity's subscriptions, such as
        // the 5 s poll, end before the backend stops and the RxJava hooks are reset.
        if (::activity.isInitialized) activity.disposables.clear()
    }

    @Test
    fun stationStartsInLandscapeWithTheFrontCameraScanning() {
        backend.addArea("AREA-1", "Canteen", 3)
        activity = startStation("AREA-1").get()

        assertTrue(activity.supportActionBar != null)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.findViewById<View>(R.id.main_content).keepScreenOn)
        assertEquals(1f, activity.window.attributes.screenBrightness)
        assertTrue(shadowOf(activity).isLockTask)
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(1, scanner().cameraSettings.requestedCameraId)
        assertNotNull(barcodeCallback())
    }

    @Test
    fun countShowsTheAreaAndDeviceReportIsSent() {
        backend.addArea("AREA-1", "Canteen", 3, "M-1", "M-2")
        activity = startStation("AREA-1").get()

        val count = waitFor<CountFragment>()
        assertEquals("Canteen", count.text(R.id.area))
        val arc = count.requireView().findViewById<ArcProgress>(R.id.content)
        assertEquals("2 of 3", arc.bottomText)
        // ArcProgress keeps progress private with only a setter, so it is read by reflection. 2 of
        // 3 as a percentage with the fraction dropped is 200 / 3 = 66.
        assertEquals(66, ArcProgress::class.java.getDeclaredField("progress").apply { isAccessible = true }.get(arc))
        val report = backend.deviceInformation.getValue("AREA-1")
        assertEquals(Build.MODEL, report.deviceName)
        // StationTest's sticky battery broadcast gives level 45 of scale 50, so 45 / 50 × 100 =
        // 90. Charging, USB and good health come from the same broadcast.
        assertEquals(90.0, report.batteryLevel, 0.0)
        assertEquals("Charging", report.batteryChargeStatus)
        assertEquals("USB", report.chargePlug)
        assertEquals("BATTERY_HEALTH_GOOD", report.batteryHealth)

        // The polling goes on every 5 s.
        backend.addArea("AREA-1", "Canteen", 3, "M-1", "M-2", "M-3")
        // waitUntil advances the clock 100 ms a step, so the next 5 s poll is reached in about 50
        // steps.
        waitUntil("3 of 3") { shown() is CountFragment && arcText() == "3 of 3" }
    }

    @Test
    fun memberEntersThenLeaves() {
        backend.addArea("AREA-1", "Canteen", 5)
        backend.addMember("M-1", "Ann")
        activity = startStation("AREA-1").get()
        waitFor<CountFragment>()

        read("M-1")
        // The backend toggles a member in or out on every scan it gets. A second counted read
        // would make Ann leave, so seeing Welcome shows the repeat was dropped.
        read("M-1") // the same badge within 4 s counts once
        assertEquals("Welcome Ann", waitFor<EnterOKFragment>().text(R.id.sucessmessage))
        // The count comes back only once the speech has ended.
        waitUntil("speech to start") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // Moving the clock 20 s, well past any 4 s timer, while the screen stays on
        // EnterOKFragment shows that the count waits for the speech and not for a timer.
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        waitUntil("the screen to settle") { shown() is EnterOKFragment }
        speak("Welcome Ann, you are in Canteen")
        waitUntil("1 of 5") { shown() is CountFragment && arcText() == "1 of 5" }

        read("M-1")
        assertEquals("Good Bye Ann", waitFor<ExitFragment>().text(R.id.exitmessage))
        speak("Goodbye Ann, you have left Canteen")
        waitUntil("0 of 5") { shown() is CountFragment && arcText() == "0 of 5" }

        // With no UK English voice nothing is spoken, and the count still comes back.
        ShadowTextToSpeech.reset()
        read("M-1")
        waitFor<EnterOKFragment>()
        speak(null)
        waitUntil("1 of 5 again") { shown() is CountFragment && arcText() == "1 of 5" }
    }

    @Test
    fun refusalsShowWhyThenTheCountComesBack() {
        // Max limit 1 with M-0 already inside makes Ann's entry get 416 from the backend.
        backend.addArea("AREA-1", "Canteen", 1, "M-0")
        backend.addMember("M-1", "Ann")
        activity = startStation("AREA-1").get()
        waitFor<CountFragment>()

        read("M-1")
        assertEquals("Max Limit Reached!", waitFor<DeniedFragment>().text(R.id.exitmessage))
        val deniedAt = clock.now(TimeUnit.MILLISECONDS)
        waitUntil("1 of 1") { shown() is CountFragment && arcText() == "1 of 1" }
        // The denied screen must stay for at least 4 s of virtual time before the count returns.
        assertTrue(clock.now(TimeUnit.MILLISECONDS) - deniedAt >= 4_000)

        // NOBODY is not a member, so the backend answers 417.
        read("NOBODY")
        assertEquals("Employee Not Found", waitFor<DeniedFragment>().text(R.id.exitmessage))
        waitFor<CountFragment>()
    }

    @Test
    fun unknownStoredAreaShowsAreaNotFoundUntilTheServerKnowsIt() {
        // No area AREA-9 exists on the backend, so it answers 418 until addArea; the next poll
        // then brings the count.
        activity = startStation("AREA-9").get()

        assertEquals("Area Not Found", waitFor<DeniedFragment>().text(R.id.exitmessage))
        backend.addArea("AREA-9", "Yard", 10)
        assertEquals("Yard", waitFor<CountFragment>().text(R.id.area))
    }

    @Test
    fun lostServerShowsTerminalConnectionLost() {
        backend.addArea("AREA-1", "Canteen", 3)
        activity = startStation("AREA-1").get()
        waitFor<CountFragment>()

        // With the server stopped, the scan request gets no answer at all.
        backend.stop()
        read("M-1")
        assertEquals("Terminal Connection Lost", waitFor<DeniedFragment>().text(R.id.exitmessage))
    }

    @Test
    fun longPressReassignsTheAreaOnlyWhenConfirmed() {
        backend.addArea("AREA-1", "Canteen", 3)
        activity = startStation("AREA-1").get()

        longPressAndAnswer(DialogInterface.BUTTON_NEGATIVE, "No")
        assertEquals("AREA-1", prefs.getString("areaQRCode", null))
        assertFalse(activity.isFinishing)

        longPressAndAnswer(DialogInterface.BUTTON_POSITIVE, "Yes, Scan AREA QR Now")
        assertFalse(prefs.contains("areaQRCode"))
        assertEquals(LaunchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    private fun scanner() = activity.findViewById<DecoratedBarcodeView>(R.id.barcode_scanner)

    /** The callback MainActivity gave decodeContinuous, where the camera's reads arrive. */
    private fun barcodeCallback() = BarcodeView::class.java.getDeclaredField("callback")
        .apply { isAccessible = true }.get(scanner().barcodeView) as BarcodeCallback?

    private fun read(qr: String) {
        // Builds a result with no raw bytes or points and hands it straight to the callback, so no
        // camera frame is needed.
        barcodeCallback()!!.barcodeResult(BarcodeResult(Result(qr, null, null, BarcodeFormat.QR_CODE), null))
    }

    /** Lets the engine that MainActivity started speak, and checks what it said. */
    private fun speak(expected: String?) {
        waitUntil("the speech engine") {
            // Waits for an engine that has spoken nothing yet, meaning one the activity has just
            // created and not the engine from an earlier read.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText == null } == true
        }
        // Firing onInit with SUCCESS lets the activity's listener run, which decides whether to
        // speak and what to say.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(expected, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    private fun longPressAndAnswer(button: Int, label: String) {
        assertTrue(scanner().performLongClick())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(label, dialog.getButton(button).text)
        dialog.getButton(button).performClick()
        // The button's handler may act through the looper, so the test waits until the dialog has
        // really closed before checking preferences.
        waitUntil("the dialog to close") { !dialog.isShowing }
    }

    private fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private inline fun <reified T : Fragment> waitFor(): T {
        // The reified type is checked against the fragment in the container, and its simple name
        // labels a timeout.
        waitUntil(T::class.java.simpleName) { shown() is T }
        return shown() as T
    }

    private fun arcText() = shown()!!.requireView().findViewById<ArcProgress>(R.id.content).bottomText

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
}
