/*
 * Chooses where the app starts. If an area QR code is already saved, it goes straight to
 * MainActivity; otherwise it opens the ZXing scanner. A scanned code is checked with getAreaInfo.
 * On success the code is saved in AreaSettings and MainActivity starts as a fresh task. On error
 * the scanner reopens, and on cancel this activity closes.
 */
package ie.evdalia.abmb2wsta

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import ie.evdalia.abmb2wsta.remote.RestClient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPref: SharedPreferences = getSharedPreferences("AreaSettings", Context.MODE_PRIVATE)
        // Only the presence of the key is checked; the stored code is not checked again here.
        if (sharedPref.contains("areaQRCode")) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            startScanner()
        }
    }

    private fun startScanner() {
        val integrator = IntentIntegrator(this).apply {
            setDesiredBarcodeFormats("QR_CODE")
            setPrompt("Please Scan AREA QR Code. Application will exit if QR Code is not scanned in 30 seconds.")
            // The timeout is in milliseconds (30 s), matching the prompt text.
            setTimeout(30_000)
            setBeepEnabled(true)
            setBarcodeImageEnabled(true)
        }
        integrator.initiateScan()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are passed to super.
        if (result != null) {
            if (result.contents == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show()
                finish()
            } else {
                //Might be not legal client qr code. So need to check if area exists with such id. If not - restart scan
                val qr = result.contents
                Observable.just(qr)
                    .flatMapWithError {
                        // The network call runs on the IO scheduler. Any error becomes
                        // RequestResult.Error rather than onError, so the subscribe lambda needs
                        // no error handler.
                        RestClient(this).restInterface.getAreaInfo(it)
                            .subscribeOn(Schedulers.io())
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        when (it) {
                            is RequestResult.OK -> {
                                getSharedPreferences("AreaSettings", Context.MODE_PRIVATE).edit()
                                    .putString("areaQRCode", qr).apply()
                                val intent = Intent(this, MainActivity::class.java)
                                // CLEAR_TASK together with NEW_TASK drops the current task, so
                                // pressing back does not return to the scanner.
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                                finish()
                            }
                            is RequestResult.Error -> startScanner()
                        }
                    }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
