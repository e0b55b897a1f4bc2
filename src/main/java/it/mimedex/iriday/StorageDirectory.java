/*
 * Names the app's storage folders and builds each folder's path under the internal files
 * directory, e.g. the files directory, a separator and "Documenti"; getPath does not create the
 * folder.
 */
package it.mimedex.iriday;

import java.io.File;

@SuppressWarnings("unused")
public enum StorageDirectory {
    IMMAGINI("Immagini"),
    DOCUMENTI("Documenti"),
    FILE_TRANSFER_TEMP("FileTransferTemp"),
    SHARED("Shared");

    private String name;

    StorageDirectory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return MyApplication.getAppContext().getFilesDir().getPath() + File.separator + name;
    }
}
