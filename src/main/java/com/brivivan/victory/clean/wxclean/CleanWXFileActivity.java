/*
 * Shows three rows for pictures, videos and other files. The rows share the same child ids, so
 * each child view is looked up inside its own row. initView wires the rows and sets their titles
 * and icons. initData scans pictures on a worker thread and hands the result back to the UI
 * thread, where showImages stores it in CleanDataManager.fileCategories and fills the pictures
 * row. Tapping the pictures row opens WXImageActivity, which reads the category back from that
 * same map, so the pictures only appear there once the scan has stored them.
 */
package com.brivivan.victory.clean.wxclean;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.brivivan.similarpicture.BasePresenter;
import com.brivivan.similarpicture.CleanDataManager;
import com.brivivan.similarpicture.ClickTracker;
import com.brivivan.similarpicture.DimenUtils;
import com.brivivan.similarpicture.WXFileCategory;
import com.brivivan.similarpicture.WXFileItem;
import com.brivivan.victory.clean.R;
import com.brivivan.victory.clean.base.BaseActivity;
import com.brivivan.victory.clean.widget.HeaderView;
import com.brivivan.victory.clean.widget.PWheel;

import java.util.List;

public class CleanWXFileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned by CleanWXFileActivity_ViewBinding. The plain fields under each bound row are found
     * inside that row in initView.
     */
    @BindView(R.id.wx_file_header)
    public HeaderView mHeaderView;

    @BindView(R.id.wx_image_clean)
    public LinearLayout layoutImgClean;
    /**
     * Child views of the pictures row. showImages fills the value, the thumbnails and the more
     * badge.
     */
    public TextView imgTitle;
    public TextView imgValue;
    public PWheel imgLoading;
    public LinearLayout imgGroup;
    public ImageView imgIcon1;
    public ImageView imgIcon2;
    public ImageView imgIcon3;
    public ImageView imgIcon4;
    public RelativeLayout imgMoreLayout;
    public TextView imgMoreText;

    @BindView(R.id.wx_video_clean)
    public LinearLayout layoutVideoClean;
    /**
     * Child views of the videos row. After initView only its title and icon are set, and its
     * thumbnail group and spinner are hidden.
     */
    public TextView videoTitle;
    public TextView videoValue;
    public PWheel videoLoading;
    public LinearLayout videoImgGroup;
    public ImageView videoIcon1;
    public ImageView videoIcon2;
    public ImageView videoIcon3;
    public ImageView videoIcon4;
    public RelativeLayout videoImgMoreLayout;
    public TextView videoImgMoreText;

    @BindView(R.id.wx_file_clean)
    public LinearLayout layoutFileClean;
    /**
     * Child views of the other-files row. Only the title and icon are set here, and the thumbnail
     * group is hidden.
     */
    public TextView fileTitle;
    public TextView fileValue;
    public PWheel fileLoading;
    public LinearLayout fileImgGroup;

    @Override
    public void initView() {
        // The activity is passed as the second argument. The header_left case in onClick finishes
        // the activity.
        mHeaderView.setTitle(R.string.file_manager_wx_clean, this);
        setStatusBar(R.color.common_white);

        layoutImgClean.setOnClickListener(this);
        layoutVideoClean.setOnClickListener(this);
        layoutFileClean.setOnClickListener(this);

        // The lookup must go through layoutImgClean, because all three rows use
        // tv_file_manager_title and the other ids. A search from the activity would return only
        // the first match.
        imgTitle = layoutImgClean.findViewById(R.id.tv_file_manager_title);
        imgValue = layoutImgClean.findViewById(R.id.tv_file_manager_value);
        imgLoading = layoutImgClean.findViewById(R.id.pw_file_manager_loading);
        imgGroup = layoutImgClean.findViewById(R.id.layout_file_manager_img_group);
        imgIcon1 = layoutImgClean.findViewById(R.id.iv_file_manager_img1);
        imgIcon2 = layoutImgClean.findViewById(R.id.iv_file_manager_img2);
        imgIcon3 = layoutImgClean.findViewById(R.id.iv_file_manager_img3);
        imgIcon4 = layoutImgClean.findViewById(R.id.iv_file_manager_img4);
        imgMoreLayout = layoutImgClean.findViewById(R.id.layout_file_manager_img_more);
        imgMoreText = layoutImgClean.findViewById(R.id.tv_file_manager_img_more);

        imgTitle.setText(R.string.wx_clean_img_clean);
        Drawable imgDrawable = getResources().getDrawable(R.drawable.wx_clean_img_clean_icon);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to its minimum size first.
        imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
        imgTitle.setCompoundDrawables(imgDrawable, null, null, null);

        videoTitle = layoutVideoClean.findViewById(R.id.tv_file_manager_title);
        videoValue = layoutVideoClean.findViewById(R.id.tv_file_manager_value);
        videoLoading = layoutVideoClean.findViewById(R.id.pw_file_manager_loading);
        videoImgGroup = layoutVideoClean.findViewById(R.id.layout_file_manager_img_group);
        videoIcon1 = layoutVideoClean.findViewById(R.id.iv_file_manager_img1);
        videoIcon2 = layoutVideoClean.findViewById(R.id.iv_file_manager_img2);
        videoIcon3 = layoutVideoClean.findViewById(R.id.iv_file_manager_img3);
        videoIcon4 = layoutVideoClean.findViewById(R.id.iv_file_manager_img4);
        videoImgMoreLayout = layoutVideoClean.findViewById(R.id.layout_file_manager_img_more);
        videoImgMoreText = layoutVideoClean.findViewById(R.id.tv_file_manager_img_more);

        videoTitle.setText(R.string.wx_clean_video_clean);
        Drawable videoDrawable = getResources().getDrawable(R.drawable.wx_clean_video_clean_icon);
        videoDrawable.setBounds(0, 0, videoDrawable.getMinimumWidth(), videoDrawable.getMinimumHeight());
        videoTitle.setCompoundDrawables(videoDrawable, null, null, null);

        // Videos are not scanned on this screen, so the row shows neither thumbnails nor a
        // spinner.
        videoImgGroup.setVisibility(View.GONE);
        videoLoading.setVisibility(View.GONE);

        fileTitle = layoutFileClean.findViewById(R.id.tv_file_manager_title);
        fileValue = layoutFileClean.findViewById(R.id.tv_file_manager_value);
        fileLoading = layoutFileClean.findViewById(R.id.pw_file_manager_loading);
        fileImgGroup = layoutFileClean.findViewById(R.id.layout_file_manager_img_group);

        fileTitle.setText(R.string.wx_clean_file_clean);
        Drawable fileDrawable = getResources().getDrawable(R.drawable.wx_clean_file_clean_icon);
        fileDrawable.setBounds(0, 0, fileDrawable.getMinimumWidth(), fileDrawable.getMinimumHeight());
        fileTitle.setCompoundDrawables(fileDrawable, null, null, null);

        // Same as for videos: no scan, so no thumbnail group is shown.
        fileImgGroup.setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        // The scan walks the storage, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared final so the inner Runnable can capture it.
                final WXFileCategory category = CleanDataManager.scanImages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showImages(category);
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps the scan under key 5 and fills the pictures row: the total size, the first four
     * pictures, and the count beyond four.
     */
    private void showImages(WXFileCategory category) {
        // The category is stored before the views are filled. WXImageActivity later reads and
        // deletes from this same object.
        CleanDataManager.fileCategories.put(5, category);
        imgValue.setText(Formatter.formatFileSize(this, category.getTotalSize()));
        List<WXFileItem> items = CleanDataManager.listItems(category);
        ImageView[] icons = {imgIcon1, imgIcon2, imgIcon3, imgIcon4};
        // Thumbnails are decoded for a 72 dp target converted to pixels, for example 216 px at
        // density 3.
        int thumbnailPx = DimenUtils.dpToPx(this, 72);
        // Stops at whichever list ends first. With 2 items only icons 1 and 2 get images, and the
        // other icons keep their layout content.
        for (int i = 0; i < icons.length && i < items.size(); i++) {
            icons[i].setImageBitmap(CleanDataManager.decodeThumbnail(items.get(i).getPath(), thumbnailPx));
        }
        // With 7 items the badge reads "+3". With 4 or fewer it keeps its layout visibility.
        if (items.size() > icons.length) {
            imgMoreText.setText("+" + (items.size() - icons.length));
            imgMoreLayout.setVisibility(View.VISIBLE);
        }
        // The spinner is hidden only after the value and thumbnails are filled.
        imgLoading.setVisibility(View.GONE);
    }

    @Override
    public int initLayoutId() {
        return R.layout.activity_wx_file;
    }

    /**
     * No presenter is used. The screen works directly on CleanDataManager.
     */
    @Override
    public BasePresenter initPresenter() {
        return null;
    }

    @Override
    public void onClick(View v) {
        ClickTracker.trackClick(v);

        switch (v.getId()) {
            case R.id.wx_image_clean:
                onImageCleanClick();
                break;
            case R.id.wx_video_clean:
                onVideoCleanClick();
                break;
            case R.id.wx_file_clean:
                onFileCleanClick();
                break;
            case R.id.header_left:
                finish();
                break;
        }

    }

    /**
     * Opens the picture list. It shows whatever category is stored under key 5 when it loads.
     */
    private void onImageCleanClick() {
        startActivity(new Intent(this, WXImageActivity.class));
    }

    private void onVideoCleanClick() {

    }

    private void onFileCleanClick() {

    }

}
