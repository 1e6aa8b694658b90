// Stand-in for the betting exchange's JSON-RPC server, which can't be had here. It listens on
// this machine's loopback, answers listMarketBook with the market in the market file, read again
// on each call, and replaceOrders on the bets that the file lists when it starts.
package com.valtero.stubs

import com.sun.net.httpserver.HttpServer
import com.valtero.domain._
import com.valtero.domain.Formats._
import java.net.InetSocketAddress
import java.nio.file.{Files, Path, Paths}
import java.util.UUID
import play.api.libs.json._
import scala.collection.concurrent.TrieMap

class StandInExchange(port: Int, marketFile: Path) {

	def market = Json.parse(Files.readString(marketFile))

	// bet id -> instruction of each unmatched bet
	val bets = TrieMap((market \ "bets").as[List[PlaceInstructionReport]].map(bet => bet.betId.get -> bet.instruction.get): _*)
	@volatile var served = 0

	val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
	server.createContext("/", exchange => {
		val request = Json.parse(exchange.getRequestBody.readAllBytes)
		val result = (request \ "method").as[String] match {
			case "listMarketBook" =>
				val book = market
				served += 1
				Json.arr(book)
			case "replaceOrders" =>
				val runners = market.as[MarketBook].runners
				Json.obj("instructionReports" -> (request \ "params" \ "instructions").as[List[ReplaceInstruction]].map { replace =>
					bets.get(replace.betId).filter(bet => !matched(bet, runners.find(_.selectionId == bet.selectionId).get)) match {
						case Some(bet) =>
							val betId = UUID.randomUUID.toString
							val instruction = bet.copy(limitOrder = Some(LimitOrder(replace.newPrice)))
							bets -= replace.betId
							bets += betId -> instruction
							ReplaceInstructionReport(PlaceInstructionReport(Some(InstructionReportStatus.SUCCESS), Some(betId), Some(instruction)))
						case None => ReplaceInstructionReport(PlaceInstructionReport(Some(InstructionReportStatus.FAILURE), None, None))
					}
				})
		}
		val body = Json.toBytes(Json.obj("jsonrpc" -> "2.0", "result" -> result, "id" -> (request \ "id").get))
		exchange.sendResponseHeaders(200, body.length)
		exchange.getResponseBody.write(body)
		exchange.close()
	})
	server.start()

	// A lay bet is matched once the best lay price is at or below its price, a back bet once the
	// best back price is at or above it.
	def matched(bet: PlaceInstruction, runner: Runner): Boolean =
		if (bet.side == Side.LAY) runner.ex.get.availableToLay.head.price <= bet.limitOrder.get.price
		else runner.ex.get.availableToBack.head.price >= bet.limitOrder.get.price
}

object StandInExchange {
	// Arguments: port marketFile
	def main(args: Array[String]): Unit = new StandInExchange(args(0).toInt, Paths.get(args(1)))
}
