/*
 * Background job, started by SimilarPictureManager.startLoadingAsync, that applies the delete
 * marks to a scanned group list. It then hands that same list, rewritten in place, to the listener
 * through a ListLoadCallback posted with UiThreadRunner.
 */
package com.brivivan.similarpicture;

import java.util.List;

public class ListLoader implements Runnable {
    public final SimilarPictureManager manager;
    public final List items;
    public final ScanListeners.ScanListener listener;

    public ListLoader(SimilarPictureManager manager, List items, ScanListeners.ScanListener listener) {
        super();
        this.manager = manager;
        this.items = items;
        this.listener = listener;
    }

    @Override public void run() {
        // Must come first, because it fills the manager's duplicateFiles and deletedIds, and the
        // next two lines read them.
        manager.processScannedList(this.items);
        SimilarPictureManager.deleteGroupFilesOf(manager, SimilarPictureManager.getDuplicateFiles(manager));
        SimilarPictureManager.deleteThumbnailsOf(manager, SimilarPictureManager.getDeletedIds(manager));
        // The callback reads this loader's items, so the listener gets the list that
        // processScannedList just rewrote.
        UiThreadRunner.runOnUiThread(new ListLoadCallback(this));
    }

}
