/*
 * Launches the app's launcher activity in Robolectric and prints each row of the first screen:
 * title, value, loading state, and how many picture icons are shown. Pictures can be copied into
 * the emulated storage first. launch and weChatFolder are shared with the screen's tests, which
 * write into the same folder and use the same launch.
 */
package com.brivivan.victory.clean;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivan.victory.clean.wxclean.CleanWXFileActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric from the launcher activity that the manifest names, and prints
 * what its screen shows. Surefire's default run skips it (its name is no test's):
 * mvn -B test -Dtest=StartApp [-Dpictures=FOLDER], where FOLDER's files are first copied, with
 * their dates, into tencent/MicroMsg of the emulated storage.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String pictures = System.getProperty("pictures");
        if (pictures != null) {
            // The copy happens before launch, so the scan that runs at start-up finds the files.
            copyFolder(Paths.get(pictures), weChatFolder().toPath());
        }
        CleanWXFileActivity activity = launch();
        System.out.println("Screen: " + activity.mHeaderView.titleView.getText());
        printRow(activity.imgTitle, activity.imgValue, activity.imgLoading);
        int shown = 0;
        // An icon counts as shown only when it has a drawable.
        for (ImageView icon : new ImageView[]{activity.imgIcon1, activity.imgIcon2, activity.imgIcon3, activity.imgIcon4}) {
            shown += icon.getDrawable() == null ? 0 : 1;
        }
        boolean more = activity.imgMoreLayout.getVisibility() == View.VISIBLE;
        System.out.println("  pictures shown: " + shown + (more ? ", and " + activity.imgMoreText.getText() + " more" : ""));
        printRow(activity.videoTitle, activity.videoValue, activity.videoLoading);
        printRow(activity.fileTitle, activity.fileValue, activity.fileLoading);
    }

    public static File weChatFolder() {
        return new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg");
    }

    /**
     * Starts the manifest's launcher activity and waits, at most ten seconds, for its pictures scan.
     */
    public static CleanWXFileActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is taken from the manifest. The cast below fails if that launcher is not a
        // CleanWXFileActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and becoming visible, so initView
        // and initData have run.
        CleanWXFileActivity activity = (CleanWXFileActivity) Robolectric.buildActivity(launcher.asSubclass(CleanWXFileActivity.class), intent).setup().get();
        // The loop runs at most 1000 rounds of 10 ms, which is ten seconds. Each round runs the
        // main looper until idle, so work posted back by the scan is applied. It stops as soon as
        // the loading view is no longer visible.
        for (int i = 0; i < 1000 && activity.imgLoading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void printRow(TextView title, TextView value, View loading) {
        System.out.println(title.getText() + ": " + value.getText()
                + (loading.getVisibility() == View.VISIBLE ? " (loading)" : ""));
    }

    private static void copyFolder(Path from, Path to) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(from)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            // The relative path is resolved as a string, so a source on a different file system
            // can still be mapped onto the target.
            Path target = to.resolve(from.relativize(file).toString());
            Files.createDirectories(target.getParent());
            // COPY_ATTRIBUTES keeps each file's last-modified time, which sets its day group in
            // the scan. REPLACE_EXISTING lets a rerun copy over earlier files.
            Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
