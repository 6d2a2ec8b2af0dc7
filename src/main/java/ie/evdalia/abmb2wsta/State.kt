/*
 * Display states: accepted entry or exit with speech text, an error message, or an area's current
 * and maximum counts.
 */
package ie.evdalia.abmb2wsta

sealed class State {
    class AccessOK constructor(val name: String, val ttsMessage: String) : State()
    class ExitOK constructor(val name: String, val ttsMessage: String) : State()
    class Error(val message: String) : State()
    class Count constructor(val areaName: String, val current: Int, val max: Int) : State()
}
