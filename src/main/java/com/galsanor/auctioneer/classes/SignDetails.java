package com.galsanor.auctioneer.classes;

import java.util.ArrayList;

/**
 * Details of one EDS signature: when it was made and the certificate fields as title and value
 * pairs. Field names match the JSON keys.
 */
public class SignDetails {
    String SignDate;
    /**
     * Null when the JSON lacks the key.
     */
    ArrayList<SignInfo> SignInfo;

    public String getSignDate() {
        return SignDate;
    }

    public ArrayList<SignInfo> getSignInfo() {
        return SignInfo;
    }

    /**
     * Static, so Gson can build it without an enclosing SignDetails instance.
     */
    public static class SignInfo {
        String Title;
        String Value;

        public String getTitle() {
            return Title;
        }

        public String getValue() {
            return Value;
        }
    }
}
