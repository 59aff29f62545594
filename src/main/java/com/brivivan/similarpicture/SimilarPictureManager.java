/*
 * Finds groups of similar photos under the DCIM folders and keeps running totals of the duplicate
 * count and size in preferences. A scan (ScanTask into scanPictures) loads the picture list from a
 * cached JSON list or from MediaStore and sorts it newest first. It then walks the list once,
 * putting each picture in the open group when its time and average hash match the group's first
 * picture, and saves the groups and totals back to preferences. refreshLatestPictureId is the only
 * place that sets hasCacheMark; once it has run and found no newer image IDs, a scan reloads the
 * saved groups instead of hashing. processScannedList, run through ListLoader, later takes out the
 * children marked for deletion and lowers the totals. Most state lives in shared fields used by
 * the scanning thread, the ThreadPoolHelper task and runnables posted to the UI thread.
 */
package com.brivivan.similarpicture;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.brivivan.victory.clean.Application;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimilarPictureManager {
    /**
     * Side of the square a picture is shrunk to before hashing, so a hash has 8 × 8 = 64 bits,
     * written as 16 hex digits.
     */
    public static final int HASH_SIZE = 8;
    /**
     * Returned when either picture cannot be hashed; it is far above HASH_DISTANCE_THRESHOLD, so
     * such a pair never counts as similar.
     */
    public static final int NO_MATCH_DISTANCE = 99;
    public static final long MILLIS_PER_SECOND = 1000;
    public static final int MAX_RESULT_COUNT = 100;
    public static final int PREVIEW_COUNT = 10;
    // Two pictures count as similar when their hash distance is below HASH_DISTANCE_THRESHOLD
    // and both were taken within SIMILAR_TIME_LIMIT of the current reference time.
    public static final int HASH_DISTANCE_THRESHOLD = 5;
    /**
     * 1000 × 60 × 3 = 180000 ms, a three-minute window.
     */
    public static final long SIMILAR_TIME_LIMIT = MILLIS_PER_SECOND * 60 * 3;


    /**
     * getInstance creates it on first use and returns the same object afterwards.
     */
    public static SimilarPictureManager INSTANCE;

    /**
     * A concurrent map, so the runnables posted from onProgressUpdate can look keys up while
     * addListener and removeListener change it.
     */
    public ConcurrentHashMap<String, ScanListeners.ScanListener> listeners = new ConcurrentHashMap<>();

    public Context context;

    /**
     * Flat list of pictures from the last load, newest first after sorting; refreshLatestPictureId
     * replaces it with an empty list.
     */
    public List<PictureItem> scannedFiles;
    /**
     * Each group is a PictureItem whose children are the similar pictures; for groups built by a
     * scan, the first child is the picture the others were compared against.
     */
    public List<PictureItem> similarGroups;
    /**
     * Children marked toDelete, collected by processScannedList so that ListLoader can delete
     * their files.
     */
    public List<PictureItem> duplicateFiles;
    /**
     * Image IDs of those same children, as strings, used to delete their thumbnail rows.
     */
    public String[] deletedIds;
    /**
     * Head of the group being built. isSimilarPair compares every later picture with it, not with
     * the picture just before, and it joins the group's children only when the group is closed.
     */
    public PictureItem previousItem;
    public int duplicateCount = 0;
    public long duplicateSize = 0;
    /**
     * Anchor for the time-window check; isSameTimeWindow may scale it to milliseconds and moves it
     * whenever a pair falls outside the window.
     */
    public long lastPictureTime;
    /**
     * Set by throttleProgressUpdate when at least 100 ms have passed since the last allowed
     * update; publishProgress sends an unfinished report only while it is true.
     */
    public boolean progressEnabled;
    /**
     * Timestamps that throttleProgressUpdate uses to measure the 100 ms gap between progress
     * updates.
     */
    public long previousScanTime;
    public long lastScanTime;
    public boolean scanning;
    public ScanTask scanTask;
    /**
     * Set only by refreshLatestPictureId; while it is false, needsRescan is false and every scan
     * groups the pictures from scratch.
     */
    public boolean hasCacheMark;
    /**
     * Set when a scan returned the saved groups instead of hashing pictures.
     */
    public boolean loadedFromCache;
    /**
     * Set by deleteStaleThumbnails when MediaStore has image IDs above the stored baseline. While
     * true, the picture list is read from MediaStore instead of the cached JSON.
     */
    public boolean mediaStoreUpdated;
    /**
     * Set while parsing cached groups when a child's file is missing or a group keeps fewer than
     * two children, so that the filtered list is saved back.
     */
    public boolean dataDirty;
    public static final String SCANNING_KEY = "repeat_file_scanning";
    public static final String CLEANING_KEY = "repeat_file_cleanning";

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, 32
     * characters long. Returns an empty string for null or empty input or when MD5 is unavailable.
     * markRetainedItems uses it to order paths.
     */
    @NonNull
    public static String md5Hex(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        try {
            byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes());
            StringBuilder ret = new StringBuilder();

            for (byte aB : b) {
                // Masking with 0xFF turns a signed byte such as -1 into 255, so it prints as "ff"
                // instead of a negative value's hex.
                String s1 = Integer.toHexString(aB & 0xFF);
                // Pads one-digit values so each byte takes two characters: 10 gives "a", which is
                // padded to "0a".
                if (s1.length() == 1) s1 = '0' + s1;
                ret.append(s1);
            }
            return ret.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public SimilarPictureManager() {
        context = Application.getApplication();
    }

    public static SimilarPictureManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SimilarPictureManager();
        }
        return INSTANCE;
    }

    public void setSimilarGroups(List<PictureItem> groups) {
        this.similarGroups = groups;
    }

    /**
     * On a new thread, finds the largest image ID under each DCIM folder and stores the larger one
     * as the new baseline. It also sets hasCacheMark, so the next scan may reuse cached groups.
     * queryLatestPictureId sets mediaStoreUpdated when it sees IDs above the old baseline.
     */
    public void refreshLatestPictureId() {
        Log.e("IIIII", "IIII6=");
        new Thread(new Runnable() {
            @Override
            public void run() {
                scannedFiles = new ArrayList<>();
                File externalDcimDir = findExternalDcimDir();
                File internalDcimDir = findDcimDir();
                // Returns without setting hasCacheMark when storage is not ready or neither DCIM
                // folder exists.
                if (!hasScannableDirectories(externalDcimDir, internalDcimDir))
                    return;
                // Both queries read the same stored baseline, because it is overwritten only after
                // both have returned.
                long externalLatestId = queryLatestPictureId(externalDcimDir);
                long phoneLatestId = queryLatestPictureId(internalDcimDir);
                hasCacheMark = true;
                PreferenceHelper.put(context, "KEY_ALBUM_PICTURE_NEWS_ID", Math.max(externalLatestId, phoneLatestId));
            }
        }).start();
    }

    /**
     * Each call creates and starts a new ScanTask, whose doInBackground runs scanPictures.
     */
    public void startScan() {
        scanTask = new ScanTask();
        scanTask.execute();
    }


    public boolean isScanning() {
        return scanning;
    }


    private void resetScanState() {
        duplicateCount = 0;
        duplicateSize = 0;
        progressEnabled = false;
    }

    /**
     * Called before a fresh grouping. It clears mediaStoreUpdated, but only once
     * refreshLatestPictureId has run, and zeroes the stored duplicate totals, which
     * saveDuplicateStats rewrites later.
     */
    private void resetAlbumCache() {
        if (hasCacheMark) {
            mediaStoreUpdated = false;
        }
        PreferenceHelper.put(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_SIZE", 0L);
        PreferenceHelper.put(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_NUM", 0);
    }

    /**
     * Looks up each picture's MediaStore thumbnail file by image ID. Pictures without one keep a
     * null thumbPath, and isSimilarPair then hashes their original files.
     */
    private void fillThumbnailPaths(List<PictureItem> files) {
        if (files == null || files.isEmpty()) return;
        for (PictureItem item : files) {
            item.thumbPath = getThumbnailPath(item.fileId);
        }
    }

    /**
     * Single pass over the newest-first list. The first file opens a group and becomes its head;
     * each later usable file either joins that group or closes it and opens a new one (see
     * addToGroup), and the last file closes the open group. Example, with A~B, A~C, A≁D and D≁E:
     * A, B and C form one group, while D and E each end up alone and are dropped. A list of one
     * file creates no group.
     */
    private void groupPictures(ScanTask task, List<PictureItem> groups, List<PictureItem> files) {
        previousItem = null;
        int index = 0;
        PictureItem current = null;
        boolean hasGroup = false;
        for (PictureItem file : files) {
            // index counts from 1, so index == files.size() marks the last file.
            index++;
            if (previousItem == null) {
                previousItem = file;
                current = createGroup(file);
                lastPictureTime = file.createDate;
                continue;
            }
            // A file with neither a thumbnail path nor a path cannot be hashed and is skipped.
            boolean invalid = (TextUtils.isEmpty(file.thumbPath) && TextUtils.isEmpty(file.path));
            if (invalid) {
                // An unusable last file must still close the open group; otherwise that group
                // would never be added.
                if (index == files.size()) {
                    finishGroup(current, groups);
                    hasGroup = true;
                    publishProgress(task, hasGroup);
                }
                continue;
            }
            current = addToGroup(current, file);
            if (index == files.size()) {
                finishGroup(current, groups);
                hasGroup = true;
            }
            // Reports after every usable file. hasGroup becomes true only on the last one, and
            // that forces the final report past the throttle.
            publishProgress(task, hasGroup);
        }
        // Runs after grouping, so the keep flags and group sizes cover the finished similarGroups
        // list.
        markRetainedItems();
        sumGroupSizes();
    }

    /**
     * Handles three cases against the current head. An unusable head is replaced by this file
     * without grouping anything. A file not similar to the head closes the group through
     * flushGroup and becomes the new head. A similar file is appended and counted. Returns the
     * group to use next, which changes only in the flush case.
     */
    private PictureItem addToGroup(PictureItem current, PictureItem file) {
        if (TextUtils.isEmpty(previousItem.thumbPath) && TextUtils.isEmpty(previousItem.path)) {
            previousItem = file;
        } else if (!isSimilarPair(previousItem, file)) {
            current = flushGroup(file, current);
        } else {
            current.children.add(file);
            countDuplicate(file);
        }
        return current;
    }

    /**
     * Closes the current group by putting the head first. A group with two or more children goes
     * into similarGroups, and only then is the head counted, because its matches were already
     * counted as they joined. Then opens a group for file, which becomes both the head and the new
     * time anchor.
     */
    private PictureItem flushGroup(PictureItem file, PictureItem current) {
        current.children.add(0, previousItem);
        if (current.children.size() > 1) {
            similarGroups.add(current);
            countDuplicate(previousItem);
        }
        current = createGroup(file);
        lastPictureTime = file.createDate;
        previousItem = file;
        return current;
    }

    /**
     * Hashes the thumbnails when both pictures have one, and the original files otherwise. The
     * time check runs first, so a pair outside the window is never hashed.
     */
    private boolean isSimilarPair(PictureItem a, PictureItem b) {
        boolean hasA = (a.thumbPath != null);
        boolean hasB = (b.thumbPath != null);
        if (!hasA || !hasB) {
            return isSameTimeWindow(a.createDate, b.createDate)
                    && getHashDistance(a.path, b.path) < HASH_DISTANCE_THRESHOLD;
        }
        return isSameTimeWindow(a.createDate, b.createDate)
                && getHashDistance(a.thumbPath, b.thumbPath) < HASH_DISTANCE_THRESHOLD;
    }

    // Ten-digit timestamps are in seconds and get converted to milliseconds;
    // lastPictureTime is moved along when the pair falls outside the window.
    private boolean isSameTimeWindow(long stamp, long reference) {
        // For example, 1234567890 becomes 1234567890000, while a 13-digit millisecond value is
        // left alone.
        long normalized = stamp;
        String textA = normalized + "";
        if (textA.length() == 10) {
            normalized = normalized * MILLIS_PER_SECOND;
        }
        long normalizedRef = reference;
        String textB = normalizedRef + "";
        if (textB.length() == 10) {
            normalizedRef = normalizedRef * MILLIS_PER_SECOND;
        }
        String textAnchor = lastPictureTime + "";
        if (textAnchor.length() == 10) {
            lastPictureTime = lastPictureTime * MILLIS_PER_SECOND;
        }
        // True only when both times are strictly within 180000 ms of the anchor. For example, an
        // anchor of 1000000 with times 1100000 and 1150000 gives gaps of 100000 and 150000.
        boolean nearA = Math.abs(normalized - lastPictureTime) < SIMILAR_TIME_LIMIT;
        boolean nearB = Math.abs(normalizedRef - lastPictureTime) < SIMILAR_TIME_LIMIT;
        if (nearA && nearB) return true;
        boolean farA = Math.abs(normalized - lastPictureTime) > SIMILAR_TIME_LIMIT;
        boolean farB = Math.abs(normalizedRef - lastPictureTime) > SIMILAR_TIME_LIMIT;
        // If both times are more than the limit away, the anchor jumps to the earlier one. If only
        // one is, or a gap equals the limit exactly, it jumps to the later one. Either way the
        // pair is reported as not similar.
        if (farA && farB) {
            lastPictureTime = Math.min(normalized, normalizedRef);
        } else {
            lastPictureTime = Math.max(normalized, normalizedRef);
        }
        return false;
    }

    /**
     * Same closing step as flushGroup, but it adds to the given list and opens no new group;
     * groupPictures calls it only for the last file.
     */
    private void finishGroup(PictureItem current, List<PictureItem> groups) {
        current.children.add(0, previousItem);
        if (current.children.size() > 1) {
            groups.add(current);
            countDuplicate(previousItem);
        }
    }

    /**
     * In each group, sets keep on the child whose path has the smallest MD5 hex string; ties keep
     * the earlier child. The first child is the starting choice, and children with a null path
     * never replace it. For example, with hashes starting "7c", "1a" and "3f", the second child is
     * kept. Flags are only ever set, never cleared here.
     */
    private void markRetainedItems() {
        if (similarGroups == null || similarGroups.isEmpty()) return;
        for (PictureItem group : similarGroups) {
            PictureItem retained = null;
            for (PictureItem child : group.children) {
                if (retained != null) {
                    if (retained.path == null || child == null || child.path == null
                            || md5Hex(retained.path).compareTo(md5Hex(child.path)) <= 0) {
                        continue;
                    }
                }
                retained = child;
            }
            if (retained != null) {
                retained.keep = true;
            }
        }
    }

    /**
     * Adds each child's size to the group's fileSize, so a group's size covers every member,
     * including the head.
     */
    private void sumGroupSizes() {
        if (similarGroups == null || similarGroups.isEmpty()) return;
        for (PictureItem group : similarGroups) {
            for (PictureItem child : group.children) {
                group.fileSize += child.fileSize;
            }
        }
    }

    /**
     * Writes the in-memory totals to the keys that processScannedList and parseChildrenJson read.
     */
    private void saveDuplicateStats() {
        PreferenceHelper.put(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_SIZE", duplicateSize);
        PreferenceHelper.put(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_NUM", duplicateCount);
    }

    /**
     * A group holds its pictures in children and takes the creation time of the picture that
     * opened it.
     */
    private PictureItem createGroup(PictureItem file) {
        PictureItem group = new PictureItem();
        group.children = new ArrayList<>();
        group.createDate = file.createDate;
        return group;
    }

    /**
     * Reads the cached album list unless refreshLatestPictureId found new MediaStore IDs; in that
     * case it queries MediaStore again and replaces the cache.
     */
    private void loadAllSources(File external, File internal, List<PictureItem> files) {
        boolean useCache = !mediaStoreUpdated;
        if (useCache) {
            loadPictureAlbumList(files);
        } else {
            scanAllAndSave(external, internal, files);
        }
    }

    /**
     * Queries the external folder first, then the internal one. The combined list is sorted newest
     * first before it is saved as JSON.
     */
    private void scanAllAndSave(File external, File internal, List<PictureItem> files) {
        if (external != null && external.exists()) {
            loadFromMediaStore(external, files);
        }
        if (internal != null && internal.exists()) {
            loadFromMediaStore(internal, files);
        }
        sortByDate(files);
        String json = new GsonHelper().toJson(files);
        PreferenceHelper.put(context, "KEY_PICTURE_ALBUM_LIST_DATA_GSON", json);
    }

    /**
     * Adds each MediaStore image whose DATA path contains the folder path and whose file still
     * exists, taking the size from the file on disk. createDate comes from DATE_MODIFIED, which
     * MediaStore gives in seconds; isSameTimeWindow scales such ten-digit values. Any exception is
     * printed, and the items added before it stay in the list.
     */
    private void loadFromMediaStore(File root, List<PictureItem> files) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media._ID};
        // A substring LIKE match, so any image path that contains the folder path anywhere
        // matches.
        String selection = MediaStore.Images.Media.DATA + " LIKE '%" + root.getPath() + "%'";
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(uri, projection, selection, null, MediaStore.Images.Media._ID + " DESC");
            if (cursor == null || cursor.getColumnCount() == 0) return;
            cursor.moveToFirst();
            do {
                PictureItem item = new PictureItem();
                item.fileId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                item.createDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                File file = new File(item.path);
                if (file.exists()) {
                    item.fileSize = file.length();
                    files.add(item);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Orders newest first by createDate: with lhs 100 and rhs 200 the comparator returns 1, which
     * puts rhs ahead. Equal dates compare as 0, and Collections.sort is stable, so such items keep
     * their order. Sets the legacy merge sort system property for the whole process before
     * sorting.
     */
    private void sortByDate(List<PictureItem> files) {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        Collections.sort(files, new Comparator<PictureItem>() {
            @Override
            public int compare(PictureItem lhs, PictureItem rhs) {
                int cmp = 0;
                boolean bothValid = (lhs instanceof PictureItem) && (rhs instanceof PictureItem);
                if (bothValid && rhs.createDate != lhs.createDate) {
                    cmp = rhs.createDate > lhs.createDate ? 1 : -1;
                }
                return cmp;
            }
        });
    }

    /**
     * True only when refreshLatestPictureId has run and mediaStoreUpdated is false, either because
     * no IDs above the baseline were found or because resetAlbumCache cleared it since. In that
     * case scanPictures reuses the saved groups.
     */
    private boolean needsRescan() {
        return hasCacheMark && !mediaStoreUpdated;
    }

    /**
     * A missing or empty cache leaves files empty. A parse error is printed, and the items added
     * before it stay.
     */
    private void loadPictureAlbumList(List<PictureItem> files) {
        String json = PreferenceHelper.get(context, "KEY_PICTURE_ALBUM_LIST_DATA_GSON", null);
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONArray array = new JSONArray(json);
            parseItemsJson(array, files);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds pictures from the saved album JSON, and missing numeric fields read as 0. Thumbnail
     * paths are not read here; fillThumbnailPaths fills them later.
     */
    private void parseItemsJson(JSONArray array, List<PictureItem> files) throws JSONException {
        if (array == null || array.length() == 0) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            PictureItem file = new PictureItem();
            file.createDate = object.optLong("createDate");
            file.fileSize = object.optLong("fileSize");
            file.path = object.optString("path");
            file.fileId = object.optInt("fileId");
            files.add(file);
        }
    }

    /**
     * Appends saved groups to the given list and returns that same list. Any exception while
     * parsing is printed, and the list keeps the groups added so far.
     */
    public List<PictureItem> loadCachedGroups(List<PictureItem> groups) {
        String json = PreferenceHelper.get(context, "KEY_REPEAT_FILE_LIST_DATA_GSON", null);
        try {
            JSONArray array = new JSONArray(json);
            parseGroupsJson(array, groups);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groups;
    }

    /**
     * Keeps only groups with two or more children whose files still exist. Dropping a group or a
     * child sets dataDirty, and the filtered list is then saved over the cache.
     */
    private void parseGroupsJson(JSONArray array, List<PictureItem> groups) throws JSONException {
        dataDirty = false;
        if (array == null || array.length() == 0) return;
        for (int i = 0; i < array.length(); i++) {
            PictureItem group = new PictureItem();
            JSONObject object = array.getJSONObject(i);
            long date = object.optLong("createDate");
            JSONArray childArray = object.optJSONArray("childData");
            group.createDate = date;
            group.children = parseChildrenJson(childArray);
            if (group.children.size() > 1) {
                groups.add(group);
            } else {
                dataDirty = true;
            }
        }
        if (dataDirty) {
            saveRepeatFileList(groups);
        }
    }

    /**
     * Parses one group's children, skipping any whose file is gone and lowering the stored totals
     * for each one skipped. The totals are read from preferences on every call, so the decrements
     * add up across groups. Example: with stored size 5000 and count 3, a two-child group loses a
     * 1000-byte file, giving 4000 and 2; its lone 1500-byte survivor is then removed too, storing
     * 2500 and 1.
     */
    private List<PictureItem> parseChildrenJson(JSONArray array) {
        List<PictureItem> children = new ArrayList<>();
        if (array == null || array.length() == 0) return children;
        long sizeStat = PreferenceHelper.get(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_SIZE", 0L);
        int numStat = PreferenceHelper.get(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_NUM", 0);
        for (int i = 0; i < array.length(); i++) {
            PictureItem child = new PictureItem();
            JSONObject object = array.optJSONObject(i);
            child.thumbPath = object.optString("thumPath");
            child.path = object.optString("path");
            child.createDate = object.optLong("createDate");
            child.fileSize = object.optLong("fileSize");
            child.fileId = object.optInt("fileId");
            File file = new File(child.path);
            if (!file.exists()) {
                dataDirty = true;
                sizeStat -= child.fileSize;
                numStat--;
                continue;
            }
            children.add(child);
        }
        // A lone survivor is no longer a duplicate, so it also comes off the totals, and
        // parseGroupsJson drops its group.
        if (children.size() == 1) {
            subtractDuplicateStats(children.get(0), sizeStat, numStat);
            return children;
        }
        PreferenceHelper.put(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_SIZE", sizeStat);
        PreferenceHelper.put(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_NUM", numStat);
        return children;
    }

    private void subtractDuplicateStats(PictureItem survivor, long sizeStat, int numStat) {
        PreferenceHelper.put(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_SIZE", sizeStat - survivor.fileSize);
        PreferenceHelper.put(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_NUM", numStat - 1);
    }

    private File findDcimDir() {
        return new File(StorageHelper.getInternalRootPath(context) + "/DCIM");
    }

    private File findExternalDcimDir() {
        return new File(StorageHelper.getExternalRootPath() + "/DCIM");
    }

    /**
     * False when storage is not ready; otherwise true if either DCIM folder exists.
     */
    private boolean hasScannableDirectories(File external, File internal) {
        if (!StorageHelper.isStorageReady()) return false;
        boolean hasExternal = (external != null && external.exists());
        boolean hasInternal = (internal != null && internal.exists());
        return hasExternal || hasInternal;
    }

    /**
     * Reads _ID from the first row of a query sorted by _ID descending, which is the largest image
     * ID under the folder. Returns 0 when the folder is missing or nothing matches. When that ID
     * is above the stored baseline, deleteStaleThumbnails runs for the newer images. An exception
     * returns whatever ID was read before it.
     */
    private long queryLatestPictureId(File root) {
        long oldId = PreferenceHelper.get(context, "KEY_ALBUM_PICTURE_NEWS_ID", 0L);
        if (root == null || !root.exists()) return 0L;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection1 = new String[]{" max(_id) ", MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        String[] projection2 = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        String selection1 = MediaStore.Images.Media.DATA + " LIKE '%" + root.getPath() + "%'";
        // Narrows the query to images added after the baseline; for example, a baseline of 40
        // selects IDs from 41 up.
        String selection2 = MediaStore.Images.Media.DATA + " LIKE '%" + root.getPath() + "%' AND " + MediaStore.Images.Media._ID + " > " + oldId;
        long freshId = 0L;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection1, selection1, null, MediaStore.Images.Media._ID + " DESC");
            if (cursor == null || cursor.getCount() == 0) return 0L;
            if (cursor.moveToFirst()) {
                freshId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            }
            // With no new images, mediaStoreUpdated is left as it was.
            if (freshId <= oldId) return freshId;
            deleteStaleThumbnails(cursor, uri, selection2, projection2);
            return freshId;
        } catch (Exception ignored) {
            return freshId;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Marks MediaStore as updated, closes the first cursor and queries again for images newer than
     * the baseline. Each of their paths goes to deleteThumbnailForPath.
     */
    private void deleteStaleThumbnails(Cursor cursor, Uri uri, String selection, String[] projection) {
        mediaStoreUpdated = true;
        if (cursor != null) {
            cursor.close();
        }
        cursor = context.getContentResolver().query(uri, projection, selection, null, MediaStore.Images.Media._ID + " DESC");
        if (cursor == null) return;
        try {
            if (cursor.getCount() == 0) return;
            if (!cursor.moveToFirst()) return;
            do {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                deleteThumbnailForPath(context.getContentResolver(), path);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
    }

    /**
     * For a path ending in .jpg in any letter case, finds its image ID and asks MediaStore for its
     * MINI_KIND thumbnail, decoded as ARGB_8888. Other extensions are ignored, and exceptions are
     * printed.
     */
    private void deleteThumbnailForPath(ContentResolver resolver, String path) {
        if (!path.toLowerCase().endsWith(".jpg")) return;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        String selection = MediaStore.Images.Media.DATA + " = ?";
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, selection, new String[]{path}, null);
            if (cursor == null || cursor.getCount() == 0) return;
            cursor.moveToFirst();
            String imageId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            if (!TextUtils.isEmpty(imageId)) {
                MediaStore.Images.Thumbnails.getThumbnail(resolver, Long.valueOf(imageId), MediaStore.Images.Thumbnails.MINI_KIND, opts);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the DATA path of the first thumbnail row for the image ID. Returns null for ID 0 or
     * when no row matches, and on an exception it returns whatever was read before it.
     */
    public String getThumbnailPath(int imageId) {
        Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Images.Thumbnails.DATA};
        String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(imageId)};
        if (imageId == 0) return null;
        String result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null || cursor.getColumnCount() == 0) return null;
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
            }
            return result;
        } catch (Exception e) {
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Both hash strings must be non-empty; otherwise NO_MATCH_DISTANCE keeps the pair apart.
     */
    private int getHashDistance(String source, String target) {
        String hashA = computePerceptualHash(source);
        String hashB = computePerceptualHash(target);
        boolean invalid = TextUtils.isEmpty(hashA) || TextUtils.isEmpty(hashB);
        return invalid ? NO_MATCH_DISTANCE : hammingDistance(hashA, hashB);
    }

    // Average hash of an 8x8 grayscale copy, written as hex digits.
    private String computePerceptualHash(String path) {
        // Returns null when the file cannot be decoded, which getHashDistance treats as no match.
        Bitmap bitmap = BitmapFactory.decodeFile(path, null);
        if (bitmap == null) return null;
        Bitmap scaled = scaleBitmap(bitmap, HASH_SIZE, HASH_SIZE);
        int[] gray = new int[HASH_SIZE * HASH_SIZE];
        for (int row = 0; row < HASH_SIZE; row++) {
            for (int col = 0; col < HASH_SIZE; col++) {
                int pixel = scaled.getPixel(row, col);
                gray[row * HASH_SIZE + col] = toGray(pixel);
            }
        }
        // Pixels at or above the truncated average become 1 and the rest become 0, giving 64 bits.
        int avg = averageOf(gray);
        int[] bits = new int[gray.length];
        int idx = 0;
        while (idx < bits.length) {
            if (gray[idx] >= avg) {
                bits[idx] = 1;
            } else {
                bits[idx] = 0;
            }
            idx++;
        }
        StringBuffer hex = new StringBuffer();
        int cursor = 0;
        while (cursor < bits.length) {
            // Packs four bits with the first one most significant: 1, 0, 1, 1 gives 8 + 0 + 2 + 1
            // = 11, written as b. The 64 bits give 16 hex digits.
            int value = bits[cursor] * (int) Math.pow(2, 3)
                    + bits[cursor + 1] * (int) Math.pow(2, 2)
                    + bits[cursor + 2] * (int) Math.pow(2, 1)
                    + bits[cursor + 3];
            hex.append(hexDigit(value));
            cursor += 4;
        }
        return hex.toString();
    }

    /**
     * Scales by the ratio of target size to source size. For example, an 800 by 600 bitmap gets
     * factors of 0.01 and about 0.0133, giving 8 by 8, with filtering on.
     */
    private Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = newWidth / (float) width;
        float scaleHeight = newHeight / (float) height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    /**
     * Sums into a float and truncates the mean: 10, 11 and 12 give 11, while 10 and 11 give 10.
     */
    private int averageOf(int[] numbers) {
        float sum = 0;
        for (int i = 0; i < numbers.length; i++) {
            sum += numbers[i];
        }
        return (int) (sum / numbers.length);
    }

    /**
     * Counts positions where the hex digits differ, not differing bits, so two 16-digit hashes are
     * between 0 and 16 apart. The loop runs over the left string's length.
     */
    private int hammingDistance(String left, String right) {
        int diff = 0;
        int length = left.length();
        int i = 0;
        while (i < length) {
            if (left.charAt(i) != right.charAt(i)) {
                diff++;
            }
            i++;
        }
        return diff;
    }

    /**
     * Weighted sum 0.3 R + 0.59 G + 0.11 B, truncated. For example, 0xFF8040 gives 76.5 + 75.52 +
     * 7.04 = 159.06, so 159.
     */
    private int toGray(int rgb) {
        double r = ((rgb >> 16) & 0xFF) * 0.3;
        double g = ((rgb >> 8) & 0xFF) * 0.59;
        double b = (rgb & 0xFF) * 0.11;
        return (int) (r + g + b);
    }

    /**
     * Maps 0 to 15 to a lowercase hex digit; computePerceptualHash only passes four-bit values,
     * which fall in that range.
     */
    private char hexDigit(int num) {
        switch (num) {
            case 0:
                return '0';
            case 1:
                return '1';
            case 2:
                return '2';
            case 3:
                return '3';
            case 4:
                return '4';
            case 5:
                return '5';
            case 6:
                return '6';
            case 7:
                return '7';
            case 8:
                return '8';
            case 9:
                return '9';
            case 10:
                return 'a';
            case 11:
                return 'b';
            case 12:
                return 'c';
            case 13:
                return 'd';
            case 14:
                return 'e';
            case 15:
                return 'f';
        }
        return 32;
    }

    /**
     * Deletes each picture's file and, when a thumbnail path is set, that file as well; files
     * already gone are skipped.
     */
    private void deleteGroupFiles(List<PictureItem> files) {
        for (PictureItem file : files) {
            File sourceFile = new File(file.path);
            if (sourceFile.exists()) {
                sourceFile.delete();
            }
            if (file.thumbPath == null) continue;
            File thumbFile = new File(file.thumbPath);
            if (thumbFile.exists()) {
                thumbFile.delete();
            }
        }
    }

    /**
     * Takes a snapshot of the counters and hands the throttle task to ThreadPoolHelper. It then
     * decides from progressEnabled, which may not yet reflect the task just handed off. A finished
     * report always goes through. onProgressUpdate is called directly, so it runs on the scanning
     * thread.
     */
    private void publishProgress(ScanTask task, boolean finished) {
        ScanProgress progress = new ScanProgress();
        progress.finished = finished;
        progress.duplicateCount = duplicateCount;
        progress.duplicateSize = duplicateSize;
        throttleProgressUpdate();
        boolean allow = progressEnabled || finished;
        if (!allow) return;
        task.onProgressUpdate(progress);
    }

    /**
     * Clears progressEnabled and sets it again only when at least 100 ms have passed since the
     * last allowed update. For example, with a previous time of 1000, a current time of 1050 gives
     * 50 and leaves it off. A current time of 1120 gives 120, turns it on and moves
     * previousScanTime to 1120.
     */
    private void throttleProgressUpdate() {
        ThreadPoolHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                progressEnabled = false;
                lastScanTime = System.currentTimeMillis();

                long elapsed = lastScanTime - previousScanTime;
                if (elapsed < MILLIS_PER_SECOND / 10) {
                    return;
                }
                previousScanTime = lastScanTime;
                progressEnabled = true;
            }
        });
    }

    private void countDuplicate(PictureItem file) {
        duplicateSize += file.fileSize;
        duplicateCount++;
    }

    /**
     * Reverses countDuplicate for a child that processScannedList removes.
     */
    private void removeDuplicate(PictureItem file) {
        duplicateSize -= file.fileSize;
        duplicateCount--;
    }

    /**
     * Stores the group list as JSON under the key that loadCachedGroups reads.
     */
    private void saveRepeatFileList(List<PictureItem> files) {
        String json = new GsonHelper().toJson(files);
        PreferenceHelper.put(context, "KEY_REPEAT_FILE_LIST_DATA_GSON", json);
    }

    public boolean isLoadedFromCache() {
        return loadedFromCache;
    }

    public void addListener(String key, ScanListeners.ScanListener listener) {
        listeners.put(key, listener);
    }

    public void removeListener(String key) {
        listeners.remove(key);
    }

    /**
     * Runs ListLoader on a new thread; the callback receives the processed list through
     * ListLoadCallback.
     */
    public void startLoadingAsync(List<PictureItem> scannedFiles, ScanListeners.ScanListener callback) {
        new Thread(new ListLoader(this, scannedFiles, callback)).start();
    }

    /**
     * Applies the delete marks, starting from the stored totals. Every toDelete child moves out of
     * its group and is subtracted from the totals. scannedFiles is then rewritten in place with
     * one copy per group that kept at least one child, and groups left with a single child stay.
     * The totals and the new list are saved afterwards.
     */
    public void processScannedList(List<PictureItem> scannedFiles) {
        duplicateCount = PreferenceHelper.get(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_NUM", 0);
        duplicateSize = PreferenceHelper.get(context, "KEY_ALBUM_REPEAT_PICTURE_FILE_SIZE", 0L);

        boolean hasScanned = scannedFiles != null && scannedFiles.size() != 0;
        // With nothing to process, duplicateFiles and deletedIds keep the values they already had.
        if (!hasScanned) return;
        List<PictureItem> retained = new ArrayList<>();
        StringBuilder deletedIdsBuilder = new StringBuilder();
        duplicateFiles = new ArrayList<>();
        splitDuplicates(scannedFiles, deletedIdsBuilder, duplicateFiles, retained);
        // "12,15," splits into ["12", "15"]; the trailing empty entry is dropped by split. With no
        // child to delete there are no IDs.
        deletedIds = builderToIds(deletedIdsBuilder);
        replaceList(scannedFiles, retained);
        saveDuplicateStats();
        saveRepeatFileList(scannedFiles);
    }

    /**
     * Each group copy gets the original date and only the surviving children. For example,
     * children a, b and c with b marked give a copy holding a and c; b goes to outDuplicates, and
     * b's ID plus a comma goes into the builder.
     */
    private void splitDuplicates(List<PictureItem> source, StringBuilder deletedIds, List<PictureItem> outDuplicates, List<PictureItem> outKept) {
        for (PictureItem group : source) {
            PictureItem clone = new PictureItem();
            clone.createDate = group.createDate;
            clone.children = new ArrayList<>();
            for (PictureItem child : group.children) {
                if (child.toDelete) {
                    removeDuplicate(child);
                    deletedIds.append(child.fileId + ",");
                    outDuplicates.add(child);
                } else {
                    clone.children.add(child);
                }
            }
            // A group whose children were all marked disappears from the result.
            boolean hasKept = clone.children.size() > 0;
            if (hasKept) {
                outKept.add(clone);
            }
        }
    }

    private String [] builderToIds(StringBuilder ids){
        return ids.length() == 0 ? new String[0] : ids.toString().split(",");
    }

    /**
     * Clears target and copies source into it, so anyone holding target sees the new contents.
     */
    private void replaceList(List<PictureItem> target, List<PictureItem> source) {
        target.clear();
        if (source == null || source.size() == 0) return;
        for (PictureItem value : source) {
            target.add(value);
        }
    }

    private void deleteThumbnailsIfAny(String[] ids) {
        boolean hasIds = ids != null && ids.length != 0;
        if (!hasIds) return;
        deleteThumbnailRows(ids);
    }

    /**
     * Builds one IN clause for all the IDs, so 12 and 15 give "image_id in  ( 12 , 15 ) ", and
     * deletes the matching thumbnail rows in a single call.
     */
    private void deleteThumbnailRows(String[] ids) {
        Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        StringBuffer query = new StringBuffer();

        for (int index = 0; index < ids.length; index++) {
            boolean first = index == 0;
            if (first) {
                query.append("image_id in  ( " + ids[index]);
            } else {
                query.append(" , " + ids[index]);
            }
            boolean last = index == ids.length - 1;
            if (last) {
                query.append(" ) ");
            }

        }
        context.getContentResolver().delete(uri, query.toString(), null);
    }

    public List<PictureItem> getResultGroups() {
        return similarGroups;
    }

    /**
     * These static accessors let ListLoader reach the manager's results and its private delete
     * helpers.
     */
    public static List getDuplicateFiles(SimilarPictureManager manager) {
        return manager.duplicateFiles;
    }

    public static String[] getDeletedIds(SimilarPictureManager manager) {
        return manager.deletedIds;
    }

    public static void deleteGroupFilesOf(SimilarPictureManager manager, List files) {
        manager.deleteGroupFiles(files);
    }

    public static void deleteThumbnailsOf(SimilarPictureManager manager, String[] ids){
        manager.deleteThumbnailsIfAny(ids);
    }

    /**
     * Runs on the ScanTask thread, first replacing similarGroups with an empty list, and returns
     * that list on every path. Exits early with no groups when storage is not ready or neither
     * DCIM folder exists. When needsRescan holds, it loads the saved groups instead of hashing.
     * Otherwise it resets the stored totals, looks up thumbnails, groups the pictures and saves
     * the groups and totals. scanning is set at the start and cleared before each return.
     */
    private List<PictureItem> scanPictures(ScanTask task) {
        scanning = true;
        resetScanState();
        similarGroups = new ArrayList<>();
        if (!StorageHelper.isStorageReady()) {
            scanning = false;
            return similarGroups;
        }
        File externalDcimDir = findExternalDcimDir();
        File internalDcimDir = findDcimDir();
        if (!externalDcimDir.exists() && !internalDcimDir.exists()) {
            scanning = false;
            return similarGroups;
        }
        scannedFiles = new ArrayList<>();
        loadAllSources(externalDcimDir, internalDcimDir, scannedFiles);
        if (needsRescan()) {
            scanning = false;
            loadedFromCache = true;
            // Parsed groups carry neither keep flags nor sizes, so markRetainedItems and
            // sumGroupSizes are applied to them again.
            loadCachedGroups(similarGroups);
            markRetainedItems();
            sumGroupSizes();
            return similarGroups;
        }
        // Comes after loadAllSources and needsRescan have read mediaStoreUpdated, because it may
        // clear that flag.
        resetAlbumCache();
        fillThumbnailPaths(scannedFiles);
        groupPictures(task, similarGroups, scannedFiles);
        saveRepeatFileList(similarGroups);
        saveDuplicateStats();
        scanning = false;
        return similarGroups;
    }

    /**
     * AsyncTask whose params are unused; the listeners get the shared similarGroups field, which
     * is the same list doInBackground returns.
     */
    public class ScanTask extends AsyncTask<String, ScanProgress, List<PictureItem>> {

        @Override
        public List<PictureItem> doInBackground(String... params) {
            return scanPictures(this);
        }

        /**
         * Reached from the scanning thread through publishProgress, so each listener call is
         * posted to the UI thread. The listener is looked up by key only when the posted call
         * runs, and is skipped if it was removed by then.
         */
        @Override
        public void onProgressUpdate(ScanProgress... progresses) {
            final ScanProgress progress = progresses[0];
            Log.d("SimilarPictureManager", progress.toString());
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            // Posts one runnable per key present at this moment, so a key added later misses this
            // update.
            for (final String key : listeners.keySet()) {
                UiThreadRunner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ScanListeners.ScanListener listener = listeners.get(key);
                        if (listener != null) listener.onProgress(progress, similarGroups);
                    }
                });
            }
        }

        @Override
        public void onPostExecute(List<PictureItem> results) {
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            for (ScanListeners.ScanListener callback : listeners.values()) {
                callback.onFinished(similarGroups);
            }
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onPreExecute() {
        }
    }

}
