/*
 * Holds one application's full record: its id, auction type, id and status, signature details,
 * bank requisitions, guarantee payments, and its status, dates and reject reason, each reachable
 * through a getter and a setter. The only logic is clone, which makes a shallow copy.
 */
package com.galsanor.auctioneer.classes;

import com.galsanor.auctioneer.tools.WarrantyPayment;

import java.util.ArrayList;

/**
 * Implementing Cloneable is what lets super.clone() below copy the object instead of throwing
 * CloneNotSupportedException.
 */
public class ApplicationFullData implements Cloneable
{
    String ApplicationId;
    String AuctionType;

    String AuctionId;
    /**
     * The field has the same name as its type; inside this class, SignDetails in an expression
     * means the field.
     */
    SignDetails SignDetails;
    ArrayList<BankDetails> BankRequisitions;
    ArrayList<WarrantyPayment> GuaranteePayments;
    String AuctionStatus; //Refvalue аукциона

    String ApplicationStatus; //Refvalue статуса заявки
    String ApplicationStatusText; // текст представления статуса заявки
    String ApplicationCreateDate; // дата создания заявки
    String ApplicationReviewDate; // дата рассмотрения
    String RejectReason; // причина отказа

    public String getAuctionType() {
        return AuctionType;
    }

    public void setAuctionType(String auctionType) {
        AuctionType = auctionType;
    }

    public SignDetails getSignDetails() {
        return SignDetails;
    }

    public void setSignDetails(SignDetails signDetails) {
        SignDetails = signDetails;
    }

    @Override
    public Object clone()
    {
        Object obj = null;
        try
        {
            obj = super.clone();
        }
        catch (Exception e) { }

        return obj;
    }

    public String getApplicationId() {
        return ApplicationId;
    }

    public void setApplicationId(String applicationId) {
        ApplicationId = applicationId;
    }

    public String getAuctionStatus() {
        return AuctionStatus;
    }

    public void setAuctionStatus(String auctionStatus) {
        AuctionStatus = auctionStatus;
    }

    public String getAuctionId() {
        return AuctionId;
    }

    public void setAuctionId(String auctionId) {
        AuctionId = auctionId;
    }

    /**
     * Returns the stored list itself, so callers that change it change this object.
     */
    public ArrayList<BankDetails> getBankRequisitions() {
        return BankRequisitions;
    }

    public void setBankRequisitions(ArrayList<BankDetails> bankRequisitions) {
        BankRequisitions = bankRequisitions;
    }

    public ArrayList<WarrantyPayment> getGuaranteePayments() {
        return GuaranteePayments;
    }

    public void setGuaranteePayments(ArrayList<WarrantyPayment> guaranteePayments) {
        GuaranteePayments = guaranteePayments;
    }

    public String getApplicationStatus() {
        return ApplicationStatus;
    }

    public void setApplicationStatus(String applicationStatus) {
        ApplicationStatus = applicationStatus;
    }

    public String getApplicationStatusText() {
        return ApplicationStatusText;
    }

    public void setApplicationStatusText(String applicationStatusText) {
        ApplicationStatusText = applicationStatusText;
    }

    public String getApplicationCreateDate() {
        return ApplicationCreateDate;
    }

    public void setApplicationCreateDate(String applicationCreateDate) {
        ApplicationCreateDate = applicationCreateDate;
    }

    public String getApplicationReviewDate() {
        return ApplicationReviewDate;
    }

    public void setApplicationReviewDate(String applicationReviewDate) {
        ApplicationReviewDate = applicationReviewDate;
    }

    public String getRejectReason() {
        return RejectReason;
    }

    public void setRejectReason(String rejectReason) {
        RejectReason = rejectReason;
    }
}
