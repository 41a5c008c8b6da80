/*
 * Server-reported version counters for each cached table, which DataHelper.checkVersion compares
 * against the stored counters.
 */
package com.torsarel.data;

public class VersionInfo {
    public int departmentsVersion;
    public int subjectsVersion;
    public int unitsVersion;
    public int topicsVersion;
    public int episodesVersion;
    public int teacherVersion;
    public String appVersion;
}
