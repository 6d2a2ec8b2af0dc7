/*
 * Reply that onMemberScan emits, built from response JSON by Gson.
 */
package ie.evdalia.abmb2wsta.remote

class MemberScanResult(val memberName: String, val txIn: Boolean, val ttsMessage: String) {
}
