package ie.evdalia.abmb2wsta

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Locale

/**
 * Wraps one spoken message in an Observable that completes when speech finishes and errors if the
 * engine fails to start, has no UK English voice, or playback fails.
 */
object TTSStream {
	fun create(context: Context, message: String): Observable<Void> {
		return Observable.create(ObservableOnSubscribe { emitter ->
			// Assigned after construction; the init listener reads it once the engine is ready
			var tts: TextToSpeech? = null
			tts = TextToSpeech(
				context,
				TextToSpeech.OnInitListener { status ->
					if (status == TextToSpeech.SUCCESS) {
						val result = tts!!.setLanguage(Locale.UK)
						tts!!.setOnUtteranceProgressListener(object :
							UtteranceProgressListener() {
							override fun onStart(utteranceId: String?) {}
							override fun onDone(utteranceId: String?) {
								emitter.onComplete()
							}

							override fun onError(utteranceId: String?) {
								emitter.onError(Exception(utteranceId))
							}
						})
						if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
							Log.e("TTS", "The Language specified is not supported!")
							emitter.onError(Exception("The Language specified is not supported!"))
						} else {
							// QUEUE_FLUSH drops anything still queued on this engine. The empty
							// utterance ID is also what onError uses as its exception message.
							tts!!.speak(message, TextToSpeech.QUEUE_FLUSH, null, "")
						}
					} else {
						emitter.onError(Exception("TTS Error init"))
					}
				})
			emitter.setDisposable(object : Disposable {
				var wasDisposed = false
				override fun isDisposed(): Boolean {
					return wasDisposed
				}

				override fun dispose() {
					// stop() comes before shutdown() so any speech in progress halts before the
					// engine is released.
					tts!!.stop()
					tts!!.shutdown()
					wasDisposed = true
				}

			})
		})
	}
}
