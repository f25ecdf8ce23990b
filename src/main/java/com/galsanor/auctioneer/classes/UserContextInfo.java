/*
 * Public flags, price and links describing the current user's state within an auction, assigned
 * directly with no methods.
 */
package com.galsanor.auctioneer.classes;

public class UserContextInfo
{
    public Boolean EnteredToAuction;
    public String MyAuctionNumber;
    public Boolean MyConfirmIsActual;
    public Double MyLastConfirmedPrice;
    public Boolean PriceAtLeastOneTimeConfirmedByMe;
    public String ProtocolLink;
}
