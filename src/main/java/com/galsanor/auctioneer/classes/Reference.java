package com.galsanor.auctioneer.classes;

import java.util.ArrayList;

/**
 * Named list of RefItem entries, kept in insertion order with duplicates allowed.
 */
public class Reference {
    ArrayList<RefItem> _refItems = new ArrayList<RefItem>();
    private String _refName;

    public Reference(String refName) {
        _refName = refName;
    }

    /**
     * * @return Название справочника
     */
    public String getName() {
        return _refName;
    }

    /**
     * * Добавление значения в справочник
     * @param refItem
     */
    public void addRefItem(RefItem refItem) {
        _refItems.add(refItem);
    }

    /**
     * * @return Массив значений для данного справочника
     */
    public RefItem[] getRefItems()
    {
        RefItem[] ret = new RefItem[_refItems.size()];
        return _refItems.toArray(ret);
    }

}
