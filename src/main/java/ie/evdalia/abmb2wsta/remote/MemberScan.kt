/*
 * Request body that onMemberScan posts, pairing member and area codes.
 */
package ie.evdalia.abmb2wsta.remote

class MemberScan(val memberQRCode: String, val areaQRCode: String) {
}
