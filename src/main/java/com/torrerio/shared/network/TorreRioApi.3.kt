package com.torrerio.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class TorreRioApi(private val baseUrl: String, private val client: HttpClient) {

	suspend fun myNumbers(): MyNumbersResponse = client.get("$baseUrl/api/mobile/my-numbers") { bearer() }.body()

	// When an area code is given, it is sent in the `x-area` header. Null = unfiltered.
	suspend fun catalog(areaCode: String? = null): CatalogResponse =
		client.get("$baseUrl/api/mobile/catalog") {
			bearer()
			if (areaCode != null) header("x-area", areaCode)
		}.body()

	/**
	 * The number is sent exactly as given; nothing here checks its format.
	 */
	suspend fun reserve(e164: String): ReserveResponse = client.post("$baseUrl/api/mobile/numbers/reserve") {
		bearer(); setBody(ReserveRequest(e164))
	}.body()

	// "Any available number": no number is chosen by the client, the body is an empty JSON object.
	suspend fun reserveAny(): ReserveResponse = client.post("$baseUrl/api/mobile/numbers/reserve-any") {
		bearer(); setBody("{}")
	}.body()

	suspend fun activate(leaseId: String): ActivateResponse = client.post("$baseUrl/api/mobile/numbers/activate") {
		bearer(); setBody(ActivateRequest(leaseId))
	}.body()

	/**
	 * leaseId goes into the URL path, while the new number and idemKey travel in the request body.
	 */
	suspend fun changeNumber(leaseId: String, newPhoneNumber: String, idemKey: String): ChangeResponse =
		client.post("$baseUrl/api/mobile/numbers/$leaseId/change") { bearer(); setBody(ChangeRequest(newPhoneNumber, idemKey)) }.body()

	suspend fun usage(): UsageResponse = client.get("$baseUrl/api/mobile/usage") { bearer() }.body()

}
