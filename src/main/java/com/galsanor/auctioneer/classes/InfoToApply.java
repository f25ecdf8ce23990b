package com.galsanor.auctioneer.classes;

import com.galsanor.auctioneer.tools.WarrantyPayment;

import java.util.ArrayList;

/**
 * What the user can apply with: the guarantee payments and the bank requisitions the server
 * knows for them.
 */
public class InfoToApply {
    /**
     * Both lists stay null until set or filled from JSON, so callers must check before iterating.
     */
    ArrayList<WarrantyPayment> WarrantyPayment;
    ArrayList<BankDetails> BankDetails;

    public ArrayList<WarrantyPayment> getWarrantyPayment() {
        return WarrantyPayment;
    }

    public void setWarrantyPayment(ArrayList<WarrantyPayment> warrantyPayment) {
        WarrantyPayment = warrantyPayment;
    }

    public ArrayList<BankDetails> getBankDetails() {
        return BankDetails;
    }

    public void setBankDetails(ArrayList<BankDetails> bankDetails) {
        BankDetails = bankDetails;
    }
}
