/*
 * Carries one catalog app's fields through a Parcel: writeToParcel writes the seven fields in
 * declaration order and the Parcel constructor reads them back in that same order, so the two must
 * be changed together.
 */
package com.torsarel.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app of the catalog. Parcelable, so it can be passed as the "appInfo" extra.
 */
public class AppInfo implements Parcelable {
    public int id;
    public String name;
    public String appId;
    public String icon;
    public int isActive;
    public int isInstalled;
    public int tabGroup;

    public AppInfo(int id, String name, String appId, String icon, int isActive, int isInstalled, int tabGroup) {
        this.id = id;
        this.name = name;
        this.appId = appId;
        this.icon = icon;
        this.isActive = isActive;
        this.isInstalled = isInstalled;
        this.tabGroup = tabGroup;
    }

    protected AppInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        appId = in.readString();
        icon = in.readString();
        isActive = in.readInt();
        isInstalled = in.readInt();
        tabGroup = in.readInt();
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances,
     * including arrays of them.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(appId);
        dest.writeString(icon);
        dest.writeInt(isActive);
        dest.writeInt(isInstalled);
        dest.writeInt(tabGroup);
    }
}
