/*
 * Runs a landscape kiosk screen that reads member QR codes with the camera, posts each read
 * together with the saved area code to a REST service, and shows the result as a fragment. Camera
 * reads become an RxJava stream that is throttled and shared, so one subscription both drives the
 * member-scan requests and acts as the stop signal for count polling. After a scan, its result is
 * shown and held through its speech or a fixed delay, then replaced by area counts polled every
 * five seconds until the next read. Before the first read, an initial poll stream fills the
 * screen. onResume builds the pipeline from the area code saved in preferences, and onPause pauses
 * the camera and drops every subscription, so the two must stay paired.
 */
package ie.evdalia.abmb2wsta

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

import ie.evdalia.abmb2wsta.remote.DeviceInformation
import ie.evdalia.abmb2wsta.remote.MemberScan
import ie.evdalia.abmb2wsta.remote.RestClient

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import retrofit2.HttpException

class MainActivity : AppCompatActivity() {

    private lateinit var beepManager: BeepManager

    /**
     * Holds every subscription of one resumed period. It is a var because += goes through the plus
     * operator below, which assigns the same instance back.
     */
    var disposables = CompositeDisposable()

    /**
     * This is a getter, so each access builds a new Observable. Subscribing installs the
     * continuous-decode callback and resumes the camera, and each decoded text is pushed as one
     * item.
     */
    private val readsObservable: Observable<String>
        get() = Observable.create { emitter ->
            val callback = object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult) {
                    try {
                        // Any exception thrown while emitting is swallowed here, so it never
                        // reaches the scanner view's callback.
                        emitter.onNext(result.text)
                    } catch (ignored: Exception) {
                    }
                }

                override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}
            }
            findViewById<DecoratedBarcodeView>(R.id.barcode_scanner)
                .decodeContinuous(callback)
            findViewById<DecoratedBarcodeView>(R.id.barcode_scanner)
                .resume()

            // Disposal only sets this flag. The emitter then reports itself disposed and drops
            // later reads, while pausing the camera is left to onPause.
            emitter.setDisposable(object : Disposable {
                var wasDisposed = false
                override fun isDisposed(): Boolean {
                    return wasDisposed
                }

                override fun dispose() {
                    wasDisposed = true
                }
            })
        }

    /**
     * Takes a factory so the fragment is only built when the transaction is assembled. commit
     * schedules the swap rather than running it at once.
     */
    private fun replaceFragment(fragment: () -> Fragment) {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, fragment())
            .commit()
    }

    /**
     * Emits one Count or Error state per five-second tick, each after sending device information
     * and then fetching area info. The first value arrives only after five seconds, and the stream
     * ends when stop emits.
     */
    private fun areaInfoStream(areaQRCode: String, stop: Observable<Any>): Observable<State> {
        return Observable.interval(5L, TimeUnit.SECONDS)
            .flatMapWithError { RestClient(this).restInterface.sendDeviceInformation(DeviceInformation.getDeviceInformation(this, areaQRCode)).subscribeOn(Schedulers.io()) }
            .flatMapWithError { RestClient(this).restInterface.getAreaInfo(areaQRCode).subscribeOn(Schedulers.io()) }
            .map { result ->
                when (result) {
                    is RequestResult.OK -> State.Count(result.result.name, result.result.currentIn, result.result.maxLimit)
                    is RequestResult.Error -> exceptionToErrorState(result.error)
                }
            }
            .takeUntil(stop)
    }

    /**
     * Same polling as areaInfoStream. In startProcess its stop is the shared reads stream, so it
     * only covers the time before the first scan.
     */
    private fun initialCountStream(areaQRCode: String, stop: Observable<Any>): Observable<State> {
        // just(1L) makes the first count poll run at once, instead of after the first 5-second
        // tick as in areaInfoStream. The stream ends on the first read.
        return Observable.just(1L)
            .concatWith(Observable.interval(5L, TimeUnit.SECONDS))
            .flatMapWithError { RestClient(this).restInterface.sendDeviceInformation(DeviceInformation.getDeviceInformation(this, areaQRCode)).subscribeOn(Schedulers.io()) }
            .flatMapWithError { RestClient(this).restInterface.getAreaInfo(areaQRCode).subscribeOn(Schedulers.io()) }
            .map { result ->
                when (result) {
                    is RequestResult.OK -> State.Count(result.result.name, result.result.currentIn, result.result.maxLimit)
                    is RequestResult.Error -> exceptionToErrorState(result.error)
                }
            }
            .takeUntil(stop)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Asks for camera access at start. Request code 22 is only handed back with the permission
        // result.
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.CAMERA),
            22)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.activity_main)

        val formats: Collection<BarcodeFormat> = listOf(BarcodeFormat.QR_CODE)

        findViewById<ConstraintLayout>(R.id.main_content).keepScreenOn = true

        window.apply {
            attributes = attributes.apply {
                // 1f sets full window brightness, overriding the system level while this window is
                // shown.
                screenBrightness = 1f
            }
        }

        // Restricts decoding to QR codes only.
        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView.decoderFactory = DefaultDecoderFactory(formats)
        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).statusView.text = ""
        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).initializeFromIntent(intent)
        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).cameraSettings.requestedCameraId = 1 //front facing camera

        val areaQRCodePrefs = getSharedPreferences("AreaSettings", Context.MODE_PRIVATE)

        // A long press asks to reassign the area. Confirming removes the saved code, opens
        // LaunchActivity and closes this screen.
        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).setOnLongClickListener {
            AlertDialog.Builder(this@MainActivity)
                    .setMessage("Please confirm you want to assign a new Area scanning a new QR Area Code")
                    .setPositiveButton("Yes, Scan AREA QR Now") { _, which -> if (which == DialogInterface.BUTTON_POSITIVE) {
                        areaQRCodePrefs.edit().remove("areaQRCode").apply()
                        startActivity(Intent(this@MainActivity, LaunchActivity::class.java))
                        finish()
                    } }
                    .setNegativeButton("No") { _, _ -> }
                    .show()
            // Returning true consumes the long press, so no ordinary click follows.
            true
        }

        beepManager = BeepManager(this)

        // Pins the task, so this screen stays in front while lock task mode holds.
        startLockTask()
    }

    override fun onResume() {
        super.onResume()
        // The area code must already be saved, since the !! throws if the key is absent.
        val areaQRCode = getSharedPreferences("AreaSettings", Context.MODE_PRIVATE)
                .getString("areaQRCode", null)!!
        startProcess(areaQRCode)
    }

    override fun onPause() {
        super.onPause()
        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).pauseAndWait()
        // clear disposes the subscriptions but keeps the composite usable, so the next onResume
        // can add to it.
        disposables.clear()
    }

    private fun startProcess(areaQRCode: String) {
        // throttleFirst keeps the first read and drops others for four seconds; for example, a
        // code held in view for three seconds gives one scan. share makes every use of reads reuse
        // one camera subscription.
        val reads = readsObservable
                .throttleFirst(4L, TimeUnit.SECONDS)
                .share()

        // Each read beeps, posts the scan, maps the reply to a state, then shows it, its hold and
        // count polling. flatMap keeps earlier inner streams alive, but their polling stops as
        // soon as the next read arrives.
        disposables += reads
                .doOnEach {
                    beepManager.playBeepSoundAndVibrate()
                }
                .flatMapWithError { memberQRCode -> RestClient(this).restInterface.onMemberScan(MemberScan(memberQRCode, areaQRCode)).subscribeOn(Schedulers.io()) }
                .map { result ->
                    when (result) {
                        is RequestResult.OK -> {
                            // txIn picks the screen: true gives the entry welcome, false the exit
                            // goodbye.
                            if (result.result.txIn)
                                State.AccessOK(result.result.memberName, result.result.ttsMessage)
                            else
                                State.ExitOK(result.result.memberName, result.result.ttsMessage)
                        }
                        is RequestResult.Error -> exceptionToErrorState(result.error)
                    }
                }
                .flatMap { state ->
                    Observable.just(state)
                        .concatWith(getTTSStream(state))
                        .concatWith(areaInfoStream(areaQRCode, reads.map { }))
                }
                .mergeWith(initialCountStream(areaQRCode, reads.map {  }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { state ->
                        when (state) {
                            is State.Count -> {
                                // Every state swaps the whole fragment, so a repeated state simply
                                // rebuilds the same screen.
                                replaceFragment {
                                    CountFragment.newInstance(state.current, state.max, state.areaName)
                                }
                            }
                            is State.AccessOK -> {
                                replaceFragment {
                                    EnterOKFragment.newInstance("Welcome " + state.name)
                                }
                            }
                            is State.ExitOK -> {
                                replaceFragment {
                                    ExitFragment.newInstance("Good Bye " + state.name)
                                }
                            }
                            is State.Error -> {
                                replaceFragment {
                                    DeniedFragment.newInstance(state.message)
                                }
                            }
                        }
                    }
                )
    }

    /**
     * Emits the state once more after a hold. For entry and exit, this happens once both a
     * one-second delay and the speech finish; speech ending at 3 s, for example, emits at 3 s.
     * Other states are emitted after four seconds.
     */
    private fun getTTSStream(state: State): Observable<State> {
        return when (state) {
            is State.AccessOK -> {
                // last(state) waits for both merged sources to complete and keeps the final item.
                // onErrorReturn turns a speech failure into that same state, so this branch yields
                // one item.
                Observable.just<State>(state)
                    .delay(1L, TimeUnit.SECONDS)
                    .mergeWith(
                        TTSStream.create(this@MainActivity, state.ttsMessage)
                        .map { state }
                    ).onErrorReturn { state }.last(state).toObservable()
            }
            is State.ExitOK -> {
                Observable.just<State>(state)
                        .delay(1L, TimeUnit.SECONDS)
                        .mergeWith(
                                TTSStream.create(this@MainActivity, state.ttsMessage)
                                    .map { state }
                        ).onErrorReturn { state }.last(state).toObservable()
            }
            else -> Observable.just(state)
                    .delay(4L, TimeUnit.SECONDS)
        }
    }

    /**
     * Maps 416, 417 and 418 to fixed messages, any other HTTP failure to its own text, and every
     * non-HTTP error to the lost-connection message.
     */
    private fun exceptionToErrorState(err: Throwable): State.Error {
        return when {
            err is HttpException && err.code() == 416 -> {
                State.Error("Max Limit Reached!")
            }
            err is HttpException && err.code() == 417 -> {
                State.Error("Employee Not Found")
            }
            err is HttpException && err.code() == 418 -> {
                State.Error("Area Not Found")
            }
            err is HttpException -> {
                State.Error(err.toString())
            }
            else -> {
                State.Error("Terminal Connection Lost")
            }
        }
    }
}

// Adds the disposable to the composite and returns the same composite
operator fun CompositeDisposable.plus(disposable: Disposable): CompositeDisposable {
    // Kotlin turns disposables += d into disposables = disposables.plus(d), so returning this
    // keeps the same composite in place.
    add(disposable)
    return this
}
