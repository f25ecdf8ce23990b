/*
 * Round-trips a string through UTF-8 bytes and back, giving an equal string when the input has no
 * unpaired surrogates.
 */
package com.galsanor.auctioneer.tools;

import java.io.UnsupportedEncodingException;

public class MyEncoder {
    public static String convertToUTF8(String payload) throws UnsupportedEncodingException {

        byte[] preEncoded = payload.getBytes("UTF-8");

        String utf8String = new String(preEncoded, "UTF-8");
        return utf8String;
    }

}
