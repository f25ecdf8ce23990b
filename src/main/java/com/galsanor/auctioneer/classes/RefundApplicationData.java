/*
 * Holds one refund application as a bean that mixes public fields with private ones reached only
 * through accessors. Its values pass through unchanged.
 */
package com.galsanor.auctioneer.classes;

public class RefundApplicationData {
    /**
     * These four fields are public, so callers can bypass their setters. StatusText, the signature
     * and GuaranteeId are private.
     */
    public int ApplicationId;
    public int AuctionId;
    public String Status;
    /**
     * The amount is text; any numeric use requires parsing by the caller.
     */
    public String RefundAmount;
    public String Note;
    private String StatusText;
    private SignDetails UserSignDetails;

    /**
     * Unlike the int application and auction ids, this id is a String.
     */
    private String GuaranteeId;

    /**
     * getSign and setSign read and write UserSignDetails; no accessor uses that field's own name.
     */
    public SignDetails getSign() {
        return UserSignDetails;
    }

    public void setSign(SignDetails sign) {
        this.UserSignDetails = sign;
    }

    public int getApplicationId() {
        return ApplicationId;
    }

    public void setApplicationId(int applicationId) {
        ApplicationId = applicationId;
    }

    public int getAuctionId() {
        return AuctionId;
    }

    public void setAuctionId(int auctionId) {
        AuctionId = auctionId;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getRefundAmount() {
        return RefundAmount;
    }

    public void setRefundAmount(String refundAmount) {
        RefundAmount = refundAmount;
    }

    public String getNote() {
        return Note;
    }

    public void setNote(String note) {
        Note = note;
    }

    public String getStatusText() {
        return StatusText;
    }

    public void setStatusText(String statusText) {
        StatusText = statusText;
    }

    public String getGuaranteeId() {
        return GuaranteeId;
    }

    public void setGuaranteeId(String guaranteeId) {
        GuaranteeId = guaranteeId;
    }
}
