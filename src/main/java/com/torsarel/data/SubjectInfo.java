/*
 * Parcels a subject's scalar fields followed by its episode-type list; the Parcel constructor
 * reads them back in the same order and fills the list through SubjectEpisodeInfo.CREATOR.
 */
package com.torsarel.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One subject of a department, with the episode-type counts of its units once they are loaded.
 * Parcelable, so it can be passed as the "subjectInfo" extra.
 */
public class SubjectInfo implements Parcelable {
    public int id;
    public String name;
    public int departmentId;
    public String thumbnail;
    /**
     * Initialised at declaration so the list exists, empty, before the Parcel constructor fills
     * it, and for a subject built directly before any units are loaded.
     */
    public ArrayList<SubjectEpisodeInfo> episodeTypeInfos = new ArrayList<SubjectEpisodeInfo>();

    public SubjectInfo(int id, String name, int departmentId, String thumbnail) {
        this.id = id;
        this.name = name;
        this.departmentId = departmentId;
        this.thumbnail = thumbnail;
    }

    protected SubjectInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        departmentId = in.readInt();
        thumbnail = in.readString();
        // The list is read last because writeToParcel writes it last; each element is rebuilt with
        // SubjectEpisodeInfo.CREATOR.
        in.readTypedList(episodeTypeInfos, SubjectEpisodeInfo.CREATOR);
    }

    public static final Creator<SubjectInfo> CREATOR = new Creator<SubjectInfo>() {
        @Override
        public SubjectInfo createFromParcel(Parcel in) {
            return new SubjectInfo(in);
        }

        @Override
        public SubjectInfo[] newArray(int size) {
            return new SubjectInfo[size];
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
        dest.writeInt(departmentId);
        dest.writeString(thumbnail);
        dest.writeTypedList(episodeTypeInfos);
    }
}
