/*
 * Holds the state of one auction as public fields: prices, step number, status texts, dates,
 * confirmed steps, the user's data and entry flags. applyTo copies each of the 22 fields onto
 * another instance.
 */
package com.galsanor.auctioneer.classes;

import java.util.ArrayList;
import java.util.Date;

public class AuctionItemModel
{
    public int AuctionId;
    public String AuctionTypeRefValue;
    /**
     * Boolean and Double are boxed and may be null; unboxing a null one, for example in if
     * (CanEnterToAuction), throws NullPointerException.
     */
    public Boolean CanEnterToAuction;
    public String ObjectFullDescription;
    public String SellerFullDescription;
    public Double StartPrice;
    public int CurrentStepNumber;
    public Double LastConfirmedPrice;
    public Double CurrentAuctionPrice;
    public String StepCostDeltaCalcDescription;
    public Double MinimalPrice;
    public String Status;
    public String StatusText;
    public String StatusDescription;
    public Date StartDate;
    public Date CurrentServerDate;
    public String AuctionType;
    public Date StepEndDate;
    public ArrayList<ConfirmedSteps> ConfirmedSteps;
    public UserContextInfo UserData;
    public Date ModelUpdatedLocalDate;
    public Boolean EnterWithOffer;


    /**
     * Overwrites each field of destItem, so an existing instance can be refreshed in place and
     * anyone holding it sees the new values. The copy is by reference: destItem ends up sharing
     * the ConfirmedSteps list, UserData and the Date objects with this instance. A null destItem
     * throws NullPointerException.
     */
    public void applyTo(AuctionItemModel destItem)
    {
        destItem.AuctionId=this.AuctionId;
        destItem.CanEnterToAuction=this.CanEnterToAuction;
        destItem.ObjectFullDescription=this.ObjectFullDescription;
        destItem.SellerFullDescription=this.SellerFullDescription;
        destItem.StartPrice=this.StartPrice;
        destItem.CurrentStepNumber=this.CurrentStepNumber;
        destItem.LastConfirmedPrice=this.LastConfirmedPrice;
        destItem.CurrentAuctionPrice=this.CurrentAuctionPrice;
        destItem.StepCostDeltaCalcDescription=this.StepCostDeltaCalcDescription;
        destItem.MinimalPrice=this.MinimalPrice;
        destItem.Status=this.Status;
        destItem.StatusText=this.StatusText;
        destItem.StatusDescription=this.StatusDescription;
        destItem.AuctionType=this.AuctionType;
        destItem.StartDate=this.StartDate;
        destItem.CurrentServerDate=this.CurrentServerDate;
        destItem.StepEndDate=this.StepEndDate;
        destItem.ConfirmedSteps=this.ConfirmedSteps;
        destItem.UserData=this.UserData;
        destItem.ModelUpdatedLocalDate=this.ModelUpdatedLocalDate;
        destItem.AuctionTypeRefValue=this.AuctionTypeRefValue;
        destItem.EnterWithOffer=this.EnterWithOffer;
    }
}
