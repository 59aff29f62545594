/*
 * Holds one scanned file's path and byte size, plus a selected flag that starts false and changes
 * on the user's checks.
 */
package com.brivivan.similarpicture;

/**
 * One file found by a scan; the size is in bytes.
 */
public class WXFileItem {

    public String path;
    public long size;
    /**
     * The class does not override equals, so lookups such as List.contains match this exact
     * object.
     */
    public boolean selected;

    public WXFileItem(String path, long size) {
        this.path = path;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
