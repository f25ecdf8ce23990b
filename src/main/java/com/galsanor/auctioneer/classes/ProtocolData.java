/*
 * Holds the state of one auction protocol as a mutable bean of getter and setter pairs that pass
 * values through untouched. It holds the accepted cost, an auction id, a status code with its
 * display text, two signature detail objects and an expiry date.
 */
package com.galsanor.auctioneer.classes;

import java.util.Date;

public class ProtocolData {
    /**
     * Cost and auction id are strings, so numeric comparison or arithmetic needs parsing by the
     * caller.
     */
    String AuctionAcceptedCost;
    String AuctionId;
    String Status;
    String StatusText;
    /**
     * The auction date is plain text while the expiry date is a Date, so the two cannot be
     * compared without converting the text first.
     */
    String AuctionDate;
    /**
     * The user's and the seller's signature details are separate objects, each null until its
     * setter is called.
     */
    SignDetails UserSignDetails;
    SignDetails SellerSignDetails;
    Date ExpireDate;

    public String getAuctionAcceptedCost() {
        return AuctionAcceptedCost;
    }

    public void setAuctionAcceptedCost(String auctionAcceptedCost) {
        AuctionAcceptedCost = auctionAcceptedCost;
    }

    public String getAuctionId() {
        return AuctionId;
    }

    public void setAuctionId(String auctionId) {
        AuctionId = auctionId;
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

    public String getAuctionDate() {
        return AuctionDate;
    }

    public void setAuctionDate(String auctionDate) {
        AuctionDate = auctionDate;
    }

    public SignDetails getUserSignDetails() {
        return UserSignDetails;
    }

    public void setUserSignDetails(SignDetails userSignDetails) {
        UserSignDetails = userSignDetails;
    }

    public SignDetails getSellerSignDetails() {
        return SellerSignDetails;
    }

    public void setSellerSignDetails(SignDetails sellerSignDetails) {
        SellerSignDetails = sellerSignDetails;
    }

    public Date getExpireDate() {
        return ExpireDate;
    }

    public void setExpireDate(Date expireDate) {
        ExpireDate = expireDate;
    }
}
