/*
 * Wraps one int auction id with a getter and a setter; it is 0 until set.
 */
package com.galsanor.auctioneer.classes;

public class AuctionIds
{
    private int _auctionId;


    public int get_auctionId() {
        return _auctionId;
    }

    public void set_auctionId(int _auctionId) {
        this._auctionId = _auctionId;
    }
}
