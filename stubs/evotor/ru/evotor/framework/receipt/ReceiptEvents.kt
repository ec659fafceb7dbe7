// Stand-in for the Evotor terminal's receipt events and services (its host program, not served
// here): a receipt-deleted broadcast carries the receipt's uuid in "receiptUuid".
package ru.evotor.framework.receipt.event

class ReceiptDeletedEvent(val receiptUuid: String)
