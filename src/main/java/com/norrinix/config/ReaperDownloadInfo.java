/*
 * Holds the download and install status of one item, keyed by a uuid string, as a progress value
 * and a state code. Instances come from the Builder or from a Parcel, and they can be written to a
 * Parcel, printed, or turned into ContentValues. A progress of -1 and the unknown state both mean
 * "not set". Builder.create and toContentValues both skip these unset values.
 */
package com.norrinix.config;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class ReaperDownloadInfo implements Parcelable {

    /**
     * Android uses this to rebuild an instance from a Parcel; newArray returns an array whose
     * slots are all null.
     */
    public static final Parcelable.Creator<ReaperDownloadInfo> CREATOR = new Parcelable.Creator<ReaperDownloadInfo>() {

        @Override
        public ReaperDownloadInfo createFromParcel(Parcel in) {
            return new ReaperDownloadInfo(in);
        }

        @Override
        public ReaperDownloadInfo[] newArray(int size) {
            return new ReaperDownloadInfo[size];
        }
    };

    /**
     * Both toContentValues and Builder.create treat any negative progress as unset, not only this
     * value.
     */
    private static final int INVALID_PROGRESS = -1;


    public String uuid;

    public int download_progress = INVALID_PROGRESS;

    public int download_state = DownloadState.DOWNLOAD_UNKNOWN;

    /**
     * Codes 1 to 5 track the download and 6 to 8 track the install that follows it; -1 is the
     * default for a state that was never set.
     */
    public interface DownloadState {
        int DOWNLOAD_UNKNOWN = -1;
        int DOWNLOAD_PENDING = 1;
        int DOWNLOADING = 2;
        int DOWNLOAD_PAUSED = 3;
        int DOWNLOAD_COMPLETE = 4;
        int DOWNLOAD_FAILED = 5;

        int INSTALLING = 6;
        int INSTALLED = 7;
        int INSTALL_FAILED = 8;
    }

    /**
     * Private, so outside code can only get instances through the Builder or the Parcel creator.
     */
    private ReaperDownloadInfo() {

    }

    /**
     * Must read uuid, progress and state in the same order writeToParcel writes them, or the
     * fields come back swapped.
     */
    protected ReaperDownloadInfo(Parcel in) {
        uuid = in.readString();
        download_progress = in.readInt();
        download_state = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(download_progress);
        dest.writeInt(download_state);
    }

    /**
     * Any code outside the listed cases, such as 9, or -1 itself, falls to the default and reads
     * as DOWNLOAD_UNKNOWN.
     */
    private String getDownloadStateDesc(int state) {
        String desc;
        switch (state) {
            case DownloadState.DOWNLOADING:
                desc = "DOWNLOADING";
                break;
            case DownloadState.DOWNLOAD_COMPLETE:
                desc = "DOWNLOAD_COMPLETE";
                break;
            case DownloadState.DOWNLOAD_FAILED:
                desc = "DOWNLOAD_FAILED";
                break;
            case DownloadState.DOWNLOAD_PAUSED:
                desc = "DOWNLOAD_PAUSED";
                break;
            case DownloadState.DOWNLOAD_PENDING:
                desc = "DOWNLOAD_PENDING";
                break;
            case DownloadState.INSTALL_FAILED:
                desc = "INSTALL_FAILED";
                break;
            case DownloadState.INSTALLED:
                desc = "INSTALLED";
                break;
            case DownloadState.INSTALLING:
                desc = "INSTALLING";
                break;
            default:
                desc = "DOWNLOAD_UNKNOWN";
        }

        return desc;
    }

    @Override
    public String toString() {
        return "ReaperDownloadInfo{" +
                "uuid='" + uuid + '\'' +
                ", download_progress='" + download_progress + '\'' +
                ", download_state='" + getDownloadStateDesc(download_state) + '\'' +
                '}';
    }

    /**
     * The uuid is always put, even when null. For example, progress -1 with state 2 yields only
     * uuid and download_state=2.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid", uuid);

        if (download_progress >= 0) {
            contentValues.put("download_progress", download_progress);
        }

        if (download_state != DownloadState.DOWNLOAD_UNKNOWN) {
            contentValues.put("download_state", download_state);
        }

        return contentValues;
    }

    public static class Builder {
        private String uuid;
        private int progress = INVALID_PROGRESS;
        private int state = DownloadState.DOWNLOAD_UNKNOWN;

        public Builder() {
        }

        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setProgress(int progress) {
            this.progress = progress;
            return this;
        }

        public Builder setState(int state) {
            this.state = state;
            return this;
        }

        /**
         * A negative progress such as -5 is dropped, so the field keeps -1. A state of -1 leaves
         * the default in place.
         */
        public ReaperDownloadInfo create() {
            ReaperDownloadInfo reaperDownloadInfo = new ReaperDownloadInfo();

            reaperDownloadInfo.uuid = this.uuid;

            if (progress >= 0) {
                reaperDownloadInfo.download_progress = this.progress;
            }

            if (this.state != DownloadState.DOWNLOAD_UNKNOWN) {
                reaperDownloadInfo.download_state = this.state;
            }

            return reaperDownloadInfo;
        }
    }
}
