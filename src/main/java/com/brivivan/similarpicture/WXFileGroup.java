/*
 * Holds the items of one day with their byte total, set by the scan, and their selected byte
 * total, moved by the adapter on each check.
 */
package com.brivivan.similarpicture;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of one day; sizes in bytes.
 */
public class WXFileGroup {

    public List<WXFileItem> items = new ArrayList<>();
    public long totalSize;
    /**
     * This moves by one item's size on each check or uncheck of an item in this group, and starts
     * at 0.
     */
    public long selectedSize;

    public List<WXFileItem> getItems() {
        return items;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getSelectedSize() {
        return selectedSize;
    }

    public void setSelectedSize(long selectedSize) {
        this.selectedSize = selectedSize;
    }
}
