/*
 * Shows the pictures stored under key 5 of CleanDataManager.fileCategories in a three-column grid
 * and deletes the ones chosen. WXImageAdapter draws the category and gets this activity as a
 * listener argument. onCheckedChanged keeps the select-all box and the clean button's background
 * in step with the selected size. The select-all box writes selection into the category, every
 * group and every item. The clean button opens CleanConfirmDialog with the selected count, and
 * agree then deletes the files and lowers the shared sizes.
 */
package com.brivivan.victory.clean.wxclean;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;

import com.brivivan.similarpicture.BasePresenter;
import com.brivivan.similarpicture.CleanConfirmDialog;
import com.brivivan.similarpicture.CleanDataManager;
import com.brivivan.similarpicture.ClickTracker;
import com.brivivan.similarpicture.DimenUtils;
import com.brivivan.similarpicture.WXFileCategory;
import com.brivivan.similarpicture.WXFileGroup;
import com.brivivan.similarpicture.WXFileItem;
import com.brivivan.similarpicture.WXImageAdapter;
import com.brivivan.victory.clean.R;
import com.brivivan.victory.clean.base.BaseActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class WXImageActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, CleanConfirmDialog.CleanConfirmListener {

    @BindView(R.id.clean_list)
    public RecyclerView mCleanListView;

    @BindView(R.id.select_all)
    public CheckBox mSelectAll;

    @BindView(R.id.select_all_layout)
    public View mSelectAllLayout;

    @BindView(R.id.button_bottom)
    public View mCleanBottom;

    @BindView(R.id.clean_button)
    public TextView mCleanButton;

    public WXImageAdapter imageAdapter;
    public CleanConfirmDialog cleanDialog;

    /**
     * Counts selected files, not bytes, for the dialog. A missing category gives 0, and groups
     * with a null item list are skipped.
     */
    private int getSelectedCount() {
        int selectedCount = 0;
        WXFileCategory category = CleanDataManager.fileCategories.get(5);
        if (category == null) {
            return selectedCount;
        }
        SparseArray<WXFileGroup> groupList = category.getGroups();
        for (int i = groupList.size() - 1; i >= 0; i--) {
            WXFileGroup fileGroup = groupList.valueAt(i);
            List<WXFileItem> wxFileItems = fileGroup.getItems();
            if(null == wxFileItems){
                continue;
            }
            for (WXFileItem item : wxFileItems) {
                if (item.isSelected()) {
                    selectedCount++;
                }
            }
        }
        return selectedCount;
    }

    @Override
    public void initData() {
        // May be null if nothing is stored under key 5. It is handed to the adapter as it is.
        WXFileCategory category = CleanDataManager.fileCategories.get(5);
        imageAdapter.setData(category, 5);
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void initView() {
        imageAdapter = new WXImageAdapter(WXImageActivity.this, 0, this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        mCleanListView.setLayoutManager(gridLayoutManager);
        // 4 dp on every side of each cell, so neighbouring cells end up 8 dp apart.
        mCleanListView.addItemDecoration(new SpacingItemDecoration(this, 4));
        mCleanListView.setAdapter(imageAdapter);

        mSelectAll.setOnClickListener(this);
        mCleanButton.setOnClickListener(this);
        mCleanBottom.setOnClickListener(this);

        // This activity is the dialog's listener, so agree or cancel runs when the user answers.
        cleanDialog = new CleanConfirmDialog(this, true);
        cleanDialog.setListener(this);
    }

    @Override
    public int initLayoutId() {
        return R.layout.activity_wx_image_clean;
    }

    @Override
    public BasePresenter initPresenter() {
        return null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ClickTracker.trackCheckedChange(buttonView, isChecked);
        WXFileCategory category = CleanDataManager.fileCategories.get(5);
        if (category == null) {
            return;
        }
        // Compares bytes, not counts: the box is ticked only when the selected size equals the
        // total size.
        mSelectAll.setChecked(category.getSelectedSize() == category.getTotalSize());
        mCleanButton.setBackgroundResource(category.getSelectedSize() == 0 ? R.drawable.default_button_normal : R.drawable.default_button_press);
    }

    @Override
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        WXFileCategory category = CleanDataManager.fileCategories.get(5);
        switch (v.getId()) {
            case R.id.select_all:
                if (null == category) {
                    return;
                }
                // A CheckBox toggles before its click listener runs, so isChecked already gives
                // the new state.
                if (mSelectAll.isChecked()) {
                    category.setSelectedSize(category.getTotalSize());
                } else {
                    category.setSelectedSize(0);
                }

                // Selection is written at all three levels so category, group and item agree.
                // Group sizes are set to their totals, not summed from their items.
                for (int j = 0; j < category.getGroups().size(); j++) {
                    WXFileGroup group = category.getGroups().valueAt(j);
                    if (mSelectAll.isChecked()) {
                        group.setSelectedSize(group.getTotalSize());
                    } else {
                        group.setSelectedSize(0);
                    }
                    for (WXFileItem item : group.getItems()) {
                        item.setSelected(mSelectAll.isChecked());
                    }
                }
                mCleanButton
				.setBackgroundResource(category.getSelectedSize() == 0 ? R.drawable.default_button_normal : R.drawable.default_button_press);
                imageAdapter.notifyDataSetChanged();
                break;
            case R.id.clean_button:
                // A selected size of zero or less leaves the dialog closed.
                if (null == category || category.getSelectedSize() <= 0) {
                    return;
                }
                // The dialog gets a number of files, found by walking every item.
                cleanDialog.setCount(getSelectedCount());
                cleanDialog.show();
                break;
            default:
                break;
        }

    }

    /**
     * Deletes the selected pictures, drops them from their groups (and emptied groups from the
     * category), lowers the sizes and refreshes the grid, the box and the button.
     */
    @Override
    public void agree() {
        // Groups are walked from the last index down, so removeAt(i) does not shift the indices
        // still to be visited.
        WXFileCategory category = CleanDataManager.fileCategories.get(5);
        SparseArray<WXFileGroup> groupList = category.getGroups();
        for (int i = groupList.size() - 1; i >= 0; i--) {
            WXFileGroup fileGroup = groupList.valueAt(i);
            // Items are removed through the iterator, which keeps the walk valid while the list
            // shrinks.
            Iterator<WXFileItem> iterator = fileGroup.getItems().iterator();
            while (iterator.hasNext()) {
                WXFileItem item = iterator.next();
                if (item.isSelected()) {
                    new File(item.getPath()).delete();
                    iterator.remove();
                    // Example: deleting a 300 KB item from a 1 MB group lowers both the group
                    // total and the category total by 300 KB.
                    fileGroup.setTotalSize(fileGroup.getTotalSize() - item.getSize());
                    category.setTotalSize(category.getTotalSize() - item.getSize());
                }
            }
            // Every selected item has been removed, so nothing in this group is still selected.
            fileGroup.setSelectedSize(0);
            if (fileGroup.getItems().isEmpty()) {
                groupList.removeAt(i);
            }
        }
        category.setSelectedSize(0);

        // The adapter is given the category again, because its groups and items have changed.
        imageAdapter.setData(category, 5);
        imageAdapter.notifyDataSetChanged();
        mSelectAll.setChecked(false);
        mCleanButton.setBackgroundResource(R.drawable.default_button_normal);
    }

    @Override
    public void cancel() {

    }

    /**
     * Gives every grid cell the same offset on all four sides. The dp value is converted to pixels
     * once, in the constructor.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        public int spacing;

        public SpacingItemDecoration(Context context, int spacing) {
            this.spacing = DimenUtils.dpToPx(context, spacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(spacing, spacing, spacing, spacing);
        }

    }

}
