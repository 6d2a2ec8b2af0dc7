/*
 * Area record that getAreaInfo emits, filled from response JSON by Gson.
 */
package ie.evdalia.abmb2wsta.remote

class AreaInfo(val currentIn: Int, val maxLimit: Int, val name: String, val id: String) {
}
