package com.fc.tjlib.apploader.info;

/**
 * Where a task's APK is kept.
 */
public class DownloadInfo {

    private final FileInfo fileInfo;

    /**
     * directory is the download folder, and fileName is the APK's name inside it, not a full path.
     */
    public DownloadInfo(String directory, String fileName) {
        fileInfo = new FileInfo(directory, fileName);
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public static class FileInfo {

        private final String directory;
        private final String fileName;

        FileInfo(String directory, String fileName) {
            this.directory = directory;
            this.fileName = fileName;
        }

        public String getDirectory() {
            return directory;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
