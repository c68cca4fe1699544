/*
 * Parcelable holder for an intent and a map of string extras, written as the intent followed by
 * the map.
 */
package com.vivo.doubleinstance.search;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ResultPayload implements Parcelable {

    public static final Creator<ResultPayload> CREATOR = new Creator<ResultPayload>() {
        @Override
        public ResultPayload createFromParcel(Parcel source) {
            return new ResultPayload(source);
        }

        @Override
        public ResultPayload[] newArray(int size) {
            return new ResultPayload[size];
        }
    };

    protected HashMap<String, String> extras = new HashMap<String, String>();
    protected final Intent intent;

    private ResultPayload(Parcel parcel) {
        // Reading rewinds to position zero, so the payload must start the parcel. The intent is
        // read first, then maps are read until the data ends, and each map read replaces extras.
        parcel.setDataPosition(0);
        intent = parcel.readParcelable(ResultPayload.class.getClassLoader());
        while (parcel.dataPosition() < parcel.dataSize()) {
            extras = parcel.readHashMap(HashMap.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(intent, flags);
        dest.writeMap(extras);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
