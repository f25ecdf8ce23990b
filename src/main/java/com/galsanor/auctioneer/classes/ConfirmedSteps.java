/*
 * Records one confirmed step: number, buyer's auction number, date and price.
 */
package com.galsanor.auctioneer.classes;

import java.util.Date;

public class ConfirmedSteps
{
    public int StepNum;
    public String BuyerAuctionNumber;
    public Date ConfirmDate;
    public Double ConfirmedPrice;
}
