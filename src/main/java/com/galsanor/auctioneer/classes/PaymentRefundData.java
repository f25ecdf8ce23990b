/*
 * Carries one payment record between layers as a plain mutable bean. It has thirteen
 * package-private fields, each with a getter and setter that store or return the value unchanged,
 * with no checks or conversion. Code in the same package can also read and write the fields
 * directly, without the accessors.
 */
package com.galsanor.auctioneer.classes;

import java.util.Date;

public class PaymentRefundData {
    /**
     * A primitive int, so it reads 0 until set, while every other field here reads null until set.
     */
    int GarPayId;
    String Status;
    String Source;
    /**
     * The setter keeps the caller's Date object and the getter returns that same object; Date is
     * mutable, so changing either one changes this record.
     */
    Date DateSent;
    /**
     * The amount is kept as text. Nothing here checks that it is numeric, so parsing, rounding and
     * formatting are left to whoever reads it.
     */
    String Sum;
    String SenderName;
    String SenderXin;
    String RecipientName;
    String RecipientXin;
    String Purpose;
    String Expense;
    String Knp;
    String OrderN;

    public int getGarPayId() {
        return GarPayId;
    }

    public void setGarPayId(int garPayId) {
        GarPayId = garPayId;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public Date getDateSent() {
        return DateSent;
    }

    public void setDateSent(Date dateSent) {
        DateSent = dateSent;
    }

    public String getSum() {
        return Sum;
    }

    public void setSum(String sum) {
        Sum = sum;
    }

    public String getSenderName() {
        return SenderName;
    }

    public void setSenderName(String senderName) {
        SenderName = senderName;
    }

    public String getSenderXin() {
        return SenderXin;
    }

    public void setSenderXin(String senderXin) {
        SenderXin = senderXin;
    }

    public String getRecipientName() {
        return RecipientName;
    }

    public void setRecipientName(String recipientName) {
        RecipientName = recipientName;
    }

    public String getRecipientXin() {
        return RecipientXin;
    }

    public void setRecipientXin(String recipientXin) {
        RecipientXin = recipientXin;
    }

    public String getPurpose() {
        return Purpose;
    }

    public void setPurpose(String purpose) {
        Purpose = purpose;
    }

    public String getExpense() {
        return Expense;
    }

    public void setExpense(String expense) {
        Expense = expense;
    }

    public String getKnp() {
        return Knp;
    }

    public void setKnp(String knp) {
        Knp = knp;
    }

    public String getOrderN() {
        return OrderN;
    }

    public void setOrderN(String orderN) {
        OrderN = orderN;
    }
}
