/*
 * Sends JSON-RPC 2.0 requests to the exchange and decodes the replies with the domain formats.
 * Both public calls go through `call`, which posts one request carrying the session token and
 * parses the body as JSON without looking at the HTTP status. A reply that parses but doesn't
 * decode comes back as None, while a transport error or unparsable body fails the Future.
 */
package com.valtero.service

import com.valtero.domain._
import com.valtero.domain.Formats._
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import play.api.libs.json._
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.FutureConverters._

/**
 * Client of the betting exchange's JSON-RPC API at url; each call is one JSON-RPC 2.0 POST.
 */
class ValteroServiceNG(url: String)(implicit executionContext: ExecutionContext) {

	/**
	 * One client is shared by every call made through this instance.
	 */
	val httpClient = HttpClient.newHttpClient()

	// The market's runners whose best back price, if any, lies within the bounds.
	def getPriceBoundRunners(sessionToken: String, marketId: String, lowerPrice: Double, upperPrice: Double): Future[Option[List[Runner]]] =
		// The books are flattened into one runner list. `forall` on an Option keeps runners with
		// no prices or an empty back list. For example, with bounds 1.0 to 10.0 a back price of
		// 3.1 is kept and 12.0 is dropped.
		call(sessionToken, "listMarketBook", Json.obj("marketIds" -> List(marketId), "priceProjection" -> Json.obj("priceData" -> List("EX_BEST_OFFERS")))).map { reply =>
			(reply \ "result").asOpt[List[MarketBook]].map(_.flatMap(_.runners).filter(_.ex.flatMap(_.availableToBack.headOption).forall(back => back.price >= lowerPrice && back.price <= upperPrice)))
		}

	def replaceOrders(sessionToken: String, marketId: String, instructions: Set[ReplaceInstruction]): Future[Option[ReplaceExecutionReportContainer]] =
		// The whole reply object is decoded, so it must carry a `result` field. Equal instructions
		// collapse in the Set before they are sent.
		call(sessionToken, "replaceOrders", Json.obj("marketId" -> marketId, "instructions" -> instructions)).map(_.asOpt[ReplaceExecutionReportContainer])

	def call(sessionToken: String, method: String, params: JsObject): Future[JsValue] = {
		val request = HttpRequest.newBuilder(URI.create(url)).header("X-Authentication", sessionToken).header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(Json.stringify(Json.obj("jsonrpc" -> "2.0", "method" -> method, "params" -> params, "id" -> 1)))).build()
		// The request id is always 1, and the reply's id is never checked.
		httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).asScala.map(response => Json.parse(response.body))
	}
}
