/*
 * Supplies the screens with catalogue data: departments, subjects, units, topics, teachers and
 * apps. Most getters first read the local database through the app's DbHelper and answer at once
 * when rows exist. Otherwise they ask CommHelper for the server copy, store each received item,
 * and answer from that callback. checkVersion empties these caches: it compares the server's
 * per-table counters with those kept in the "BrightstormVersion" preferences and deletes the stale
 * tables, so the next getter call refetches them. The shared app object supplies both helpers, the
 * preferences and the package manager.
 */
package com.torsarel.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.torsarel.data.AppInfo;
import com.torsarel.data.DepartmentInfo;
import com.torsarel.data.DepartmentTeacherInfo;
import com.torsarel.data.SubjectEpisodeInfo;
import com.torsarel.data.SubjectInfo;
import com.torsarel.data.TeacherInfo;
import com.torsarel.data.TopicInfo;
import com.torsarel.data.UnitInfo;
import com.torsarel.data.VersionInfo;
import com.torsarel.subject.MainApplication;

import java.util.ArrayList;

public class DataHelper {

    private MainApplication app;
    public DataHelper(MainApplication app){
        this.app = app;
    }

    /**
     * The four callback shapes differ only in how many result objects follow the success flag.
     */
    public interface OnResult {
        void onResult(boolean success);
    }

    public interface OnResultObject {
        void onResult(boolean success, Object object);
    }

    public interface OnResultObject2 {
        void onResult(boolean success, Object object1, Object object2);
    }

    public interface OnResultObject3 {
        void onResult(boolean success, Object object1, Object object2, Object object3);
    }

    /**
     * Fetches VersionInfo and reports false with null on failure. On success it clears cached
     * tables, stores all six new counters, and reports bUpdated together with the VersionInfo.
     * bUpdated is true only when the departments counter rose, so a false flag here can still
     * arrive with a non-null object after a successful fetch.
     */
    public void checkVersion(final OnResultObject onResultObject){
        app.getCommHelper().getVersions(new CommHelper.OnResultObject() {
            @Override
            public void onResult(boolean success, Object object) {
                if (!success)
                    onResultObject.onResult(false, null);
                else {
                    VersionInfo versionInfo = (VersionInfo)object;
                    boolean bUpdated = false;
                    // Stored counters default to 0, so on a first run any positive server counter
                    // counts as stale. For example, stored 0 against a server departmentsVersion
                    // of 3 takes the first branch.
                    SharedPreferences prefs = app.getSharedPreferences("BrightstormVersion", Context.MODE_PRIVATE);
                    if (prefs.getInt("departmentsVersion", 0)< versionInfo.departmentsVersion) {
                        app.getDbHelper().deleteDepartment(0);
                        app.getDbHelper().deleteSubject(0);
                        app.getDbHelper().deleteSubjectTeachers(0);
                        app.getDbHelper().deleteSubjectEpisode(0);
                        app.getDbHelper().deleteUnit(0);
                        app.getDbHelper().deleteTopic(0);
                        app.getDbHelper().deleteEpisode(0);
                        bUpdated = true;
                    } else if (prefs.getInt("subjectsVersion", 0)< versionInfo.subjectsVersion) {
                        app.getDbHelper().deleteSubject(0);
                        app.getDbHelper().deleteSubjectTeachers(0);
                        app.getDbHelper().deleteSubjectEpisode(0);
                        app.getDbHelper().deleteUnit(0);
                        app.getDbHelper().deleteTopic(0);
                        app.getDbHelper().deleteEpisode(0);
                    } else if (prefs.getInt("unitsVersion", 0)< versionInfo.unitsVersion) {
                        app.getDbHelper().deleteSubjectEpisode(0);
                        app.getDbHelper().deleteUnit(0);
                        app.getDbHelper().deleteTopic(0);
                        app.getDbHelper().deleteEpisode(0);
                    } else if (prefs.getInt("topicsVersion", 0)< versionInfo.topicsVersion) {
                        app.getDbHelper().deleteTopic(0);
                        app.getDbHelper().deleteEpisode(0);
                    } else if (prefs.getInt("episodesVersion", 0)< versionInfo.episodesVersion) {
                        app.getDbHelper().deleteEpisode(0);
                    }

                    // Teachers are checked separately from the chain above, so they can be cleared
                    // alongside any branch. Only getUnits stores the subject-teacher links, and it
                    // refetches only without cached units, so the units go too.
                    if (prefs.getInt("teacherVersion", 0)< versionInfo.teacherVersion) {
                        app.getDbHelper().deleteTeacher(0);
                        app.getDbHelper().deleteSubjectTeachers(0);
                        app.getDbHelper().deleteUnit(0);
                    }

                    // All counters are saved even when only one was stale, so a given change
                    // triggers clearing just once. commit writes synchronously before the callback
                    // runs.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("departmentsVersion", versionInfo.departmentsVersion);
                    editor.putInt("subjectsVersion", versionInfo.subjectsVersion);
                    editor.putInt("unitsVersion", versionInfo.unitsVersion);
                    editor.putInt("topicsVersion", versionInfo.topicsVersion);
                    editor.putInt("episodesVersion", versionInfo.episodesVersion);
                    editor.putInt("teacherVersion", versionInfo.teacherVersion);
                    editor.commit();

                    onResultObject.onResult(bUpdated, versionInfo);
                }
            }
        });
    }

    /**
     * Cache-first: stored departments answer at once, and only an empty table leads to a fetch.
     * The fetch stores each item via updateDepartment in server order before returning the list. A
     * fetched empty list still reports success, stores nothing, and leaves the next call to fetch
     * again.
     */
    public void getDepartments(final OnResultObject onResultObject){
        ArrayList<DepartmentInfo> departmentInfos = app.getDbHelper().selectDepartment(0);
        if (!departmentInfos.isEmpty())
            onResultObject.onResult(true, departmentInfos);
        else
        app.getCommHelper().getDepartments(new CommHelper.OnResultObjects() {
            @Override
            public void onResult(boolean success, ArrayList<Object> arrObjects) {
                if (!success)
                    onResultObject.onResult(false, null);
                else {
                    ArrayList<DepartmentInfo> departmentInfos = new ArrayList<DepartmentInfo>();
                    for(Object object:arrObjects) {
                        departmentInfos.add((DepartmentInfo)object);
                        app.getDbHelper().updateDepartment((DepartmentInfo)object);
                    }

                    onResultObject.onResult(true, departmentInfos);
                }
            }
        });
    }

    /**
     * Same cache-first pattern as getDepartments, keyed by departmentId, so only an empty result
     * for that department triggers a fetch.
     */
    public void getSubjects(final int departmentId, final OnResultObject onResultObject){
        ArrayList<SubjectInfo> subjectInfos = app.getDbHelper().selectSubjectByDepartmentId(departmentId);
        if (!subjectInfos.isEmpty())
            onResultObject.onResult(true, subjectInfos);
        else
        app.getCommHelper().getSubjects(departmentId, new CommHelper.OnResultObjects() {
            @Override
            public void onResult(boolean success, ArrayList<Object> arrObjects) {
                if (!success)
                    onResultObject.onResult(false, null);
                else {
                    ArrayList<SubjectInfo> subjectInfos = new ArrayList<SubjectInfo>();
                    for(Object object:arrObjects) {
                        subjectInfos.add((SubjectInfo)object);
                        app.getDbHelper().updateSubject((SubjectInfo)object);
                    }

                    onResultObject.onResult(true, subjectInfos);
                }
            }
        });
    }

    /**
     * Only the units decide whether the cache is used. When units are stored, the stored teacher
     * and episode lists are returned as read, even if they are empty. A fetch stores units and
     * teachers item by item, then passes the episode and teacher lists whole to
     * updateSubjectEpisode and updateSubjectTeachers. Episodes are collected but never stored one
     * by one.
     */
    public void getUnits(final int subjectId, final OnResultObject3 onResultObject3){
        ArrayList<UnitInfo> unitInfos = app.getDbHelper().selectUnitBySubjectId(subjectId);
        ArrayList<TeacherInfo> teacherInfos = app.getDbHelper().selectSubjectTeachers(subjectId);
        ArrayList<SubjectEpisodeInfo> episodeInfos = app.getDbHelper().selectSubjectEpisode(subjectId);
        if (!unitInfos.isEmpty())
            onResultObject3.onResult(true, unitInfos, teacherInfos, episodeInfos);
        else
        app.getCommHelper().getUnits(subjectId, new CommHelper.OnResultObjects3() {
            @Override
            public void onResult(boolean success, ArrayList<Object> arrObjects1, ArrayList<Object> arrObjects2, ArrayList<Object> arrObjects3) {
                if (!success)
                    onResultObject3.onResult(false, null, null, null);
                else {
                    ArrayList<UnitInfo> _unitInfos = new ArrayList<UnitInfo>();
                    ArrayList<TeacherInfo> _teacherInfos = new ArrayList<TeacherInfo>();
                    ArrayList<SubjectEpisodeInfo> _episodeInfos = new ArrayList<SubjectEpisodeInfo>();
                    for(Object object:arrObjects1) {
                        _unitInfos.add((UnitInfo) object);
                        app.getDbHelper().updateUnit((UnitInfo) object);
                    }
                    for(Object object:arrObjects2) {
                        _teacherInfos.add((TeacherInfo) object);
                        app.getDbHelper().updateTeacher((TeacherInfo) object);
                    }
                    for(Object object:arrObjects3) {
                        _episodeInfos.add((SubjectEpisodeInfo) object);
                    }
                    app.getDbHelper().updateSubjectEpisode(subjectId, _episodeInfos);
                    app.getDbHelper().updateSubjectTeachers(subjectId, _teacherInfos);
                    onResultObject3.onResult(true, _unitInfos, _teacherInfos, _episodeInfos);
                }
            }
        });
    }

    /**
     * Same cache-first pattern, keyed by unitId.
     */
    public void getTopics(final int unitId, final OnResultObject onResultObject){
        ArrayList<TopicInfo> topicInfos = app.getDbHelper().selectTopicByUnitId(unitId, true);
        if (!topicInfos.isEmpty())
            onResultObject.onResult(true, topicInfos);
        else
        app.getCommHelper().getTopics(unitId, new CommHelper.OnResultObjects() {
            @Override
            public void onResult(boolean success, ArrayList<Object> arrObjects) {
                if (!success)
                    onResultObject.onResult(false, null);
                else {
                    ArrayList<TopicInfo> topicInfos = new ArrayList<TopicInfo>();
                    for(Object object:arrObjects) {
                        topicInfos.add((TopicInfo)object);
                        app.getDbHelper().updateTopic((TopicInfo)object);
                    }

                    onResultObject.onResult(true, topicInfos);
                }
            }
        });
    }

    /**
     * Always fetches. Only on success is the teacher table cleared and refilled, so it ends up
     * holding exactly this answer; on failure the stored teachers stay as they were.
     */
    public void getTeachers(final OnResultObject onResultObject){
        app.getCommHelper().getTeachers(new CommHelper.OnResultObjects() {
            @Override
            public void onResult(boolean success, ArrayList<Object> arrObjects) {
                if (!success)
                    onResultObject.onResult(false, null);
                else {
                    ArrayList<TeacherInfo> teacherInfos = new ArrayList<TeacherInfo>();
                    app.getDbHelper().deleteTeacher(0);
                    for(Object object:arrObjects) {
                        teacherInfos.add((TeacherInfo)object);
                        app.getDbHelper().updateTeacher((TeacherInfo)object);
                    }

                    onResultObject.onResult(true, teacherInfos);
                }
            }
        });
    }

    /**
     * Also always fetches and clears the teachers first, then stores every teacher of every group.
     * A teacher listed in two groups is passed to updateTeacher twice. The callback gets the
     * groups, not a flat list of teachers.
     */
    public void getTeacherGroups(final OnResultObject onResultObject){
        app.getCommHelper().getTeacherGroups(new CommHelper.OnResultObjects() {
            @Override
            public void onResult(boolean success, ArrayList<Object> arrObjects) {
                if (!success)
                    onResultObject.onResult(false, null);
                else {
                    ArrayList<DepartmentTeacherInfo> teacherInfos = new ArrayList<DepartmentTeacherInfo>();
                    app.getDbHelper().deleteTeacher(0);
                    for(Object object:arrObjects) {
                        teacherInfos.add((DepartmentTeacherInfo)object);
                        for(TeacherInfo teacherInfo:((DepartmentTeacherInfo)object).teacherInfos)
                            app.getDbHelper().updateTeacher(teacherInfo);
                    }

                    onResultObject.onResult(true, teacherInfos);
                }
            }
        });
    }

    /**
     * Reads stored apps only, so the callback is never called when none are stored.
     */
    public void getAppsDb(final String exceptPackageName,final OnResultObject onResultObject){
        ArrayList<AppInfo> appInfos = app.getDbHelper().selectApp(0);
        if (!appInfos.isEmpty())
            onResultObject.onResult(true, appInfos);
    }

    /**
     * Stored apps answer directly unless forceRefresh is set or none are stored.
     */
    public void getApps(final String exceptPackageName, boolean forceRefresh, final OnResultObject onResultObject){
        ArrayList<AppInfo> appInfos = app.getDbHelper().selectApp(0);
        if (!appInfos.isEmpty() && !forceRefresh)
            onResultObject.onResult(true, appInfos);
        else
        app.getCommHelper().getApps(new CommHelper.OnResultObjects() {
            @Override
            public void onResult(boolean success, ArrayList<Object> arrObjects) {
                if (!success)
                    onResultObject.onResult(false, null);
                else {
                    ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
                    // Like getTeachers, the table then holds only the apps of this answer.
                    app.getDbHelper().getDatabase().delete("AppsT", null, null);
                    for(Object object:arrObjects) {
                        AppInfo appInfo = (AppInfo) object;
                        // Keeps only active apps other than exceptPackageName. For example, an app
                        // with isActive 0, or whose appId equals exceptPackageName, is neither
                        // returned nor stored. exceptPackageName must be non-null, since equals is
                        // called on it.
                        if (!exceptPackageName.equals(appInfo.appId) && appInfo.isActive != 0) {
                            PackageManager manager = app.getPackageManager();
                            // The package manager returns a launch intent only for installed
                            // packages with a launcher entry, so isInstalled is 1 only when the
                            // app can be started.
                            Intent i = manager.getLaunchIntentForPackage(appInfo.appId);
                            if (i == null)
                                appInfo.isInstalled = 0;
                            else
                                appInfo.isInstalled = 1;
                            appInfos.add(appInfo);
                            app.getDbHelper().updateApp(appInfo);
                        }
                    }

                    onResultObject.onResult(true, appInfos);
                }
            }
        });
    }

    /**
     * Reads the database only, so no callback happens when selectPromoteApp finds nothing.
     */
    public void getPromoteApp(final OnResultObject onResultObject){
        AppInfo appInfo = app.getDbHelper().selectPromoteApp();
        if (appInfo != null)
            onResultObject.onResult(true, appInfo);
    }

    /**
     * Always answers synchronously, with success true and the hasSuggestApp result as the object.
     */
    public void hasSuggestApp(final OnResultObject onResultObject){
        onResultObject.onResult(true, app.getDbHelper().hasSuggestApp());
    }
}
