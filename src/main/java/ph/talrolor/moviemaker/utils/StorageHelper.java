/*
 * Creates and empties the app's scratch folders and the movie output folder, and copies a picked
 * track into a plain file. The constructor fills the static tempDir and tempMusicDir and
 * AdManager.baseDirPath. copyMusicToTemp, clearTemp and deleteTempFolder rely on those fields, so
 * an instance must be built before they are called. All deletion goes depth-first through
 * deleteRecursive.
 */
package ph.talrolor.moviemaker.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's working folders: tempDir holds each theme's rendered frames and video.txt, tempMusicDir
 * the chosen track's copy and the frame overlay. Movies are written to AdManager.baseDirPath.
 */
public class StorageHelper {
    public static File tempDir;
    public static File tempMusicDir;

    public StorageHelper(Context context) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; internal storage is
        // used then.
        if (root == null) {
            root = context.getFilesDir();
        }
        tempDir = new File(root, ".temp");
        tempMusicDir = new File(root, ".music");
        // Above Android 9 the movies go under the app's own external Movies folder; up to Android
        // 9 they go under the shared one.
        File movies = Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                ? context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File baseDir = new File(movies, "Movie Maker");
        AdManager.baseDirPath = baseDir.getAbsolutePath();
        // Folders that already exist are left as they are; the results of mkdirs are not checked.
        tempDir.mkdirs();
        tempMusicDir.mkdirs();
        baseDir.mkdirs();
    }

    /**
     * Copies the track behind a content uri into tempMusicDir and points AdManager.musicFilePath at
     * the copy, so the player and FFmpeg read a plain file.
     */
    public static void copyMusicToTemp(Context context, Uri uri) {
        File out = new File(tempMusicDir, "music_" + uri.getLastPathSegment() + ".mp3");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            // Set only after a full copy; on an IOException the trace is printed and musicFilePath
            // keeps its old value.
            AdManager.musicFilePath = out.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deletePath(String path) {
        if (path != null) {
            deleteRecursive(new File(path));
        }
    }

    /**
     * Empties both folders but keeps the folders themselves; a missing folder lists as null and is
     * skipped.
     */
    public static void clearTemp() {
        for (File dir : new File[]{tempDir, tempMusicDir}) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteRecursive(file);
                }
            }
        }
    }

    /**
     * Removes tempDir's subfolder for one theme, including its contents.
     */
    public static void deleteTempFolder(String themeName) {
        deleteRecursive(new File(tempDir, themeName));
    }

    /**
     * Reads the DATA column of the cursor's first row as a file path.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }

    /**
     * Children are deleted first because File.delete does nothing to a non-empty folder; for a
     * plain file listFiles gives null.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
