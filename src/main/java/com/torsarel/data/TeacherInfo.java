/*
 * Passes one teacher's id and four strings through a Parcel; writeToParcel and the Parcel
 * constructor use the same order, and CREATOR rebuilds the object on the receiving side.
 */
package com.torsarel.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One teacher. Parcelable, so it can be passed as the "teacherInfo" extra.
 */
public class TeacherInfo implements Parcelable {
    public int id;
    public String name;
    public String school;
    public String shortDesc;
    public String thumbnail;

    public TeacherInfo(int id, String name, String school, String shortDesc, String thumbnail) {
        this.id = id;
        this.name = name;
        this.school = school;
        this.shortDesc = shortDesc;
        this.thumbnail = thumbnail;
    }

    /**
     * Four strings are read in a row, so reordering them here would not fail but would swap
     * values, e.g. school landing in name.
     */
    protected TeacherInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        school = in.readString();
        shortDesc = in.readString();
        thumbnail = in.readString();
    }

    /**
     * Found by the framework under the name CREATOR; unparcelling the object depends on it.
     */
    public static final Creator<TeacherInfo> CREATOR = new Creator<TeacherInfo>() {
        @Override
        public TeacherInfo createFromParcel(Parcel in) {
            return new TeacherInfo(in);
        }

        @Override
        public TeacherInfo[] newArray(int size) {
            return new TeacherInfo[size];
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
        dest.writeString(school);
        dest.writeString(shortDesc);
        dest.writeString(thumbnail);
    }
}
