/*
 * Scans the external storage folder tencent/MicroMsg for picture files and groups them by day of
 * last change. It also flattens the groups into one list, newest day first, and decodes
 * thumbnails. Results live in the static fileCategories map, where the caller stores a scanned
 * category under its key. Sizes are summed into each day's group and into the category while the
 * scan runs.
 */
package com.brivivan.similarpicture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.SparseArray;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds what the scans found, by kind of file; key 5 holds WeChat's pictures.
 */
public class CleanDataManager {

    /**
     * This static map is shared by every screen and has no locking, so writes and reads need the
     * same thread or outside ordering.
     */
    public static final SparseArray<WXFileCategory> fileCategories = new SparseArray<>();

    public static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".webp"};

    /**
     * Walks &lt;external storage&gt;/tencent/MicroMsg and all its folders for pictures, one group a
     * day of last modification. The caller keeps the result under key 5.
     */
    public static WXFileCategory scanImages() {
        WXFileCategory category = new WXFileCategory();
        File root = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg");
        // SimpleDateFormat is not thread-safe, so each scan makes its own and passes it down the
        // recursion. Days follow the default time zone.
        collectImages(root, category, new SimpleDateFormat("yyyyMMdd", Locale.US));
        return category;
    }

    private static void collectImages(File dir, WXFileCategory category, SimpleDateFormat dayFormat) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder, so a phone without that folder
        // yields an empty category with total 0.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectImages(file, category, dayFormat);
                continue;
            }
            if (!isImage(file.getName())) {
                continue;
            }
            // A yyyyMMdd string is at most eight digits and fits in an int. Integer order is also
            // date order, so the SparseArray, which keeps keys sorted, holds days oldest first.
            int day = Integer.parseInt(dayFormat.format(new Date(file.lastModified())));
            WXFileGroup group = category.getGroups().get(day);
            if (group == null) {
                group = new WXFileGroup();
                category.getGroups().put(day, group);
            }
            long size = file.length();
            group.getItems().add(new WXFileItem(file.getPath(), size));
            // Each file's size is added to both its day group and the category, so the category
            // total always equals the sum of the group totals.
            group.setTotalSize(group.getTotalSize() + size);
            category.setTotalSize(category.getTotalSize() + size);
        }
    }

    private static boolean isImage(String name) {
        // Names are lowercased first, so a name like f.PNG still matches ".png".
        String lower = name.toLowerCase(Locale.US);
        for (String extension : IMAGE_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The items of every group, newest day first; empty without a category.
     */
    public static List<WXFileItem> listItems(WXFileCategory category) {
        List<WXFileItem> items = new ArrayList<>();
        if (category == null) {
            return items;
        }
        // SparseArray keeps its keys in ascending order, so going from the last index down gives
        // the latest day first. Within a day, items keep the order in which the scan found them.
        for (int i = category.getGroups().size() - 1; i >= 0; i--) {
            items.addAll(category.getGroups().valueAt(i).getItems());
        }
        return items;
    }

    /**
     * Decodes a picture at a sample size that keeps its shorter side at least sizePx.
     */
    public static Bitmap decodeThumbnail(String path, int sizePx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / sizePx);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
