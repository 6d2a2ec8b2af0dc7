// Stand-in for the station's backend (RestClient's https://service.example/api/), which can't be
// had here: a small working server for the three calls of remote/RemoteInterface.kt, on 127.0.0.1,
// for the tests. It holds the areas and members it is given and who is inside each area, and
// computes every answer from that state. The app reaches it through the "serverUrl" setting.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ie.evdalia.abmb2wsta.remote.AreaInfo
import ie.evdalia.abmb2wsta.remote.DeviceInformation
import ie.evdalia.abmb2wsta.remote.MemberScan
import ie.evdalia.abmb2wsta.remote.MemberScanResult
import java.net.InetAddress
import java.net.InetSocketAddress

class StationBackend(port: Int = 0) {
    private class Area(val name: String, val maxLimit: Int, val inside: MutableSet<String> = mutableSetOf())

    private val areas = mutableMapOf<String, Area>()
    private val members = mutableMapOf<String, String>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The last device report received for each area QR code. */
    val deviceInformation = mutableMapOf<String, DeviceInformation>()

    /** The base URL for the app's "serverUrl" setting. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        server.createContext("/api/StationAreaMembers/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** Adds or replaces an area, with the QR codes of the members already inside. */
    @Synchronized
    fun addArea(qrCode: String, name: String, maxLimit: Int, vararg inside: String) {
        areas[qrCode] = Area(name, maxLimit, inside.toMutableSet())
    }

    @Synchronized
    fun addMember(qrCode: String, name: String) {
        members[qrCode] = name
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val call = exchange.requestURI.path.removePrefix("/api/StationAreaMembers/")
        val body = exchange.requestBody.reader().readText()
        val (status, result) = synchronized(this) {
            when {
                exchange.requestMethod == "GET" && call.startsWith("area/") -> areaInfo(call.removePrefix("area/"))
                exchange.requestMethod != "POST" -> 405 to null
                call == "scan" -> scan(gson.fromJson(body, MemberScan::class.java))
                call == "deviceInformation" -> gson.fromJson(body, DeviceInformation::class.java).let {
                    deviceInformation[it.qrCode] = it
                    200 to it
                }
                else -> 404 to null
            }
        }
        val bytes = result?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun areaInfo(qrCode: String): Pair<Int, Any?> {
        val area = areas[qrCode] ?: return 418 to null
        return 200 to AreaInfo(area.inside.size, area.maxLimit, area.name, qrCode)
    }

    /** A member inside leaves; one outside enters unless the area is full (416). */
    private fun scan(scan: MemberScan): Pair<Int, Any?> {
        val area = areas[scan.areaQRCode] ?: return 418 to null
        val name = members[scan.memberQRCode] ?: return 417 to null
        val txIn = !area.inside.remove(scan.memberQRCode)
        if (txIn) {
            if (area.inside.size >= area.maxLimit) return 416 to null
            area.inside += scan.memberQRCode
        }
        val message = if (txIn) "Welcome $name, you are in ${area.name}" else "Goodbye $name, you have left ${area.name}"
        return 200 to MemberScanResult(name, txIn, message)
    }
}
