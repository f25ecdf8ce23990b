/*
 * Groups the sales-room values as public fields with no methods. Callers read and assign the
 * fields directly, with no validation.
 */
package com.galsanor.auctioneer.classes;

import java.util.Date;

public class SalesRoomReadyToUseVariables {
    public Date CurrentServerDate;
    public Date ModelUpdatedLocalDate;

    public int CurrentStepNumber;
    /**
     * Boxed Double, so an unset price is null and unboxing it throws NullPointerException.
     */
    public Double MinimalPrice;
    public Double CurrentAuctionPrice;
    public Double LastConfirmedPrice;
    public Date StartDate;
    public String StartDateFormatted;
    public Date StepEndDate;
    public String Status;
    public String StatusText;
    public String StatusDescription;
    public String NameRu;
    public String AuctionType;
    public String AuctionTypeText;
    public String StepCostDeltaCalcDescription;

    public String UrlToMainPhoto;
    public UserContextInfo UserData;

    /**
     * Boxed Boolean, null until assigned; a bare if on it unboxes and throws when null.
     */
    public Boolean CanEnterToAuction;

    public int AuctionId;
}
