/*
 * Episode entry belonging to one subject. It implements Parcelable so it can be placed in Intents
 * or Bundles and rebuilt on the other side.
 */
package com.torsarel.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SubjectEpisodeInfo implements Parcelable {
    public int id;
    public int subjectId;
    public int count;
    public String name;

    public SubjectEpisodeInfo(int id, int subjectId, int count, String name){
        this.id = id;
        this.subjectId = subjectId;
        this.count = count;
        this.name = name;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: three ints, then the name.
     * Changing one order without the other scrambles the fields.
     */
    protected SubjectEpisodeInfo(Parcel in) {
        id = in.readInt();
        subjectId = in.readInt();
        count = in.readInt();
        name = in.readString();
    }

    /**
     * Android finds this public static CREATOR field by name and uses it to rebuild single
     * instances and arrays when unparcelling.
     */
    public static final Creator<SubjectEpisodeInfo> CREATOR = new Creator<SubjectEpisodeInfo>() {
        @Override
        public SubjectEpisodeInfo createFromParcel(Parcel in) {
            return new SubjectEpisodeInfo(in);
        }

        @Override
        public SubjectEpisodeInfo[] newArray(int size) {
            return new SubjectEpisodeInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(subjectId);
        dest.writeInt(count);
        dest.writeString(name);
    }
}
