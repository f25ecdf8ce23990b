/*
 * Checked exception that carries only a detail message.
 */
package com.galsanor.auctioneer.tools;

public class UnauthorizedException extends Exception {
    public UnauthorizedException(String detailMessage) {
        super(detailMessage);
    }

}
