/*
 * Holds the same warranty payment fields as WarrantyPayment but without the Selected flag. It has
 * a full constructor and an empty one for filling fields later through setters.
 */
package com.galsanor.auctioneer.tools;

import java.math.BigDecimal;

public class WarrantyPaymentWithoutSelected {


    String flApplicationId;
    String flPaymentId;
    String flGarPayId;
    BigDecimal flPaymentAmount;
    String flPaymentNum;
    String flPaymentDateStr;
    String flPurpose;

    /**
     * The argument order differs from the field order because the application id comes last. Since
     * most parameters are Strings, swapped arguments still compile without any warning.
     */
    public WarrantyPaymentWithoutSelected(String flPaymentId, String flGarPayId, BigDecimal flPaymentAmount, String flPaymentNum, String flPaymentDateStr, String flPurpose, String flApplicationId) {
        this.flApplicationId = flApplicationId;
        this.flPaymentId = flPaymentId;
        this.flGarPayId = flGarPayId;
        this.flPaymentAmount = flPaymentAmount;
        this.flPaymentNum = flPaymentNum;
        this.flPaymentDateStr = flPaymentDateStr;
        this.flPurpose = flPurpose;
    }

    /**
     * Leaves every field null until setters are called. Until then getId returns "nullnull" and
     * getflPaymentAmount returns null.
     */
    public WarrantyPaymentWithoutSelected(){

    }

    public String getflApplicationId() {
        return flApplicationId;
    }

    public void setflApplicationId(String flApplicationId) {
        this.flApplicationId = flApplicationId;
    }

    public String getflPaymentId() {
        return flPaymentId;
    }

    public void setflPaymentId(String flPaymentId) {
        this.flPaymentId = flPaymentId;
    }

    public String getflGarPayId() {
        return flGarPayId;
    }

    public void setflGarPayId(String flGarPayId) {
        this.flGarPayId = flGarPayId;
    }

    /**
     * Uses the same concatenated key as WarrantyPayment.getId, so both types give equal ids for
     * equal payment and guarantee ids. For example, "7" and "3" give "73" in either class.
     */
    public String getId() {
        return flPaymentId + flGarPayId;
    }

    public BigDecimal getflPaymentAmount() {
        return flPaymentAmount;
    }

    public void setflPaymentAmount(BigDecimal flPaymentAmount) {
        this.flPaymentAmount = flPaymentAmount;
    }

    public String getflPaymentNum() {
        return flPaymentNum;
    }

    public void setflPaymentNum(String flPaymentNum) {
        this.flPaymentNum = flPaymentNum;
    }

    public String getflPaymentDateStr() {
        return flPaymentDateStr;
    }

    public void setflPaymentDateStr(String flPaymentDateStr) {
        this.flPaymentDateStr = flPaymentDateStr;
    }

    public String getflPurpose() {
        return flPurpose;
    }

    public void setflPurpose(String flPurpose) {
        this.flPurpose = flPurpose;
    }

}
