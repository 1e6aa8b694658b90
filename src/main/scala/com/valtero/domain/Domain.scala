package com.valtero.domain

import play.api.libs.json._

/**
 * `Json.formatEnum` reads and writes these values by name, so only the strings BACK and LAY are
 * accepted, and `Side.withName` in `Main` throws on anything else.
 */
object Side extends Enumeration {
	val BACK, LAY = Value
}

object InstructionReportStatus extends Enumeration {
	val SUCCESS, FAILURE = Value
}

case class LimitOrder(price: Double)
case class PlaceInstruction(selectionId: Long, side: Side.Value, limitOrder: Option[LimitOrder])
/**
 * Every field is optional so that a FAILURE report carrying neither a bet id nor an instruction
 * still decodes.
 */
case class PlaceInstructionReport(status: Option[InstructionReportStatus.Value], betId: Option[String], instruction: Option[PlaceInstruction])
case class ReplaceInstruction(betId: String, newPrice: Double)
case class PriceSize(price: Double)
/**
 * The code reads the head of each list as the runner's best price; an empty list means no price on
 * that side.
 */
case class ExchangePrices(availableToBack: List[PriceSize], availableToLay: List[PriceSize])
case class Runner(selectionId: Long, ex: Option[ExchangePrices])
case class MarketBook(marketId: String, runners: List[Runner])
case class ReplaceInstructionReport(placeInstructionReport: PlaceInstructionReport)
case class ReplaceExecutionReport(instructionReports: List[ReplaceInstructionReport])
// The JSON-RPC reply to replaceOrders
case class ReplaceExecutionReportContainer(result: ReplaceExecutionReport)

// The exchange's JSON-RPC wire format: field names are the member names.
object Formats {
	implicit val sideFormat: Format[Side.Value] = Json.formatEnum(Side)
	implicit val instructionReportStatusFormat: Format[InstructionReportStatus.Value] = Json.formatEnum(InstructionReportStatus)
	implicit val limitOrderFormat: OFormat[LimitOrder] = Json.format
	implicit val placeInstructionFormat: OFormat[PlaceInstruction] = Json.format
	implicit val placeInstructionReportFormat: OFormat[PlaceInstructionReport] = Json.format
	implicit val replaceInstructionFormat: OFormat[ReplaceInstruction] = Json.format
	implicit val priceSizeFormat: OFormat[PriceSize] = Json.format
	implicit val exchangePricesFormat: OFormat[ExchangePrices] = Json.format
	implicit val runnerFormat: OFormat[Runner] = Json.format
	implicit val marketBookFormat: OFormat[MarketBook] = Json.format
	implicit val replaceInstructionReportFormat: OFormat[ReplaceInstructionReport] = Json.format
	implicit val replaceExecutionReportFormat: OFormat[ReplaceExecutionReport] = Json.format
	implicit val replaceExecutionReportContainerFormat: OFormat[ReplaceExecutionReportContainer] = Json.format
}
