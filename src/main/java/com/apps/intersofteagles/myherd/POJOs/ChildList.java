/*
 * Wraps one title string as a Parcelable so it can be written into, and rebuilt from, an Android
 * Parcel.
 */
package com.apps.intersofteagles.myherd.POJOs;

import android.os.Parcel;
import android.os.Parcelable;

public class ChildList implements Parcelable {
    private String title;

    public ChildList(String title) {
        this.title = title;
    }

    protected ChildList(Parcel in) {
        title = in.readString();
    }

    /**
     * Android calls CREATOR to rebuild instances and arrays of them from a Parcel.
     */
    public static final Creator<ChildList> CREATOR = new Creator<ChildList>() {
        @Override
        public ChildList createFromParcel(Parcel in) {
            return new ChildList(in);
        }

        @Override
        public ChildList[] newArray(int size) {
            return new ChildList[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read fields in the same order they are written here; with
        // one string that is just the title.
        dest.writeString(title);
    }
}
