/*
 * Collects the criteria of an auction list query: sort order, a date range, name and seller text,
 * lists of object types, statuses and auction types, the object's and seller's region, and
 * start-price and guarantee ranges. Each criterion is a plain field behind a getter and a setter.
 * No method here checks or combines them. Object fields stay null and int bounds stay 0 until set.
 */
package com.galsanor.auctioneer.classes;

import java.util.ArrayList;
import java.util.Calendar;

public class AuctionListFilterQueryArgs
{

    private String orderBy;

    /**
     * The Calendar is kept by reference, so changing the caller's Calendar later also changes this
     * filter's date.
     */
    private Calendar dateFrom;

    private Calendar dateTo;

    private String name;

    private String sellerName;

    /**
     * Lists are stored and returned as is; null means the filter was never set, which is not the
     * same as an empty list.
     */
    private ArrayList<String> objType;

    private ArrayList<String> auctionStatus;

    private String objAdrObl;
    private String sellerAdrObl;

    private ArrayList<String> auctionType; // фильтр по наименованию auctionType
    /**
     * An unset bound reads as 0, so this class cannot tell an unset bound from an explicit 0.
     */
    private int startPriceFrom; // фильтр по стартовой цене аукциона
    /**
     * Nothing checks that startPriceFrom is at most startPriceTo; the same holds for the guarantee
     * pair below.
     */
    private int startPriceTo;

    private int guaranteePriceFrom; // фильтр по гарантийному взносу
    private int guaranteePriceTo;

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Calendar getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Calendar dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public ArrayList<String> getObjType() {
        return objType;
    }

    public void setObjType(ArrayList<String> objType) {
        this.objType = objType;
    }

    public ArrayList<String> getAuctionStatus() {
        return auctionStatus;
    }

    public void setAuctionStatus(ArrayList<String> auctionStatus) {
        this.auctionStatus = auctionStatus;
    }

    public String getObjAdrObl() {
        return objAdrObl;
    }

    public void setObjAdrObl(String objAdrObl) {
        this.objAdrObl = objAdrObl;
    }

    public ArrayList<String> getAuctionType() {
        return auctionType;
    }

    public void setAuctionType(ArrayList<String> auctionType) {
        this.auctionType = auctionType;
    }

    public String getSellerAdrObl() {
        return sellerAdrObl;
    }

    public void setSellerAdrObl(String sellerAdrObl) {
        this.sellerAdrObl = sellerAdrObl;
    }

    public Calendar getDateTo() {
        return dateTo;
    }

    public void setDateTo(Calendar dateTo) {
        this.dateTo = dateTo;
    }

    public int getStartPriceFrom() {
        return startPriceFrom;
    }

    public void setStartPriceFrom(int startPriceFrom) {
        this.startPriceFrom = startPriceFrom;
    }

    public int getStartPriceTo() {
        return startPriceTo;
    }

    public void setStartPriceTo(int startPriceTo) {
        this.startPriceTo = startPriceTo;
    }

    public int getGuaranteePriceFrom() {
        return guaranteePriceFrom;
    }

    public void setGuaranteePriceFrom(int guaranteePriceFrom) {
        this.guaranteePriceFrom = guaranteePriceFrom;
    }

    public int getGuaranteePriceTo() {
        return guaranteePriceTo;
    }

    public void setGuaranteePriceTo(int guaranteePriceTo) {
        this.guaranteePriceTo = guaranteePriceTo;
    }
}
