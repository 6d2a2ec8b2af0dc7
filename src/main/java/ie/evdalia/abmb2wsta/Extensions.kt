/*
 * Observable helpers. flatMapWithError wraps each item's inner result or error in a RequestResult
 * paired with that item, so an inner failure does not end the outer stream.
 */
package ie.evdalia.abmb2wsta

import io.reactivex.rxjava3.core.Observable

fun <U, V> Observable<U>.flatMapWithError(
    action: (U) -> Observable<V>
): Observable<RequestResult<U, V>> {

    return flatMap {
        val param = it
        action(it).map<RequestResult<U, V>> {
            RequestResult.OK(param, it)
        }.onErrorReturn {
            RequestResult.Error<U, V>(param, it)
        }
    }
}

fun <T> Observable<T>.startWith(t: T): Observable<T> =
    startWith(Observable.just(t))
