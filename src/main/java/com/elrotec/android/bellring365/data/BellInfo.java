/*
 * Mutable holder for one bell: its id, cidx, title, sec, download URL, saved file path and a
 * Context. Apart from a default title, it only stores and returns what it is given.
 */
package com.elrotec.android.bellring365.data;

import android.content.Context;

public class BellInfo {
    private String bellId;
    private String title;
    private String cidx;
    private String sec;
    private String downloadUrl;
    private String savedFilePath;
    /**
     * Any Activity kept here stays reachable for as long as this object is.
     */
    private Context context;

    public BellInfo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // A null title becomes the app's display name, so getTitle returns null only if setTitle
        // was never called.
        this.title = (title == null) ? "365 벨&링" : title;
    }

    public String getBellId() {
        return bellId;
    }

    public void setBellId(String bellId) {
        this.bellId = bellId;
    }

    public String getCidx() {
        return cidx;
    }

    public void setCidx(String cidx) {
        this.cidx = cidx;
    }

    public String getSec() {
        return sec;
    }

    public void setSec(String sec) {
        this.sec = sec;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getSavedFilePath() {
        return savedFilePath;
    }

    public void setSavedFilePath(String savedFilePath) {
        this.savedFilePath = savedFilePath;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
