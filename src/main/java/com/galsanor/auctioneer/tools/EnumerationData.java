/*
 * Plain holder for one payment record that keeps every value, including dates, sums and fees, as
 * text with no parsing or checks; each field has a getter and setter that only read or replace it.
 */
package com.galsanor.auctioneer.tools;

public class EnumerationData {
	
	/**
	 * The fields are package-private, so code in this package can read and write them directly
	 * without the accessors.
	 */
	String GarPayId;
	String PaymentNumber;
	String PaymentDate;
	/**
	 * Sums are kept as strings, so any arithmetic on PaymentSum, Fee or TotalSum needs the caller
	 * to parse them first.
	 */
	String PaymentSum;
	String SenderXin;
	String SenderName;
	String RecipientXin;
	String RecipientName;
	String Purpose;
	String Knp;
	String Status;
	String StatusText;
	String Fee;
	String TotalSum;
	
	public String getGarPayId() {
		return GarPayId;
	}
	/**
	 * Setters store the argument as given, null included, and nothing ties TotalSum to PaymentSum
	 * and Fee.
	 */
	public void setGarPayId(String garPayId) {
		GarPayId = garPayId;
	}
	public String getPaymentNumber() {
		return PaymentNumber;
	}
	public void setPaymentNumber(String paymentNumber) {
		PaymentNumber = paymentNumber;
	}
	public String getPaymentDate() {
		return PaymentDate;
	}
	public void setPaymentDate(String paymentDate) {
		PaymentDate = paymentDate;
	}
	public String getPaymentSum() {
		return PaymentSum;
	}
	public void setPaymentSum(String paymentSum) {
		PaymentSum = paymentSum;
	}
	public String getSenderXin() {
		return SenderXin;
	}
	public void setSenderXin(String senderXin) {
		SenderXin = senderXin;
	}
	public String getSenderName() {
		return SenderName;
	}
	public void setSenderName(String senderName) {
		SenderName = senderName;
	}
	public String getRecipientXin() {
		return RecipientXin;
	}
	public void setRecipientXin(String recipientXin) {
		RecipientXin = recipientXin;
	}
	public String getRecipientName() {
		return RecipientName;
	}
	public void setRecipientName(String recipientName) {
		RecipientName = recipientName;
	}
	public String getPurpose() {
		return Purpose;
	}
	public void setPurpose(String purpose) {
		Purpose = purpose;
	}
	public String getKnp() {
		return Knp;
	}
	public void setKnp(String knp) {
		Knp = knp;
	}
	public String getStatus() {
		return Status;
	}
	public void setStatus(String status) {
		Status = status;
	}
	public String getStatusText() {
		return StatusText;
	}
	public void setStatusText(String statusText) {
		StatusText = statusText;
	}
	public String getFee() {
		return Fee;
	}
	public void setFee(String fee) {
		Fee = fee;
	}
	public String getTotalSum() {
		return TotalSum;
	}
	public void setTotalSum(String totalSum) {
		TotalSum = totalSum;
	}

}
