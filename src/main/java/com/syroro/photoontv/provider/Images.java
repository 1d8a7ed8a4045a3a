/*
 * Walks external storage recursively and keeps the albums found in static lists that the screens
 * read by index. Album i's name is at sFolders i and its photo paths at sImages i. Callers pick an
 * album with setCurrentFolder, and the grid then reads its count and paths through getImagesCount
 * and getImageUrls.
 */
package com.syroro.photoontv.provider;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The photos on the device's external storage: one album per folder that directly holds photos,
 * named after the folder, albums and photos in name order.
 */
public class Images {

    private static final List<String> PHOTO_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png");

    /**
     * Entry i names the folder of album i in sImages.
     */
    private static List<String> sFolders = new ArrayList<String>();
    private static List<List<String>> sImages = new ArrayList<List<String>>();
    private static int sCurrentFolder = 0;

    /** Orders files, and albums by their folder, by name, then by path where names are equal. */
    private static final Comparator<File> BY_NAME = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            final int byName = a.getName().compareToIgnoreCase(b.getName());
            // Example: Camera and camera compare equal by name, so their paths decide the order,
            // which keeps the sort total and repeatable.
            return byName != 0 ? byName : a.getPath().compareTo(b.getPath());
        }
    };

    /** Indexes the photos; runs off the main thread, so the lists are swapped in when done. */
    public static synchronized void Init(Context context) {
        final List<List<String>> albums = new ArrayList<List<String>>();
        scan(Environment.getExternalStorageDirectory(), albums);
        // scan adds albums depth first, sub-folders before their parent; this sort puts them in
        // folder-name order. Every album is non-empty, so get(0) always exists.
        Collections.sort(albums, new Comparator<List<String>>() {
            @Override
            public int compare(List<String> a, List<String> b) {
                return BY_NAME.compare(new File(a.get(0)).getParentFile(),
                        new File(b.get(0)).getParentFile());
            }
        });
        final List<String> folders = new ArrayList<String>();
        for (List<String> album : albums) {
            folders.add(new File(album.get(0)).getParentFile().getName());
        }
        sFolders = folders;
        sImages = albums;
        sCurrentFolder = 0;
    }

    private static void scan(File dir, List<List<String>> albums) {
        // listFiles gives null when dir cannot be read or is not a directory, so that folder is
        // skipped.
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Sorting here fixes the order of photos within the album and the order sub-folders are
        // visited in.
        Arrays.sort(files, BY_NAME);
        final List<String> photos = new ArrayList<String>();
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f, albums);
            } else if (isPhoto(f.getName())) {
                photos.add(f.getAbsolutePath());
            }
        }
        // A folder with no direct photo adds no album, though its sub-folders still may.
        if (!photos.isEmpty()) {
            albums.add(photos);
        }
    }

    static boolean isPhoto(String name) {
        final int dot = name.lastIndexOf('.');
        // dot > 0 rejects names with no dot and names that start with one. The extension is
        // lowercased, so b.JPG passes with dot 1 and extension jpg, while a file named jpg has no
        // dot and fails.
        return dot > 0 && PHOTO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    public static List<String> getFolderList() {
        return sFolders;
    }

    public static List<String> getImageList(int folder) {
        // folder must be within the range of getFolderList, or get throws
        // IndexOutOfBoundsException.
        return sImages.get(folder);
    }

    /** The album's thumbnail: its first photo. */
    public static String getFolderImageUrls(int folder) {
        return sImages.get(folder).get(0);
    }

    public static void setCurrentFolder(int folder) {
        sCurrentFolder = folder;
    }

    public static String getCurrentFolderName() {
        // Reads the album chosen by setCurrentFolder, which is 0 after each Init; if no albums
        // were found, this access throws.
        return sFolders.get(sCurrentFolder);
    }

    public static int getImagesCount() {
        return sImages.get(sCurrentFolder).size();
    }

    public static String getImageUrls(int index) {
        return sImages.get(sCurrentFolder).get(index);
    }
}
