/*
 * Drives LaunchActivity under Robolectric through its routes: a stored area goes straight to
 * MainActivity, no stored area opens the QR scanner for a result, and that result is stored and
 * followed by MainActivity, answered with a new scan, or, on cancel, ends the activity. Each test
 * builds a fresh activity and reads what it started from its shadow. Tests that depend on the
 * backend's answer use waitUntil.
 */
package ie.evdalia.abmb2wsta

import android.app.Activity
import android.content.Intent
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LaunchActivityTest : StationTest() {

    @Test
    fun storedAreaGoesStraightToMainActivity() {
        // commit writes synchronously, so the area is stored before setup runs onCreate and reads
        // it.
        prefs.edit().putString("areaQRCode", "AREA-1").commit()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAreaTheQrScannerOpens() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intents.Scan.ACTION, scan.action)
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS))
        // The default of 0 makes a missing timeout extra fail the check instead of passing it.
        assertEquals(30_000L, scan.getLongExtra(Intents.Scan.TIMEOUT, 0))
        assertTrue(scan.getBooleanExtra(Intents.Scan.BEEP_ENABLED, false))
        assertTrue(scan.getStringExtra(Intents.Scan.PROMPT_MESSAGE)!!.startsWith("Please Scan AREA QR Code."))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun scannedKnownAreaIsStoredAndMainActivityStarts() {
        backend.addArea("AREA-1", "Canteen", 3)
        val activity = scanArea("AREA-1")

        // The area check is answered by the backend over HTTP, so waitUntil idles the main looper
        // and steps the clock until the activity finishes.
        waitUntil("LaunchActivity to finish") { activity.isFinishing }
        assertEquals("AREA-1", prefs.getString("areaQRCode", null))
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
    }

    @Test
    fun unknownAreaOpensTheScannerAgain() {
        // The backend answers 418 for a QR code it holds no area for. For that case the test
        // expects a fresh scan and nothing stored.
        val activity = scanArea("NO-SUCH-AREA")

        waitUntil("the scanner to open again") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(Intents.Scan.ACTION, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertFalse(prefs.contains("areaQRCode"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun cancelledScanSaysCancelledAndCloses() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val scan = shadowOf(activity).nextStartedActivityForResult.intent

        // A cancelled scan comes back with no data Intent.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null)

        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    /** Starts LaunchActivity with no area stored and hands it the scanner's result for [qr]. */
    private fun scanArea(qr: String): LaunchActivity {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        // Drops the scanner start left over from setup, so later peeks and nextStartedActivity see
        // only what the scan result leads to.
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
        return activity
    }
}
