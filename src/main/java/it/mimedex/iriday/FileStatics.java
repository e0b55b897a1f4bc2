/*
 * Static helpers for the app's storage directories: building document and image file paths,
 * copying a file, emptying directories, and removing files no database row refers to. Image names
 * join an optional FS_ marker, a prefix chosen by object type, the given name and an extension
 * derived from the MIME type. The orphan sweep holds the schema read lock while it both reads the
 * referenced paths and deletes files.
 */
package it.mimedex.iriday;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public abstract class FileStatics {

    private static final String TAG = DebugUtils.makeLogTag("FileStatics");

    public static String documentFilePath(String filename) {
        return StorageDirectory.DOCUMENTI.getPath() + File.separator + filename;
    }

    public static String imageFilePath(String filename, int objType, String mimeType) {
        return buildImagePath(filename, objType, mimeType, false);
    }

    /**
     * Example: filename "42", objType 1 and isFsImage true give the IMMAGINI path plus
     * FS_articleImage_42.<ext>; objType 0 uses userPhoto_, and any other objType throws before the
     * extension is looked up.
     */
    public static String buildImagePath(String filename, int objType, String mimeType, boolean isFsImage) {
        String path = StorageDirectory.IMMAGINI.getPath();

        String prefix = isFsImage ? "FS_" : "";

        if (objType == 0) prefix += "userPhoto_";
        else if (objType == 1) prefix += "articleImage_";
        else throw new RuntimeException("fileType " + objType + " non valido");

        String estensione = MimeType.getEstensioneFromMimeType(mimeType);

        return path + File.separator + prefix + filename + "." + estensione;
    }

    public static void copyFile(File in, File out) throws IOException {
        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            inStream = new FileInputStream(in);
            outStream = new FileOutputStream(out);

            // Copies in 1 KB chunks until read reports end of stream; the output file is
            // overwritten, not appended to.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, read);
            }

            outStream.flush();
        }
        finally {
            // Both streams are closed even when copying fails; a close error is only logged, so an
            // IOException from the copy itself is the one that propagates.
            if (inStream != null)
                try {
                    inStream.close();
                } catch (IOException ex) { ErrorsStatics.logCaughtException(ex); }
            if (outStream != null)
                try {
                    outStream.close();
                } catch (IOException ex) { ErrorsStatics.logCaughtException(ex); }
        }
    }

    public static void deleteAllStorageDirs() {
        for (StorageDirectory storageDir : StorageDirectory.values()) {

            deleteStorageDir(storageDir);
        }
    }

    public static void deleteStorageDir(StorageDirectory storageDir) {
        deleteDirByPath(storageDir.getPath());
    }

    /**
     * Empties a directory tree but leaves f itself in place; each subdirectory is emptied before
     * its own delete because File.delete fails on a non-empty directory. A missing path or a plain
     * file does nothing.
     */
    public static void deleteRecursively(File f) {
        if (f.exists() && f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null)
                for (File currentChild : children)
                    if (currentChild.isFile()) currentChild.delete();
                    else if (currentChild.isDirectory()) {
                        deleteRecursively(currentChild);
                        currentChild.delete();
                    }
        }
    }

    public static void deleteDirByPath(String path) {
        deleteRecursively(new File(path));
    }

    public static void deleteOrphanFiles(ContentResolver contentResolver, StorageDirectory storageDir, Uri uri, String[] projection) {

        synchronized (DatabaseSchema.readLock) {

            // Collects the value of every projected column in every row, so the projection must
            // name only columns holding absolute file paths for the match below to keep files.
            Set<String> toBeStored = new HashSet<>();

            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri, projection, null, null, null);
                if (cursor != null)
                    while (cursor.moveToNext()) {
                        for (String column : projection) {
                            toBeStored.add(cursor.getString(cursor.getColumnIndex(column)));
                        }
                    }
            }
            finally {
                if (cursor != null) cursor.close();
            }

            File directory = new File(storageDir.getPath());
            File[] files = directory.listFiles();
            // Only regular files directly inside the directory are checked; subdirectories are
            // left alone. If the query yields no cursor the set stays empty and every such file is
            // removed.
            if (files != null)
                for (File file : files)
                    if (file.isFile() && !toBeStored.contains(file.getAbsolutePath())) {
                        file.delete();
                    }
        }
    }

}
