/*
 * Moves one episode between components as a Parcel: writeToParcel and the Parcel constructor
 * handle the same seven fields in the same order, alternating ints and strings, and CREATOR
 * rebuilds instances from that stream.
 */
package com.torsarel.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video episode of a topic. Parcelable, so it can be passed as the "episodeInfo" extra.
 */
public class EpisodeInfo implements Parcelable {
    public int id;
    public String name;
    public int contentType;
    public String embed;
    public int topicId;
    public int duration;
    public int isLocked;

    public EpisodeInfo(int id, String name, int contentType, String embed, int topicId, int duration, int isLocked) {
        this.id = id;
        this.name = name;
        this.contentType = contentType;
        this.embed = embed;
        this.topicId = topicId;
        this.duration = duration;
        this.isLocked = isLocked;
    }

    /**
     * Reads must follow writeToParcel exactly; swapping two int reads would not fail but would
     * silently put, say, the duration into topicId.
     */
    protected EpisodeInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        contentType = in.readInt();
        embed = in.readString();
        topicId = in.readInt();
        duration = in.readInt();
        isLocked = in.readInt();
    }

    /**
     * The framework finds this factory by the field name CREATOR; newArray only allocates an empty
     * array of the given size.
     */
    public static final Creator<EpisodeInfo> CREATOR = new Creator<EpisodeInfo>() {
        @Override
        public EpisodeInfo createFromParcel(Parcel in) {
            return new EpisodeInfo(in);
        }

        @Override
        public EpisodeInfo[] newArray(int size) {
            return new EpisodeInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in declaration order; flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(contentType);
        dest.writeString(embed);
        dest.writeInt(topicId);
        dest.writeInt(duration);
        dest.writeInt(isLocked);
    }
}
