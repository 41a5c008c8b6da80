/*
 * Groups a topic's episodes under its id and unit; the constructor stores the given list itself
 * rather than a copy.
 */
package com.torsarel.data;

import java.util.ArrayList;

/**
 * One topic of a unit with its episodes.
 */
public class TopicInfo {
    public int id;
    public String name;
    public int unitId;
    public ArrayList<EpisodeInfo> episodeInfos;

    public TopicInfo(int id, String name, int unitId, ArrayList<EpisodeInfo> episodeInfos) {
        this.id = id;
        this.name = name;
        this.unitId = unitId;
        this.episodeInfos = episodeInfos;
    }
}
