/*
 * Declares the Retrofit endpoints, resolved against RestClient's base URL; each returns an RxJava
 * Observable, with Gson converting bodies.
 */
package ie.evdalia.abmb2wsta.remote

import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface RemoteInterface {
	/**
	 * Retrofit URL-encodes the qr argument into the {qr} path segment.
	 */
	@GET("StationAreaMembers/area/{qr}")
	fun getAreaInfo(@Path("qr") qr: String): Observable<AreaInfo>

	@POST("StationAreaMembers/scan")
	fun onMemberScan(@Body memberScan: MemberScan): Observable<MemberScanResult>

	@POST("StationAreaMembers/deviceInformation")
	fun sendDeviceInformation(@Body deviceInformation: DeviceInformation): Observable<Any>
}
