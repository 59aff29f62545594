/*
 * Tests for the WeChat picture-cleaning screen, run under Robolectric. Setup writes three
 * pictures, opens the launcher, clicks its pictures row and builds WXImageActivity from the intent
 * that click started. Each test clicks grid cells, the select-all box or the clean button. It then
 * checks the selection state in the shared static CleanDataManager category and its groups, along
 * with the cell check boxes, the button background and the files on disk.
 */
package com.brivivan.victory.clean.wxclean;

import static com.brivivan.victory.clean.wxclean.CleanWXFileActivityTest.DAY;
import static com.brivivan.victory.clean.wxclean.CleanWXFileActivityTest.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.widget.CheckBox;

import com.brivivan.similarpicture.CleanConfirmDialog;
import com.brivivan.similarpicture.CleanDataManager;
import com.brivivan.similarpicture.WXFileCategory;
import com.brivivan.similarpicture.WXFileGroup;
import com.brivivan.similarpicture.WXFileItem;
import com.brivivan.victory.clean.R;
import com.brivivan.victory.clean.StartApp;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WXImageActivityTest {

    public long totalSize;
    public WXImageActivity activity;
    public WXFileCategory category;

    /**
     * Two pictures of today and one of three days ago, opened from the launcher's pictures row.
     */
    @Before
    public void openPictures() throws Exception {
        // Both today files get the same timestamp so they land in one group, while the old file,
        // three days earlier, lands in another.
        long now = System.currentTimeMillis();
        totalSize = writePicture("today1.jpg", now) + writePicture("today2.png", now)
                + writePicture("old/old.jpg", now - 3 * DAY);
        CleanWXFileActivity launcher = StartApp.launch();
        launcher.layoutImgClean.performClick();
        // getNextStartedActivity returns the intent recorded by the launcher click, and setup()
        // drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(WXImageActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Idling runs any work posted to the main looper during startup, so the list and category
        // are filled before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // The category is static state owned by CleanDataManager, so the tests see the same object
        // the activity updates.
        category = CleanDataManager.fileCategories.get(5);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a cell that is not laid out; this works
     * because all three cells fit on screen.
     */
    private CheckBox cell(int position) {
        return activity.mCleanListView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cb_wx_image);
    }

    private int buttonBackground() {
        // getCreatedFromResId reports which drawable resource the background was inflated from, so
        // the tests compare button states by resource id.
        return shadowOf(activity.mCleanButton.getBackground()).getCreatedFromResId();
    }

    @Test
    public void checksUpdateSizesBoxAndButton() {
        assertEquals(3, ((GridLayoutManager) activity.mCleanListView.getLayoutManager()).getSpanCount());
        assertEquals(3, activity.imageAdapter.getItemCount());

        cell(0).performClick();
        WXFileItem first = activity.imageAdapter.items.get(0);
        assertTrue(first.isSelected());
        assertEquals(first.getSize(), category.getSelectedSize());
        // The first item belongs to the group at the last index of the groups array, and selecting
        // it adds its size to that group alone.
        assertEquals(first.getSize(), category.getGroups().valueAt(category.getGroups().size() - 1).getSelectedSize());
        assertFalse(activity.mSelectAll.isChecked());
        // The pressed background appears as soon as one item is selected.
        assertEquals(R.drawable.default_button_press, buttonBackground());

        cell(1).performClick();
        cell(2).performClick();
        // The select-all box becomes checked only once every one of the three items is selected.
        assertTrue(activity.mSelectAll.isChecked());

        cell(0).performClick();
        assertFalse(first.isSelected());
        // Unselecting one item subtracts its size and clears select-all: the selected size becomes
        // total minus the first item's size.
        assertEquals(category.getTotalSize() - first.getSize(), category.getSelectedSize());
        assertFalse(activity.mSelectAll.isChecked());
    }

    @Test
    public void selectAllSelectsAndClearsEveryItem() {
        activity.mSelectAll.performClick();
        // Idle so that any refresh the select-all click posted has run before the cells are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(category.getTotalSize(), category.getSelectedSize());
        for (int i = 0; i < category.getGroups().size(); i++) {
            WXFileGroup group = category.getGroups().valueAt(i);
            assertEquals(group.getTotalSize(), group.getSelectedSize());
        }
        for (int i = 0; i < 3; i++) {
            assertTrue(activity.imageAdapter.items.get(i).isSelected());
            assertTrue(cell(i).isChecked());
        }
        assertEquals(R.drawable.default_button_press, buttonBackground());

        activity.mSelectAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, category.getSelectedSize());
        for (int i = 0; i < 3; i++) {
            assertFalse(activity.imageAdapter.items.get(i).isSelected());
            assertFalse(cell(i).isChecked());
        }
        assertEquals(R.drawable.default_button_normal, buttonBackground());
    }

    @Test
    public void cleanDeletesTheSelectedPictures() {
        WXFileItem kept = activity.imageAdapter.items.get(1);
        File today = new File(activity.imageAdapter.items.get(0).getPath());
        cell(0).performClick();
        cell(2).performClick();
        activity.mCleanButton.performClick();
        CleanConfirmDialog dialog = (CleanConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text counts the selected items, here 2.
        assertEquals("Delete 2 selected pictures?", dialog.countView.getText().toString());

        dialog.findViewById(R.id.btn_clean_confirm_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertFalse(today.exists());
        assertTrue(new File(kept.getPath()).exists());
        // Item 2 is the old picture, so it is checked by its path under the WeChat folder.
        assertFalse(new File(StartApp.weChatFolder(), "old/old.jpg").exists());
        // The old picture was the only item in its group, so deleting it drops that group. Today's
        // group keeps only the unselected item, so the category and group totals both equal that
        // item's size.
        assertEquals(1, category.getGroups().size());
        assertEquals(kept.getSize(), category.getTotalSize());
        assertEquals(kept.getSize(), category.getGroups().valueAt(0).getTotalSize());
        assertEquals(0, category.getSelectedSize());
        assertEquals(1, activity.imageAdapter.getItemCount());
        // A child count of 1 shows the list was laid out again after the delete, not just that the
        // adapter count changed.
        assertEquals(1, activity.mCleanListView.getChildCount());
        assertFalse(activity.mSelectAll.isChecked());
        assertEquals(R.drawable.default_button_normal, buttonBackground());
    }

    @Test
    public void cleanAsksFirstAndCancelDeletesNothing() {
        activity.mCleanButton.performClick();
        // With nothing selected, the clean button opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        cell(0).performClick();
        activity.mCleanButton.performClick();
        CleanConfirmDialog dialog = (CleanConfirmDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_clean_confirm_cancel).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(new File(activity.imageAdapter.items.get(0).getPath()).exists());
        assertEquals(3, activity.imageAdapter.getItemCount());
        // After a cancel, the category total still equals the bytes written in setup.
        assertEquals(totalSize, category.getTotalSize());
    }
}
