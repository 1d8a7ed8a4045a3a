/*
 * Runs the whole app once under Robolectric and prints its album list, so a person can see how a
 * folder of photos is indexed. Files are copied first, then the launcher activity is built and
 * taken through setup, and then the main looper is driven until the splash hands over to page 1 or
 * 30 s pass. Without the photos property nothing is copied, and the list shows the emulated
 * storage as it is.
 */
package com.syroro.photoontv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syroro.photoontv.provider.Global;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host's part. It copies the sub-folders of -Dphotos=DIR onto the emulated
 * device's external storage, runs the manifest's launcher activity, waits through the splash and
 * prints what the album list shows. Not a test: run it with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        final String photos = System.getProperty("photos");
        if (photos != null) {
            final Path dir = Paths.get(photos).toAbsolutePath();
            final Path storage = Environment.getExternalStorageDirectory().toPath();
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dir)) {
                files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path f : files) {
                // Only files inside sub-folders are copied, keeping their relative path; files at
                // the top level of DIR are skipped. Example: DIR/Trip/a.jpg becomes
                // storage/Trip/a.jpg.
                if (!f.getParent().equals(dir)) {
                    final Path to = storage.resolve(dir.relativize(f).toString());
                    Files.createDirectories(to.getParent());
                    // Files.copy with no options fails if the target already exists.
                    Files.copy(f, to);
                }
            }
        }

        // The launcher activity is looked up from the manifest at run time, through its
        // component's class name, rather than named here.
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        final long end = System.currentTimeMillis() + 30000;
        // Idling runs work posted to the main looper, and the real sleep gives background threads
        // time to finish. If page 1 is never reached, the loop ends at 30 s and the lookups below
        // may find no views.
        while (Global.CurrentActivityPage != 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A last idle runs whatever the page change posted.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(((TextView) activity.findViewById(R.id.actionbar_title)).getText());
        final ViewGroup list = activity.findViewById(R.id.AlbumListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.txt_header)).getText()
                    + "  " + ((TextView) list.getChildAt(i).findViewById(R.id.txt_sub)).getText());
        }
    }
}
