/*
 * Watches one placed limit bet and moves its price when the market runs away from it. Each message
 * fetches the market's runners, finds the bet's runner and compares the best opposing price with
 * the bet's limit. If it has moved beyond the limit and the trend agrees, the bet is replaced two
 * ticks further out and a new ReplaceBet takes over the replaced bet. If the bet is merely
 * unmatched, or a call fails, the same actor checks again 5 seconds later.
 */
package com.valtero.robots.football.missing

import akka.actor.{Props, Actor}
import com.valtero.domain._
import com.valtero.service.ValteroServiceNG
import scala.concurrent.duration.Duration
import org.joda.time.DateTime
import scala.util.Success
import scala.concurrent.ExecutionContext

/**
 * Each instance checks one bet once per message and then schedules a further check of it to
 * itself 5 seconds later, or hands the new bet of a replace to a new ReplaceBet.
 */
class ReplaceBet(valteroServiceNG: ValteroServiceNG, sessionToken: String, marketId: String, placeInstructionReport: PlaceInstructionReport, trend: String)(implicit executionContext: ExecutionContext) extends Actor {

	// futures and child actors run on this actor's dispatcher
	import context.dispatcher

	/**
	 * Every message, whatever its content, triggers one check, so the empty string scheduled below
	 * is only a wake-up signal.
	 */
	def receive = {
		case _ =>
			// A None result matches no case and schedules nothing, so checking stops. Exceptions
			// thrown inside this map, such as a .get on a missing field or head on an empty price
			// list, fail the future and reach the retry below.
			valteroServiceNG.getPriceBoundRunners(sessionToken, marketId, 1.0, 10.0).map {
				case Some(runners) =>
					runners.foreach { runner =>
						// If no returned runner has the bet's selectionId, no further check is
						// scheduled.
						if (runner.selectionId == placeInstructionReport.instruction.get.selectionId) {
							if (placeInstructionReport.instruction.get.side == Side.LAY) {
								// A lay bet is replaced only when the best back price is above its
								// limit and the trend is "drift".
								if (runner.ex.get.availableToBack.head.price > placeInstructionReport.instruction.get.limitOrder.get.price && trend == "drift") {
									// The limit is moved up two ticks; for example, 2.98 becomes
									// 3.00 and then 3.05.
									val replaceInstructions: Set[ReplaceInstruction] = Set(new ReplaceInstruction(placeInstructionReport.betId.get, incrementPrice(incrementPrice(placeInstructionReport.instruction.get.limitOrder.get.price))))
									valteroServiceNG.replaceOrders(sessionToken, marketId, replaceInstructions).onComplete {
										case Success(Some(container)) => {
											container.result.instructionReports.foreach { instructionReport =>
												instructionReport.placeInstructionReport.status match {
													case Some(status) if status == InstructionReportStatus.SUCCESS => {
														// The replacement actor is created at system level
														// with a time-stamped name and first runs 5 seconds
														// later, after its wake-up message. This actor
														// schedules nothing more for itself on this path.
														context.system.scheduler.scheduleOnce(Duration(5, java.util.concurrent.TimeUnit.SECONDS), context.system.actorOf(Props(new ReplaceBet(valteroServiceNG, sessionToken, marketId, instructionReport.placeInstructionReport, trend)), name = DateTime.now.toString + placeInstructionReport.instruction.get.selectionId + placeInstructionReport.instruction.get.side), "")
														println(marketId + " - " + placeInstructionReport.instruction.get.selectionId + " - " + placeInstructionReport.instruction.get.side + " - bet replaced")
													}
													// Any status other than SUCCESS, including a missing
													// one, is logged as matched and ends checking for
													// that report.
													case _ => println(marketId + " - " + placeInstructionReport.instruction.get.selectionId + " - " + placeInstructionReport.instruction.get.side + " - bet already matched")
												}
											}
										}
										// A failed call or a None result leaves the bet unchanged,
										// and this actor retries it after 5 seconds.
										case _ => {
											println("error no result returned")
											context.system.scheduler.scheduleOnce(Duration(5, java.util.concurrent.TimeUnit.SECONDS), self, "")
										}
									}
								} else if (runner.ex.get.availableToLay.head.price > placeInstructionReport.instruction.get.limitOrder.get.price) {
									// The lay price is still above the limit, so the bet is
									// treated as unmatched and checked again.
									context.system.scheduler.scheduleOnce(Duration(5, java.util.concurrent.TimeUnit.SECONDS), self, "")
									println(marketId + " - " + runner.selectionId + " - " + placeInstructionReport.instruction.get.side + " - bet not matched")
								} else {
									// No message is scheduled, so this actor stays idle from here
									// on.
									println(marketId + " - " + runner.selectionId + " - " + placeInstructionReport.instruction.get.side + " - bet already matched")
								}
							} else {
								// This mirrors the lay branch for back bets: replacement needs a
								// best lay price below the limit and a "steam" trend.
								if (runner.ex.get.availableToLay.head.price < placeInstructionReport.instruction.get.limitOrder.get.price && trend == "steam") {
									// The limit is moved down two ticks; for example, 3.05 becomes
									// 3.00 and then 2.98.
									val replaceInstructions: Set[ReplaceInstruction] = Set(new ReplaceInstruction(placeInstructionReport.betId.get, decrementPrice(decrementPrice(placeInstructionReport.instruction.get.limitOrder.get.price))))
									valteroServiceNG.replaceOrders(sessionToken, marketId, replaceInstructions).onComplete {
										case Success(Some(container)) => {
											container.result.instructionReports.foreach { instructionReport =>
												instructionReport.placeInstructionReport.status match {
													case Some(status) if status == InstructionReportStatus.SUCCESS => {
														context.system.scheduler.scheduleOnce(Duration(5, java.util.concurrent.TimeUnit.SECONDS), context.system.actorOf(Props(new ReplaceBet(valteroServiceNG, sessionToken, marketId, instructionReport.placeInstructionReport, trend)), name = DateTime.now.toString + placeInstructionReport.instruction.get.selectionId + placeInstructionReport.instruction.get.side), "")
														println(marketId + " - " + placeInstructionReport.instruction.get.selectionId + " - " + placeInstructionReport.instruction.get.side + " - bet replaced")
													}
													case _ => println(marketId + " - " + placeInstructionReport.instruction.get.selectionId + " - " + placeInstructionReport.instruction.get.side + " - bet already matched")
												}
											}
										}
										case _ => {
											println("error no result returned")
											context.system.scheduler.scheduleOnce(Duration(5, java.util.concurrent.TimeUnit.SECONDS), self, "")
										}
									}
								} else if (runner.ex.get.availableToBack.head.price < placeInstructionReport.instruction.get.limitOrder.get.price) {
									context.system.scheduler.scheduleOnce(Duration(5, java.util.concurrent.TimeUnit.SECONDS), self, "")
									println(marketId + " - " + runner.selectionId + " - " + placeInstructionReport.instruction.get.side + " - bet not matched")
								} else {
									println(marketId + " - " + runner.selectionId + " - " + placeInstructionReport.instruction.get.side + " - bet already matched")
								}
							}
						}

					}
			}.failed.foreach { error =>
				// A failed lookup, or a runner with no prices, is checked again 5 seconds later.
				println(marketId + " - " + placeInstructionReport.instruction.get.selectionId + " - " + placeInstructionReport.instruction.get.side + " - error " + error)
				context.system.scheduler.scheduleOnce(Duration(5, java.util.concurrent.TimeUnit.SECONDS), self, "")
			}
		}

		// Steps one tick down a banded price ladder. Bands are tested with <=, so a price on a
		// boundary uses the smaller step below it. For example, 3.00 drops by 0.02 to 2.98, which
		// undoes incrementPrice's 2.98 to 3.00.
		def decrementPrice(price: Double): Double = {
			var newPrice: Double = 0.0
			if (price <= 2) {
				newPrice = price - 0.01
			} else if (price <= 3) {
				newPrice = price - 0.02
			} else if (price <= 4) {
				newPrice = price - 0.05
			} else if (price <= 6) {
				newPrice = price - 0.1
			} else if (price <= 10) {
				newPrice = price - 0.2
			} else if (price <= 20) {
				newPrice = price - 0.5
			} else if (price <= 30) {
				newPrice = price - 1
			} else if (price <= 50) {
				newPrice = price - 2
			} else if (price <= 100) {
				newPrice = price - 5
			} else {
				newPrice = price - 10
			}
			// Rounding to two places, half up, removes binary floating error left by the
			// subtraction.
			BigDecimal(newPrice).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble
		}

		// Steps one tick up the same ladder. Bands are tested with >=, so a boundary price uses
		// the larger step above it. For example, 3.00 rises by 0.05 to 3.05, the reverse of
		// decrementPrice's step from 3.05 to 3.00.
		def incrementPrice(price: Double): Double = {
			var newPrice: Double = 0.0
			if (price >= 100) {
				newPrice = price + 10
			} else if (price >= 50) {
				newPrice = price + 5
			} else if (price >= 30) {
				newPrice = price + 2
			} else if (price >= 20) {
				newPrice = price + 1
			} else if (price >= 10) {
				newPrice = price + 0.5
			} else if (price >= 6) {
				newPrice = price + 0.2
			} else if (price >= 4) {
				newPrice = price + 0.1
			} else if (price >= 3) {
				newPrice = price + 0.05
			} else if (price >= 2) {
				newPrice = price + 0.02
			} else {
				newPrice = price + 0.01
			}
			BigDecimal(newPrice).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble
		}
}
