package ie.evdalia.abmb2wsta

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Looper
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.StationBackend

/**
 * Runs the app under Robolectric against the backend replacement. RxJava's timers run on a
 * virtual clock that [waitUntil] moves on, so 4 s and 5 s waits take no real time, and its io work
 * runs at once on the calling thread, so the speech engine exists whole before the test starts it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StationTest {
    val backend = StationBackend()
    val clock = TestScheduler()
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = context.getSharedPreferences("AreaSettings", Context.MODE_PRIVATE)

    @Before
    fun setUpDevice() {
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        prefs.edit().putString("serverUrl", backend.url).commit()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK)
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        )
    }

    @After
    fun tearDownDevice() {
        backend.stop()
        RxJavaPlugins.reset()
    }

    /** Starts the app as Android does, with [area] stored, and follows it to MainActivity. */
    fun startStation(area: String): ActivityController<MainActivity> {
        prefs.edit().putString("areaQRCode", area).commit()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(launch).nextStartedActivity).setup()
    }

    /** Runs the main looper, and the virtual clock 100 ms a step, until [done] holds. */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        }
        fail("timed out waiting for $what")
    }
}
