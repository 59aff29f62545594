/*
 * Checks the launcher screen against pictures written into the emulated storage before launch:
 * titles, total size, icons, the more count, the loading state, and the back and row clicks. Each
 * test writes its own files, then launches through StartApp.launch, which waits for the scan.
 */
package com.brivivan.victory.clean.wxclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivan.victory.clean.R;
import com.brivivan.victory.clean.StartApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CleanWXFileActivityTest {

    /**
     * One day in milliseconds, used to date pictures into another day group.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Writes a real picture under WeChat's folder, modified at the given time; returns its size.
     */
    public static long writePicture(String path, long modified) throws IOException {
        File file = new File(StartApp.weChatFolder(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 8 by 8 PNG is written, so decoding gives a bitmap for each icon.
            // BitmapFactory reads the content, not the name, so .jpg and the other names still
            // decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The modification time is what the scan groups the picture by.
        file.setLastModified(modified);
        return file.length();
    }

    @Test
    public void launcherShowsTheScannedPictures() throws Exception {
        long now = System.currentTimeMillis();
        // Six pictures are written, in the top folder and in nested folders; two are dated three
        // days earlier, and f.PNG tests the uppercase extension. total is the sum of their sizes.
        // notes.txt is not a picture, so its size is left out.
        long total = writePicture("image2/a.jpg", now) + writePicture("image2/b/b.png", now)
                + writePicture("c.jpeg", now) + writePicture("d.gif", now - 3 * DAY)
                + writePicture("e.webp", now - 3 * DAY) + writePicture("f.PNG", now);
        writePicture("notes.txt", now);

        CleanWXFileActivity activity = StartApp.launch();

        assertEquals("WeChat clean", activity.mHeaderView.titleView.getText().toString());
        TextView[] titles = {activity.imgTitle, activity.videoTitle, activity.fileTitle};
        String[] names = {"Pictures", "Videos", "Files"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(names[i], titles[i].getText().toString());
            assertNotNull(titles[i].getCompoundDrawables()[0]);
        }
        // The value must be the total formatted as the platform formats file sizes.
        assertEquals(Formatter.formatFileSize(activity, total), activity.imgValue.getText().toString());
        for (ImageView icon : new ImageView[]{activity.imgIcon1, activity.imgIcon2, activity.imgIcon3, activity.imgIcon4}) {
            assertNotNull(icon.getDrawable());
        }
        // Six pictures fill four icons, so two are left and the text reads +2.
        assertEquals("+2", activity.imgMoreText.getText().toString());
        assertEquals(View.VISIBLE, activity.imgMoreLayout.getVisibility());
        assertEquals(View.GONE, activity.imgLoading.getVisibility());

        // The back view of the header must finish the activity.
        activity.findViewById(R.id.header_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fourPicturesOrFewerShowNoMore() throws Exception {
        // With one picture, only the first icon has a drawable, and the more view stays hidden.
        writePicture("a.jpg", System.currentTimeMillis());

        CleanWXFileActivity activity = StartApp.launch();

        assertNotNull(activity.imgIcon1.getDrawable());
        assertEquals(null, activity.imgIcon2.getDrawable());
        assertEquals(View.GONE, activity.imgMoreLayout.getVisibility());
        assertEquals(View.GONE, activity.imgLoading.getVisibility());
    }

    @Test
    public void picturesRowOpensThePictureScreen() throws Exception {
        CleanWXFileActivity activity = StartApp.launch();

        // The pictures row must start WXImageActivity, as the next started activity shows.
        activity.layoutImgClean.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXImageActivity.class.getName(), started.getComponent().getClassName());
    }
}
