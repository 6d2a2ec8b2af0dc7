@file:JvmName("MainActivityKt")

package ie.evdalia.abmb2wsta

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Adds to the same composite and returns it, so `a + b` changes a.
 */
internal operator fun CompositeDisposable.plus(disposable: Disposable): CompositeDisposable = apply { add(disposable) }
