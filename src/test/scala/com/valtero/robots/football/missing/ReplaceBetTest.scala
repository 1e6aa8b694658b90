package com.valtero.robots.football.missing

import akka.actor.ActorSystem
import com.valtero.service.ValteroServiceNG
import com.valtero.stubs.StandInExchange
import java.nio.file.Files
import org.junit.Assert._
import org.junit.{After, Test}
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

/**
 * Each test starts ReplaceBet as Main does, against the stand-in exchange on a market file with
 * the bet's runner 11 and runner 22, priced outside the bounds.
 */
class ReplaceBetTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own file.
	 */
	val marketFile = Files.createTempFile("market", ".json")
	var standIn: StandInExchange = _
	var system: ActorSystem = _

	/**
	 * Runner 11 carries the given best back and lay prices and bet "1" on it. Runner 22 is fixed
	 * at 12.0 and 12.5.
	 */
	def market(side: String, price: Double, back: Double, lay: Double) = Files.writeString(marketFile, s"""{"marketId": "1.1", "runners": [
		{"selectionId": 11, "ex": {"availableToBack": [{"price": $back}], "availableToLay": [{"price": $lay}]}},
		{"selectionId": 22, "ex": {"availableToBack": [{"price": 12.0}], "availableToLay": [{"price": 12.5}]}}],
		"bets": [{"betId": "1", "instruction": {"selectionId": 11, "side": "$side", "limitOrder": {"price": $price}}}]}""")

	def url = "http://127.0.0.1:" + standIn.server.getAddress.getPort

	def start(side: String, price: Double, back: Double, lay: Double, trend: String): Unit = {
		market(side, price, back, lay)
		standIn = new StandInExchange(0, marketFile)
		system = Main.start(url, Array("token", "1.1", "1", "11", side, price.toString, trend))
	}

	/**
	 * A replace removes the old bet and adds the new one, so a successful replace still leaves one
	 * price here.
	 */
	def prices = standIn.bets.values.map(_.limitOrder.get.price).toList

	def await(seconds: Int)(condition: => Boolean): Unit = {
		val end = System.currentTimeMillis + seconds * 1000
		// Polls every 100 ms. The condition is evaluated once more for the assert, so a condition
		// that turns true only at the deadline still passes.
		while (!condition && System.currentTimeMillis < end) Thread.sleep(100)
		assertTrue(condition)
	}

	@After def stop(): Unit = {
		if (system != null) system.terminate()
		// Every test assigns `standIn` before it can fail, so it isn't null here.
		standIn.server.stop(0)
	}

	@Test def layBetInDriftingMarketIsReplacedTwoTicksHigherThenCheckedAgain(): Unit = {
		// The best lay of 3.15 is above the bet's 2.98, so the bet is unmatched. The test expects
		// a replace at 3.05 and later one at 3.15.
		start("LAY", 2.98, 3.1, 3.15, "drift")
		await(3)(prices == List(3.05))
		await(8)(prices == List(3.15))
	}

	@Test def backBetInSteamingMarketIsReplacedTwoTicksLower(): Unit = {
		start("BACK", 3.05, 2.9, 2.94, "steam")
		await(3)(prices == List(2.98))
	}

	@Test def unmatchedBetIsCheckedAgainFiveSecondsLater(): Unit = {
		// With 3.0 as best lay the bet is unmatched, yet the test expects no replace within four
		// seconds of the first request. A replace at 3.05 must come only after the file shows
		// 3.15.
		start("LAY", 2.98, 2.9, 3.0, "drift")
		await(3)(standIn.served == 1)
		market("LAY", 2.98, 3.1, 3.15)
		Thread.sleep(4000)
		assertEquals(List(2.98), prices)
		await(4)(prices == List(3.05))
	}

	@Test def betOnRunnerWithNoPricesIsCheckedAgainFiveSecondsLater(): Unit = {
		market("LAY", 2.98, 3.1, 3.15)
		standIn = new StandInExchange(0, marketFile)
		// Deletes runner 11's only back price, leaving an empty availableToBack list.
		Files.writeString(marketFile, Files.readString(marketFile).replace("{\"price\": 3.1}", ""))
		system = Main.start(url, Array("token", "1.1", "1", "11", "LAY", "2.98", "drift"))
		await(3)(standIn.served == 1)
		market("LAY", 2.98, 3.1, 3.15)
		await(8)(prices == List(3.05))
	}

	@Test def matchedBetIsNotCheckedAgain(): Unit = {
		start("LAY", 2.98, 2.9, 2.96, "drift")
		await(3)(standIn.served == 1)
		market("LAY", 2.98, 3.1, 3.15)
		Thread.sleep(6000)
		assertEquals(1, standIn.served)
		assertEquals(List(2.98), prices)
	}

	@Test def priceBoundRunnersLeaveOutRunnersOutsideTheBounds(): Unit = {
		market("LAY", 2.98, 3.1, 3.15)
		standIn = new StandInExchange(0, marketFile)
		// Bounds 1.0 to 10.0 keep runner 11, backed at 3.1, and drop runner 22, backed at 12.0.
		assertEquals(Some(List(11L)), Await.result(new ValteroServiceNG(url).getPriceBoundRunners("token", "1.1", 1.0, 10.0), 5.seconds).map(_.map(_.selectionId)))
	}
}
