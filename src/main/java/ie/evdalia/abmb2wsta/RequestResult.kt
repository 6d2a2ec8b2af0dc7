/*
 * The outcome of one request, keeping the input together with either the value or the Throwable.
 */
package ie.evdalia.abmb2wsta

sealed class RequestResult<U, V> {
    class OK<U, V> constructor(val param: U, val result: V) : RequestResult<U, V>()
    class Error<U, V> constructor(val param: U, val error: Throwable) : RequestResult<U, V>()
}
