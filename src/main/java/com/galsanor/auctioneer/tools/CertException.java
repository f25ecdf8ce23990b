/*
 * Exception whose message joins a list of strings, appending "; " after each one.
 */
package com.galsanor.auctioneer.tools;

import java.util.ArrayList;

public class CertException extends Exception {
    public CertException(ArrayList<String> messageArray) {
        super(getStringFromArray(messageArray));
    }
    /**
     * For example, ["a", "b"] gives "a; b; ", and an empty list gives an empty message.
     */
    private static String getStringFromArray(ArrayList<String> messageArray){
        String messageString = "";
        for (String s : messageArray) messageString += (s + "; ");
        return messageString;
    }
}
