/*
 * Checks that Images makes one album per folder that directly holds photos, ignores other files,
 * matches extensions regardless of case, and sorts both albums and photos by name.
 */
package com.syroro.photoontv.provider;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    /**
     * Creates an empty file; isPhoto judges by name only, so no image content is needed.
     */
    static void touch(String path) throws Exception {
        final File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        f.createNewFile();
    }

    @Test
    public void albumsAreFoldersHoldingPhotosInNameOrder() throws Exception {
        for (String path : new String[] {"zoo/b.JPG", "zoo/a.jpeg", "zoo/notes.txt", "DCIM/Camera/c.Png",
                "DCIM/readme.txt", "empty/.nomedia", "apple/x/jpg", "top.jpg"}) {
            touch(path);
        }
        Images.Init(RuntimeEnvironment.getApplication());
        final String root = Environment.getExternalStorageDirectory().getPath();
        // readme.txt, notes.txt, .nomedia and the dot-less apple/x/jpg make no album, while
        // top.jpg makes the storage root itself an album named after its own folder.
        assertEquals(Arrays.asList("Camera", new File(root).getName(), "zoo"), Images.getFolderList());
        assertEquals(Arrays.asList(root + "/zoo/a.jpeg", root + "/zoo/b.JPG"), Images.getImageList(2));
        assertEquals(root + "/DCIM/Camera/c.Png", Images.getFolderImageUrls(0));

        Images.setCurrentFolder(2);
        assertEquals(2, Images.getImagesCount());
        assertEquals(root + "/zoo/b.JPG", Images.getImageUrls(1));
    }
}
