/*
 * Shows one cell per picture of a category, flattened newest day first, each with a thumbnail and
 * a check box. setData must come before any check, because a check changes the item, the one group
 * that holds it, and the category before it tells the listener. Binding a recycled cell sets its
 * box without counting it as a user's check.
 */
package com.brivivan.similarpicture;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.brivivan.victory.clean.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell a picture, newest day first. A user's check updates the item, its group and the category,
 * then reaches the listener; binding a cell is no check.
 */
public class WXImageAdapter extends RecyclerView.Adapter<WXImageAdapter.ImageHolder> {

    public Context context;
    public CompoundButton.OnCheckedChangeListener listener;
    public WXFileCategory category;
    /**
     * The list starts empty, so the count is 0 until setData gives it data.
     */
    public List<WXFileItem> items = new ArrayList<>();
    public int thumbnailPx;

    /**
     * The type names the kind of file; this adapter shows pictures.
     */
    public WXImageAdapter(Context context, int type, CompoundButton.OnCheckedChangeListener listener) {
        this.context = context;
        this.listener = listener;
        // The thumbnail size is 110 dp in pixels, used as the minimum shorter side for decoding.
        thumbnailPx = DimenUtils.dpToPx(context, 110);
    }

    /**
     * The key is the category's key in CleanDataManager.fileCategories.
     */
    public void setData(WXFileCategory category, int key) {
        this.category = category;
        // This takes a snapshot. Items added to the category later do not appear until setData is
        // called again.
        items = CleanDataManager.listItems(category);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageHolder(LayoutInflater.from(context).inflate(R.layout.item_wx_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        final WXFileItem item = items.get(position);
        // The thumbnail is decoded from the file on the calling thread at each bind, with no
        // caching.
        holder.image.setImageBitmap(CleanDataManager.decodeThumbnail(item.getPath(), thumbnailPx));
        // The old listener is removed first, so setChecked on a reused cell does not call
        // onItemChecked. Otherwise the sizes would be added or taken away a second time.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(item.isSelected());
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onItemChecked(item, buttonView, isChecked);
            }
        });
    }

    private void onItemChecked(WXFileItem item, CompoundButton buttonView, boolean isChecked) {
        item.setSelected(isChecked);
        // The change is signed: for example, checking a 2048-byte item adds 2048 and unchecking
        // takes 2048 off.
        long change = isChecked ? item.getSize() : -item.getSize();
        SparseArray<WXFileGroup> groups = category.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            WXFileGroup group = groups.valueAt(i);
            // contains uses object identity here, and each scanned item sits in one group, so only
            // that group's selected size changes.
            if (group.getItems().contains(item)) {
                group.setSelectedSize(group.getSelectedSize() + change);
            }
        }
        category.setSelectedSize(category.getSelectedSize() + change);
        // The listener runs after all sizes are updated, so it reads the new totals. The listener
        // must not be null.
        listener.onCheckedChanged(buttonView, isChecked);
    }

    public static class ImageHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public CheckBox check;

        public ImageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_wx_image);
            check = itemView.findViewById(R.id.cb_wx_image);
        }
    }
}
