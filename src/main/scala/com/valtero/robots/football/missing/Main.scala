package com.valtero.robots.football.missing

import akka.actor.{ActorSystem, Props}
import com.valtero.domain._
import com.valtero.service.ValteroServiceNG

/**
 * Sets a ReplaceBet going on a bet already placed. Arguments: sessionToken marketId betId
 * selectionId side (BACK or LAY) price trend (drift or steam); VALTERO_URL is the exchange's address.
 */
object Main {

	def main(args: Array[String]): Unit = start(sys.env("VALTERO_URL"), args)

	def start(url: String, args: Array[String]): ActorSystem = {
		val Array(sessionToken, marketId, betId, selectionId, side, price, trend) = args
		val system = ActorSystem("robot")
		import system.dispatcher
		val placeInstructionReport = PlaceInstructionReport(Some(InstructionReportStatus.SUCCESS), Some(betId), Some(PlaceInstruction(selectionId.toLong, Side.withName(side), Some(LimitOrder(price.toDouble)))))
		system.actorOf(Props(new ReplaceBet(new ValteroServiceNG(url), sessionToken, marketId, placeInstructionReport, trend))) ! ""
		system
	}
}
