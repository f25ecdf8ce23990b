/*
 * Maps twenty numeric office indices, 0 through 19, to fixed "latitude,longitude" strings. The
 * constructor fills a HashMap that getMap reads by index.
 */
package com.galsanor.auctioneer.tools;

import java.util.HashMap;

public class MapHelper {

    private HashMap<Integer, String> map;
    /**
     * These constants are instance fields, not static ones, so callers need a MapHelper object to
     * name an index. They are the keys the constructor uses.
     */
    public final int CentralOffice = 0;
    public final int ALMATY_OFFICE = 1;
    public final int ASTANA_OFFICE = 2;
    public final int AKTOBE_OFFICE = 3;
    public final int ATYRAU_OFFICE = 4;
    public final int MANGISTAU_OFFICE = 5;
    public final int BAIKONIR_OFFICE = 6;
    public final int GEZKAZGAN_OFFICE = 7;
    public final int KARAGANDA_OFFICE = 8;
    public final int KYZYLORDA_OFFICE = 9;
    public final int KOKSHETAU_OFFICE = 10;
    public final int KOSTANAI_OFFICE = 11;
    public final int PAVLODAR_OFFICE = 12;
    public final int NORTH_KAZAKHSTAN_OFFICE = 13;
    public final int SEMEI_OFFICE = 14;
    public final int TALDYKORGAN_OFFICE = 15;
    public final int ZHAMBYL_OFFICE = 16;
    public final int WEST_KAZAKHSTAN_OFFICE = 17;
    public final int EAST_KAZAKHSTAN_OFFICE = 18;
    public final int SOUTH_KAZAKHSTAN_OFFICE = 19;

    public MapHelper() {
        // Each instance builds its own map of twenty entries, so creating several MapHelpers
        // repeats this setup.
        map = new HashMap<Integer, String>();
        map.put(CentralOffice, "51.167995,71.426218");
        map.put(ALMATY_OFFICE, "43.236047,76.959776");
        map.put(ASTANA_OFFICE, "51.166643,71.424968");
        map.put(AKTOBE_OFFICE, "50.299415,57.153368");
        map.put(ATYRAU_OFFICE, "47.105422,51.926553");
        map.put(MANGISTAU_OFFICE, "43.649441,51.154522");
        map.put(BAIKONIR_OFFICE, "45.617902,63.320292");
        map.put(GEZKAZGAN_OFFICE, "47.804432,67.716014");
        map.put(KARAGANDA_OFFICE, "49.816153,73.082538");
        map.put(KYZYLORDA_OFFICE, "44.841382,65.498246");
        map.put(KOKSHETAU_OFFICE, "53.287837,69.387202");
        map.put(KOSTANAI_OFFICE, "53.209824,63.631391");
        map.put(PAVLODAR_OFFICE, "52.287303,76.967402");
        map.put(NORTH_KAZAKHSTAN_OFFICE, "54.871937,69.126883");
        map.put(SEMEI_OFFICE, "50.417337,80.250578");
        map.put(TALDYKORGAN_OFFICE, "45.017509,78.375885");
        map.put(ZHAMBYL_OFFICE, "42.892441,71.339985");
        map.put(WEST_KAZAKHSTAN_OFFICE, "51.214174,51.366588");
        map.put(EAST_KAZAKHSTAN_OFFICE, "49.951551,82.608269");
        map.put(SOUTH_KAZAKHSTAN_OFFICE, "42.320948,69.597243");
    }

    /**
     * Returns the coordinate string stored for index, such as "43.236047,76.959776" for
     * ALMATY_OFFICE (1). Any index outside 0–19 returns null.
     */
    public String getMap(int index) {
        return map.get(index);
    }

}
