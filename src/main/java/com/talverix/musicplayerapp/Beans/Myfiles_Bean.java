package com.talverix.musicplayerapp.Beans;

/**
 * One row of the folder browser: a folder, or a song file, with its name and full path.
 */
public class Myfiles_Bean {

    private String folderName;
    private String folderPath;
    private boolean folder;
    private String folderDuration;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public void setFolderDuration(String folderDuration) {
        this.folderDuration = folderDuration;
    }
}
