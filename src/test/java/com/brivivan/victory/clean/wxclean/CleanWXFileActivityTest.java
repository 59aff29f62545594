package com.brivivan.victory.clean.wxclean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CleanWXFileActivityTest {

    @Test
    public void launcherShowsItsThreeRows() {
        CleanWXFileActivity activity = Robolectric.setupActivity(CleanWXFileActivity.class);

        assertEquals("Pictures", activity.imgTitle.getText().toString());
        assertEquals("Videos", activity.videoTitle.getText().toString());
        assertEquals("Files", activity.fileTitle.getText().toString());
    }
}
