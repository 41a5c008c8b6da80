/*
 * Packs a department's id and name into a Parcel and reads them back through CREATOR; the write
 * and read order, id then name, must stay identical.
 */
package com.torsarel.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One department of the library. Parcelable, so it can be passed as the "departmentInfo" extra.
 */
public class DepartmentInfo implements Parcelable {
    public int id;
    public String name;

    public DepartmentInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Used by CREATOR; its reads mirror writeToParcel's order.
     */
    protected DepartmentInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public static final Creator<DepartmentInfo> CREATOR = new Creator<DepartmentInfo>() {
        @Override
        public DepartmentInfo createFromParcel(Parcel in) {
            return new DepartmentInfo(in);
        }

        @Override
        public DepartmentInfo[] newArray(int size) {
            return new DepartmentInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }
}
