/*
 * Checked exception that carries only a detail message.
 */
package com.galsanor.auctioneer.tools;

public class ServerDefinedException extends Exception {
    public ServerDefinedException(String detailMessage) {
        super(detailMessage);
    }

}
