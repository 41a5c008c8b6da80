/*
 * Parcels a unit's id, name, free flag and subject id, writing and reading them in the same order
 * so CREATOR can rebuild the object.
 */
package com.torsarel.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One unit of a subject. Parcelable, so it can be passed as the "unitInfo" extra.
 */
public class UnitInfo implements Parcelable {
    public int id;
    public String name;
    public boolean isFree;
    public int subjectId;

    public UnitInfo(int id, String name, boolean isFree, int subjectId) {
        this.id = id;
        this.name = name;
        this.isFree = isFree;
        this.subjectId = subjectId;
    }

    protected UnitInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        // The flag is written as one byte, 1 for free and 0 otherwise, so any nonzero byte reads
        // back as true.
        isFree = in.readByte() != 0;
        subjectId = in.readInt();
    }

    public static final Creator<UnitInfo> CREATOR = new Creator<UnitInfo>() {
        @Override
        public UnitInfo createFromParcel(Parcel in) {
            return new UnitInfo(in);
        }

        @Override
        public UnitInfo[] newArray(int size) {
            return new UnitInfo[size];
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
        dest.writeByte((byte) (isFree ? 1 : 0));
        dest.writeInt(subjectId);
    }
}
