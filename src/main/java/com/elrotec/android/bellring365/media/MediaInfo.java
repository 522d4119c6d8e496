/*
 * Holds one sound's values as plain fields with getters and setters: an int id, title, path, URI,
 * size and added date as strings, and three int flags for ringtone, notification and alarm use.
 * Setters store values exactly as given, with no checks or conversions, and toString joins every
 * field into one line.
 */
package com.elrotec.android.bellring365.media;

/**
 * One sound on the phone, as the media lists show it.
 */
public class MediaInfo {
    private int mediaId;
    private String title;
    private String path;
    /**
     * The URI is kept as a String rather than an android.net.Uri, so callers must parse it before
     * use.
     */
    private String uri;
    /**
     * Size is text, not a number, so it cannot be compared or summed without parsing.
     */
    private String fileSize;
    private String addedDate;
    /**
     * These flags are plain ints, not booleans, and no range is enforced on them.
     */
    private int isRingtone;
    private int isNotification;
    private int isAlarm;

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setAddedDate(String addedDate) {
        this.addedDate = addedDate;
    }

    public int getIsRingtone() {
        return isRingtone;
    }

    public void setIsRingtone(int isRingtone) {
        this.isRingtone = isRingtone;
    }

    public int getIsNotification() {
        return isNotification;
    }

    public void setIsNotification(int isNotification) {
        this.isNotification = isNotification;
    }

    public int getIsAlarm() {
        return isAlarm;
    }

    public void setIsAlarm(int isAlarm) {
        this.isAlarm = isAlarm;
    }

    /**
     * Lists all nine fields in declaration order, and string concatenation prints a null field as
     * the text null.
     */
    @Override
    public String toString() {
        return "mediaId=" + mediaId + ", title=" + title + ", path=" + path + ", uri=" + uri + ", fileSize=" + fileSize
                + ", addedDate=" + addedDate + ", isRingtone=" + isRingtone + ", isNotification=" + isNotification
                + ", isAlarm=" + isAlarm;
    }
}
