/*
 * Holds the day groups of one scanned kind of file, with two byte totals. The scan fills the
 * groups and totalSize. The adapter moves selectedSize as items are checked.
 */
package com.brivivan.similarpicture;

import android.util.SparseArray;

/**
 * One kind of file (key 5: pictures), its groups keyed by day as yyyyMMdd; sizes in bytes.
 */
public class WXFileCategory {

    /**
     * The keys are the yyyyMMdd days as ints, so the groups stay sorted oldest first.
     */
    public SparseArray<WXFileGroup> groups = new SparseArray<>();
    public long totalSize;
    /**
     * This is only ever changed by adding or subtracting one item's size at a time. It is never
     * recomputed, so it is right only if every check goes through the adapter.
     */
    public long selectedSize;

    public SparseArray<WXFileGroup> getGroups() {
        return groups;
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
