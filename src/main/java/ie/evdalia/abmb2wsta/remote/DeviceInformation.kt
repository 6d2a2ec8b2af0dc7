/*
 * Builds a snapshot of battery state and device model for the deviceInformation POST.
 * getDeviceInformation reads the sticky ACTION_BATTERY_CHANGED intent by registering a null
 * receiver, which returns the last broadcast without subscribing, then turns its status, plug,
 * level and health extras into labels and a percentage.
 */
package ie.evdalia.abmb2wsta.remote

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build

class DeviceInformation(val qrCode: String, val deviceName: String, val batteryLevel: Double, val batteryChargeStatus: String, val batteryHealth: String, val chargePlug: String) {
	companion object {
		fun getDeviceInformation(context: Context, qrCode: String): DeviceInformation {
			val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
			val batteryStatus: Intent? = context.registerReceiver(null, ifilter)
			val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
			// Any unmatched code, including the -1 fallback for a missing intent, yields an empty
			// label.
			val chargeStatus: String = when (status) {
				BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
				BatteryManager.BATTERY_STATUS_DISCHARGING -> "DisCharging"
				BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "NotCharging"
				BatteryManager.BATTERY_STATUS_FULL -> "Full"
				BatteryManager.BATTERY_STATUS_UNKNOWN -> "Unknown"
				else -> ""
			}
			val chargePlug: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
			val acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC
			val usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
			val wirelessCharge =
				chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS
			// Any other plug value, such as 0 when running on battery or the -1 fallback, yields
			// an empty string.
			val plug = if (acCharge)
				"AC"
			else if (usbCharge)
				"USB"
			else if (wirelessCharge)
				"Wireless"
			else
				""
			val batteryLevel: Float? = if (batteryStatus != null) {
				// Multiplying by 100 before the float division gives a percentage without integer
				// truncation: level 45 and scale 100 give 4500f / 100 = 45.0.
				val level = (batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100).toFloat()
				val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
				level / scale
			} else {
				null
			}

			// Stays empty when the code matches none of the branches, for example the -1 fallback.
			var batteryHealth = ""
			val batHealth = batteryStatus?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) ?: -1
			when (batHealth) {
				BatteryManager.BATTERY_HEALTH_COLD -> {
					batteryHealth = "BATTERY_HEALTH_COLD"
				}
				BatteryManager.BATTERY_HEALTH_DEAD -> {
					batteryHealth = "BATTERY_HEALTH_DEAD"
				}
				BatteryManager.BATTERY_HEALTH_GOOD -> {
					batteryHealth = "BATTERY_HEALTH_GOOD"
				}
				BatteryManager.BATTERY_HEALTH_OVERHEAT -> {
					batteryHealth = "BATTERY_HEALTH_OVERHEAT"
				}
				BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> {
					batteryHealth = "BATTERY_HEALTH_OVER_VOLTAGE"
				}
				BatteryManager.BATTERY_HEALTH_UNKNOWN -> {
					batteryHealth = "BATTERY_HEALTH_UNKNOWN"
				}
				BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> {
					batteryHealth = "BATTERY_HEALTH_UNSPECIFIED_FAILURE"
				}
			}
			val deviceName: String = Build.MODEL

			// Requires the battery intent to have been found; if it was not, batteryLevel is null
			// and the !! throws NullPointerException.
			return DeviceInformation(qrCode = qrCode, deviceName = deviceName, batteryLevel = batteryLevel!!.toDouble(), batteryChargeStatus = chargeStatus, batteryHealth = batteryHealth, chargePlug = plug)

		}
	}

}
