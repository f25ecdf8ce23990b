package com.galsanor.auctioneer.classes;

import java.util.ArrayList;

/**
 * The ids of the user's favourite auctions, kept as JSON in the SP_FAVOURITES preferences.
 */
public class FavouritesIds {
    /**
     * A new instance starts empty; getIds hands out this live list, not a copy.
     */
    ArrayList<String> Ids = new ArrayList<String>();

    public ArrayList<String> getIds() {
        return Ids;
    }
}
