/*
 * Holds one warranty payment record as plain fields with getters and setters, plus a Selected flag
 * for marking it in a list. Accessor names keep the lowercase fl prefix after get or set.
 */
package com.galsanor.auctioneer.tools;

import java.math.BigDecimal;

public class WarrantyPayment {


    String flApplicationId;
    String flPaymentId;
    String flGarPayId;
    /**
     * The amount is kept as BigDecimal so money values avoid binary floating-point rounding.
     */
    BigDecimal flPaymentAmount;
    String flPaymentNum;
    String flPaymentDateStr;
    String flPurpose;

    /**
     * Boxed, so it starts as null rather than false. Callers that unbox it must set it first.
     */
    Boolean Selected;

    public Boolean getSelected() {
        return Selected;
    }

    public void setSelected(Boolean selected) {
        this.Selected = selected;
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
     * Built by joining the two ids as text, so payment "12" with guarantee "5" gives "125". A null
     * part appears as "null", and different pairs can give the same id: "1"+"25" and "12"+"5" both
     * give "125".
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
