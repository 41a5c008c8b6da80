/*
 * Keeps a local SQLite store of departments, subjects, units, topics, episodes, teachers and apps,
 * with upsert, select and delete methods that all share one writable handle opened in the
 * constructor. Each upsert first selects by Id and then either updates or inserts through
 * ContentValues. Each select builds its query, copies the cursor rows into a new ArrayList of data
 * objects and closes the cursor. In most select and delete methods an id of zero or below widens
 * the query to the whole table. The subject-teacher and subject-episode link rows are replaced
 * wholesale, and callers can group writes between beginTransaction and endTransaction.
 */
package com.torsarel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torsarel.data.AppInfo;
import com.torsarel.data.DepartmentInfo;
import com.torsarel.data.EpisodeInfo;
import com.torsarel.data.SubjectEpisodeInfo;
import com.torsarel.data.SubjectInfo;
import com.torsarel.data.TeacherInfo;
import com.torsarel.data.TopicInfo;
import com.torsarel.data.UnitInfo;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
  /**
   * The one handle every query method uses; it is opened once in the constructor and stays open
   * until close.
   */
  private SQLiteDatabase db;
  private Context context;

  /**
   * Because getWritableDatabase runs here, opening or creating database.db happens during
   * construction, so this is disk work on the calling thread. That includes onCreate for a new
   * file and onUpgrade when dbVersion is higher than the stored version.
   */
  public DBHelper(Context context, int dbVersion) {
    super(context, "database.db", null, dbVersion);
    Log.d("DB VER", "" + dbVersion);
    db = getWritableDatabase();
    this.context = context;
  }

  @Override
  public synchronized void close() {
    if (db != null) {
      db.close();
    }
    super.close();
  }

  @Override
  protected void finalize() throws Throwable {
    close();
    super.finalize();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("create table if not exists DepartmentT (Id integer unique, Name text not null)");
    db.execSQL("create table if not exists SubjectT (Id integer unique, Name text not null, DepartmentId integer not null, Thumbnail text)");
    db.execSQL("create table if not exists SubjectTeacherT (SubjectId integer not null, TeacherId integer not null)");
    db.execSQL("create table if not exists SubjectEpisodeT (SubjectId integer not null, TypeId integer not null, Count integer not null)");
    db.execSQL("create table if not exists UnitT (Id integer unique, Name text not null, IsFree integer not null, SubjectId integer not null)");
    db.execSQL("create table if not exists TopicT (Id integer unique, Name text not null, UnitId integer not null)");
    db.execSQL("create table if not exists EpisodeT (Id integer unique, Name text not null, ContentType integer not null, Embed text not null, TopicId integer not null, Duration integer not null)");
    db.execSQL("create table if not exists TeacherT (Id integer unique, Name text not null, School text, ShortDesc text, Thumbnail text)");
    db.execSQL("create table if not exists AppsT (Id integer unique, Name text not null, AppId text not null, Icon text not null, IsActive integer not null, IsInstalled integer not null)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    Log.d("DB VER", "OLD " + oldVer + ": NEW" + newVer);
  }

  /**
   * Returns the shared handle itself, so closing it through this reference affects every method of
   * this helper.
   */
  public SQLiteDatabase getDatabase() {
    return db;
  }

  /**
   * Must be paired with endTransaction on this helper. Nesting follows SQLiteDatabase rules.
   */
  public void beginTransaction() {
    db.beginTransaction();
  }

  /**
   * Marks the transaction successful before ending it, so every transaction closed through this
   * method commits. Rolling back would need the handle from getDatabase.
   */
  public void endTransaction() {
    db.setTransactionSuccessful();
    db.endTransaction();
  }

  /**
   * Runs one statement that returns no rows. A malformed statement throws SQLException to the
   * caller.
   */
  public void execRawQuery(String query) throws SQLException {
    db.execSQL(query);
  }

  /**
   * Upserts one department by Id. If a row with that Id exists, only Name is rewritten; otherwise
   * a row with both Id and Name is inserted. For example, id 3 already stored updates its name,
   * while id 7 absent inserts (7, name). Returns false when insert reports -1.
   */
  public boolean updateDepartment(DepartmentInfo departmentInfo) {
    Cursor c;
    String sql;

    // departmentInfo.id is an int, so the concatenation yields a plain numeric literal. The cursor
    // is used only to test whether the row exists.
    sql = "select * from DepartmentT where Id=" + departmentInfo.id;
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      // The cursor is closed before the write in both branches, so no cursor stays open across the
      // update or insert.
      c.close();
      // update
      String selection = "Id=?";
      String[] selectionArgs = {Integer.toString(departmentInfo.id)};
      ContentValues cv = new ContentValues();

      cv.put("Name", departmentInfo.name);

      if (db.update("DepartmentT", cv, selection, selectionArgs) < 0) {
        return false;
      }
    } else {
      // insert
      c.close();
      ContentValues cv = new ContentValues();

      cv.put("Id", departmentInfo.id);
      cv.put("Name", departmentInfo.name);

      if (db.insert("DepartmentT", null, cv) < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * An id above zero returns that department only; Id is unique, so the list holds at most one.
   * Zero or below returns all departments by ascending Id. The result is an empty list, never
   * null, when nothing matches.
   */
  public ArrayList<DepartmentInfo> selectDepartment(int departmentId) {
    ArrayList<DepartmentInfo> departmentInfos = new ArrayList<DepartmentInfo>();
    String sql;
    Cursor c;

    sql = "select * from DepartmentT";
    if (departmentId > 0) {
      sql += " where Id=" + departmentId;
    }
    sql += " order by Id asc";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      // Column positions are looked up once before the loop because they are the same for every
      // row of the cursor.
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");

      do {
        departmentInfos.add(new DepartmentInfo(c.getInt(columnIndexId), c.getString(columnIndexName)));
      } while (c.moveToNext());
    }
    c.close();
    return departmentInfos;
  }

  /**
   * A positive id deletes that row and returns false when no row matched. Zero or below deletes
   * every department and returns true whatever the count. Subjects that refer to a removed
   * department are not touched.
   */
  public boolean deleteDepartment(int departmentId) {
    if (departmentId > 0) {
      String selection = "Id=?";
      String[] selectionArgs = {Integer.toString(departmentId)};
      if (db.delete("DepartmentT", selection, selectionArgs) <= 0) {
        return false;
      }
    } else {
      String selection = null;
      String[] selectionArgs = null;
      db.delete("DepartmentT", selection, selectionArgs);
    }
    return true;
  }

/**
 * Subject
 */

  public boolean updateSubject(SubjectInfo subjectInfo) {
    // Upserts a subject by Id. An existing row gets Name, DepartmentId and Thumbnail rewritten;
    // otherwise all four columns are inserted. Thumbnail may be null because that column allows
    // it. A null name makes the insert violate "not null", which returns false.
    Cursor c;
    String selection;
    String[] selectionArgs;
    String sql;

    sql = "select * from SubjectT where Id=" + subjectInfo.id;
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      c.close();
      // update
      selection = "Id=?";
      selectionArgs = new String[]{Integer.toString(subjectInfo.id)};
      ContentValues cv = new ContentValues();

      cv.put("Name", subjectInfo.name);
      cv.put("DepartmentId", subjectInfo.departmentId);
      cv.put("Thumbnail", subjectInfo.thumbnail);
      if (db.update("SubjectT", cv, selection, selectionArgs) < 0) {
        return false;
      }

    } else {
      // insert
      c.close();
      ContentValues cv = new ContentValues();

      cv.put("Id", subjectInfo.id);
      cv.put("Name", subjectInfo.name);
      cv.put("DepartmentId", subjectInfo.departmentId);
      cv.put("Thumbnail", subjectInfo.thumbnail);
      if (db.insert("SubjectT", null, cv) < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same pattern as selectDepartment. A positive id gives at most one subject; zero or below gives
   * every subject ordered by Id.
   */
  public ArrayList<SubjectInfo> selectSubject(int subjectId) {
    ArrayList<SubjectInfo> subjectInfos = new ArrayList<SubjectInfo>();
    String sql;
    Cursor c;

    sql = "select * from SubjectT";
    if (subjectId > 0) {
      sql += " where Id=" + subjectId;
    }
    sql += " order by Id asc";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");
      int columnIndexDepartmentId = c.getColumnIndex("DepartmentId");
      int columnIndexThumbnail = c.getColumnIndex("Thumbnail");

      do {
        subjectInfos.add(new SubjectInfo(c.getInt(columnIndexId), c.getString(columnIndexName), c.getInt(columnIndexDepartmentId), c.getString(columnIndexThumbnail)));
      } while (c.moveToNext());
    }
    c.close();
    return subjectInfos;
  }

  /**
   * A positive departmentId filters on DepartmentId and can return many subjects. Zero or below
   * returns every subject, not an empty list.
   */
  public ArrayList<SubjectInfo> selectSubjectByDepartmentId(int departmentId) {
    ArrayList<SubjectInfo> subjectInfos = new ArrayList<SubjectInfo>();
    String sql;
    Cursor c;

    sql = "select * from SubjectT";
    if (departmentId > 0) {
      sql += " where DepartmentId=" + departmentId;
    }
    sql += " order by Id asc";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");
      int columnIndexDepartmentId = c.getColumnIndex("DepartmentId");
      int columnIndexThumbnail = c.getColumnIndex("Thumbnail");

      do {
        subjectInfos.add(new SubjectInfo(c.getInt(columnIndexId), c.getString(columnIndexName), c.getInt(columnIndexDepartmentId), c.getString(columnIndexThumbnail)));
      } while (c.moveToNext());
    }
    c.close();
    return subjectInfos;
  }

  /**
   * Removes only SubjectT rows. Units, teacher links and episode counts for the subject stay in
   * their tables.
   */
  public boolean deleteSubject(int subjectId) {
    if (subjectId > 0) {
      String selection = "Id=?";
      String[] selectionArgs = {Integer.toString(subjectId)};
      if (db.delete("SubjectT", selection, selectionArgs) <= 0) {
        return false;
      }
    } else {
      String selection = null;
      String[] selectionArgs = null;
      db.delete("SubjectT", selection, selectionArgs);
    }
    return true;
  }

/**
 * Subject Teachers
 */

  public boolean updateSubjectTeachers(int subjectId, ArrayList<TeacherInfo> teacherInfos) {
    // Replaces the teacher links of a subject by deleting its rows and then inserting one row per
    // teacher, in list order. Only teacher ids are stored, so the teacher rows themselves are
    // saved through updateTeacher. An empty list just clears the links. If an insert fails, the
    // loop stops and returns false, leaving the rows inserted before it.
    boolean ret = true;

    // The delete result is ignored because a subject with no links yet is normal. A subjectId of
    // zero or below clears the links of every subject before the new rows are written.
    deleteSubjectTeachers(subjectId);

    for (TeacherInfo teacherInfo : teacherInfos) {

      ContentValues cv = new ContentValues();

      cv.put("SubjectId", subjectId);
      cv.put("TeacherId", teacherInfo.id);

      if (db.insert("SubjectTeacherT", null, cv) < 0) {
        ret = false;
        break;
      }
    }

    return ret;
  }

  /**
   * Works in two passes. First it collects TeacherIds in ascending order, then it closes the
   * cursor before the nested selectTeacher queries. A linked id with no TeacherT row adds nothing.
   * A stored TeacherId of zero would make selectTeacher return every teacher.
   */
  public ArrayList<TeacherInfo> selectSubjectTeachers(int subjectId) {
    ArrayList<TeacherInfo> teacherInfos = new ArrayList<TeacherInfo>();
    String sql;
    Cursor c;

    sql = "select * from SubjectTeacherT where SubjectId=" + subjectId + " order by TeacherId asc";
    c = db.rawQuery(sql, null);
    ArrayList<Integer> teacherIds = new ArrayList<Integer>();

    if (c.moveToFirst()) {
      int columnIndexTeacherId = c.getColumnIndex("TeacherId");

      do {
        teacherIds.add(c.getInt(columnIndexTeacherId));
      } while (c.moveToNext());
    }
    c.close();
    for (Integer teacherId : teacherIds) {
      ArrayList<TeacherInfo> ls = selectTeacher(teacherId);
      // selectTeacher returns an empty list when the id is not found, so only ids that still
      // resolve add to the result.
      if (ls != null && !ls.isEmpty()) {
        teacherInfos.addAll(ls);
      }
    }
    return teacherInfos;
  }

  /**
   * A positive subjectId returns false when the subject had no links. Zero or below empties the
   * whole link table and returns true.
   */
  public boolean deleteSubjectTeachers(int subjectId) {
    if (subjectId > 0) {
      String selection = "SubjectId=?";
      String[] selectionArgs = {Integer.toString(subjectId)};
      if (db.delete("SubjectTeacherT", selection, selectionArgs) <= 0) {
        return false;
      }
    } else {
      String selection = null;
      String[] selectionArgs = null;
      db.delete("SubjectTeacherT", selection, selectionArgs);
    }
    return true;
  }

/**
 * Subject Episodes
 */

  public boolean updateSubjectEpisode(int subjectId, ArrayList<SubjectEpisodeInfo> subjectEpisodeInfos) {
    // Clears rows by the subjectId argument, but writes each item's own subjectId field. The
    // argument therefore decides only which rows are removed. TypeId is taken from each item's id,
    // and a failed insert stops the loop and returns false.
    boolean ret = true;

    // The delete result is ignored, since a subject with no rows yet is normal. Zero or below
    // empties the whole table first.
    deleteSubjectEpisode(subjectId);

    for (SubjectEpisodeInfo subjectEpisodeInfo : subjectEpisodeInfos) {

      ContentValues cv = new ContentValues();

      cv.put("TypeId", subjectEpisodeInfo.id);
      cv.put("SubjectId", subjectEpisodeInfo.subjectId);
      cv.put("Count", subjectEpisodeInfo.count);

      if (db.insert("SubjectEpisodeT", null, cv) < 0) {
        ret = false;
        break;
      }
    }

    return ret;
  }

  /**
   * Matches SubjectId exactly, with no widening for zero. Rows come back ordered by TypeId. Each
   * object is built with the argument subjectId and an empty string as its last value.
   */
  public ArrayList<SubjectEpisodeInfo> selectSubjectEpisode(int subjectId) {
    ArrayList<SubjectEpisodeInfo> subjectEpisodeInfos = new ArrayList<SubjectEpisodeInfo>();
    String sql;
    Cursor c;

    sql = "select * from SubjectEpisodeT where SubjectId=" + subjectId + " order by TypeId asc";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexTypeId = c.getColumnIndex("TypeId");
      int columnIndexCount = c.getColumnIndex("Count");

      do {
        subjectEpisodeInfos.add(new SubjectEpisodeInfo(c.getInt(columnIndexTypeId), subjectId, c.getInt(columnIndexCount), ""));
      } while (c.moveToNext());
    }
    c.close();
    return subjectEpisodeInfos;
  }

  /**
   * Same rule as deleteSubjectTeachers: a positive id with no rows returns false, and zero or
   * below clears the table.
   */
  public boolean deleteSubjectEpisode(int subjectId) {
    if (subjectId > 0) {
      String selection = "SubjectId=?";
      String[] selectionArgs = {Integer.toString(subjectId)};
      if (db.delete("SubjectEpisodeT", selection, selectionArgs) <= 0) {
        return false;
      }
    } else {
      String selection = null;
      String[] selectionArgs = null;
      db.delete("SubjectEpisodeT", selection, selectionArgs);
    }
    return true;
  }

/**
 * Unit
 */

  public boolean updateUnit(UnitInfo unitInfo) {
    // Upserts a unit by Id. The boolean isFree is stored as 1 or 0, and the selects read it back
    // as true for any value above zero.
    Cursor c;
    String selection;
    String[] selectionArgs;
    String sql;

    sql = "select * from UnitT where Id=" + unitInfo.id;
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      c.close();
      // update
      selection = "Id=?";
      selectionArgs = new String[]{Integer.toString(unitInfo.id)};
      ContentValues cv = new ContentValues();

      cv.put("Name", unitInfo.name);
      cv.put("IsFree", unitInfo.isFree ? 1 : 0);
      cv.put("SubjectId", unitInfo.subjectId);

      if (db.update("UnitT", cv, selection, selectionArgs) < 0) {
        return false;
      }
    } else {
      // insert
      c.close();
      ContentValues cv = new ContentValues();

      cv.put("Id", unitInfo.id);
      cv.put("Name", unitInfo.name);
      cv.put("IsFree", unitInfo.isFree ? 1 : 0);
      cv.put("SubjectId", unitInfo.subjectId);

      if (db.insert("UnitT", null, cv) < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * A positive id gives at most one unit; zero or below gives every unit ordered by Id. IsFree is
   * converted back to a boolean with "> 0".
   */
  public ArrayList<UnitInfo> selectUnit(int unitId) {
    ArrayList<UnitInfo> unitInfos = new ArrayList<UnitInfo>();
    String sql;
    Cursor c;

    sql = "select * from UnitT";
    if (unitId > 0) {
      sql += " where Id=" + unitId;
    }
    sql += " order by Id asc";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");
      int columnIndexIsFree = c.getColumnIndex("IsFree");
      int columnIndexSubjectId = c.getColumnIndex("SubjectId");

      do {
        unitInfos.add(new UnitInfo(c.getInt(columnIndexId), c.getString(columnIndexName), c.getInt(columnIndexIsFree) > 0, c.getInt(columnIndexSubjectId)));
      } while (c.moveToNext());
    }
    c.close();
    return unitInfos;
  }

  /**
   * A positive subjectId filters on SubjectId and may return many units. Zero or below returns
   * every unit.
   */
  public ArrayList<UnitInfo> selectUnitBySubjectId(int subjectId) {
    ArrayList<UnitInfo> unitInfos = new ArrayList<UnitInfo>();
    String sql;
    Cursor c;

    sql = "select * from UnitT";
    if (subjectId > 0) {
      sql += " where SubjectId=" + subjectId;
    }
    sql += " order by Id asc";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");
      int columnIndexIsFree = c.getColumnIndex("IsFree");
      int columnIndexSubjectId = c.getColumnIndex("SubjectId");

      do {
        unitInfos.add(new UnitInfo(c.getInt(columnIndexId), c.getString(columnIndexName), c.getInt(columnIndexIsFree) > 0, c.getInt(columnIndexSubjectId)));
      } while (c.moveToNext());
    }
    c.close();
    return unitInfos;
  }

  /**
   * Deletes UnitT rows only; topics whose UnitId points at a removed unit remain.
   */
  public boolean deleteUnit(int unitId) {
    if (unitId > 0) {
      String selection = "Id=?";
      String[] selectionArgs = {Integer.toString(unitId)};
      if (db.delete("UnitT", selection, selectionArgs) <= 0) {
        return false;
      }
    } else {
      String selection = null;
      String[] selectionArgs = null;
      db.delete("UnitT", selection, selectionArgs);
    }
    return true;
  }

/**
 * Topic
 */

  public boolean updateTopic(TopicInfo topicInfo) {
    // Upserts the topic row, then replaces its episodes only when episodeInfos is non-empty. A
    // null or empty list leaves the stored episodes untouched, so it cannot be used to clear them.
    Cursor c;
    String selection;
    String[] selectionArgs;
    String sql;

    sql = "select * from TopicT where Id=" + topicInfo.id;
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      c.close();
      // update
      selection = "Id=?";
      selectionArgs = new String[]{Integer.toString(topicInfo.id)};
      ContentValues cv = new ContentValues();

      cv.put("Name", topicInfo.name);
      cv.put("UnitId", topicInfo.unitId);
      if (db.update("TopicT", cv, selection, selectionArgs) < 0) {
        return false;
      }
    } else {
      // insert
      c.close();
      ContentValues cv = new ContentValues();

      cv.put("Id", topicInfo.id);
      cv.put("Name", topicInfo.name);
      cv.put("UnitId", topicInfo.unitId);
      if (db.insert("TopicT", null, cv) < 0) {
        return false;
      }
    }
    // Episodes are deleted by topicInfo.id and then upserted by their own Id. Each episode's own
    // topicId field decides its stored TopicId. The results of updateEpisode are not checked, so
    // this method returns true once the topic row is written.
    if (topicInfo.episodeInfos != null && !topicInfo.episodeInfos.isEmpty()) {
      deleteEpisodeByTopicId(topicInfo.id);
      for (EpisodeInfo episodeInfo : topicInfo.episodeInfos) {
        updateEpisode(episodeInfo);
      }
    }
    return true;
  }

  /**
   * Each topic starts with an empty episode list. When withEpisodes is true, one extra query per
   * topic fills the list after the topic cursor is closed, so three topics cost four queries in
   * all.
   */
  public ArrayList<TopicInfo> selectTopic(int topicId, boolean withEpisodes) {
    ArrayList<TopicInfo> topicInfos = new ArrayList<TopicInfo>();
    String sql;
    Cursor c;

    sql = "select * from TopicT";
    if (topicId > 0) {
      sql += " where Id=" + topicId;
    }
    sql += " order by Id asc";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");
      int columnIndexUnitId = c.getColumnIndex("UnitId");

      do {
        topicInfos.add(new TopicInfo(c.getInt(columnIndexId), c.getString(columnIndexName), c.getInt(columnIndexUnitId), new ArrayList<EpisodeInfo>()));
      } while (c.moveToNext());
    }
    c.close();
    if (!topicInfos.isEmpty() && withEpisodes) {
      for (TopicInfo topicInfo : topicInfos) {
        // The episode list from selectEpisodeByTopicId is copied into a new ArrayList before being
        // assigned.
        topicInfo.episodeInfos = new ArrayList<EpisodeInfo>(selectEpisodeByTopicId(topicInfo.id));
      }
    }
    return topicInfos;
  }

  /**
   * Same as selectTopic, but a positive unitId filters on UnitId and may return many topics. Zero
   * or below returns every topic.
   */
  public ArrayList<TopicInfo> selectTopicByUnitId(int unitId, boolean withEpisodes) {
    ArrayList<TopicInfo> topicInfos = new ArrayList<TopicInfo>();
    String sql;
    Cursor c;

    sql = "select * from TopicT";
    if (unitId > 0) {
      sql += " where UnitId=" + unitId;
    }
    sql += " order by Id asc";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");
      int columnIndexUnitId = c.getColumnIndex("UnitId");

      do {
        topicInfos.add(new TopicInfo(c.getInt(columnIndexId), c.getString(columnIndexName), c.getInt(columnIndexUnitId), new ArrayList<EpisodeInfo>()));
      } while (c.moveToNext());
    }
    c.close();
    if (!topicInfos.isEmpty() && withEpisodes) {
      for (TopicInfo topicInfo : topicInfos) {
        topicInfo.episodeInfos = new ArrayList<EpisodeInfo>(selectEpisodeByTopicId(topicInfo.id));
      }
    }
    return topicInfos;
  }

  /**
   * Deletes topic rows only. The episodes of a deleted topic stay in EpisodeT until
   * deleteEpisodeByTopicId or deleteEpisode removes them.
   */
  public boolean deleteTopic(int topicId) {
    if (topicId > 0) {
      String selection = "Id=?";
      String[] selectionArgs = {Integer.toString(topicId)};
      if (db.delete("TopicT", selection, selectionArgs) <= 0) {
        return false;
      }
    } else {
      String selection = null;
      String[] selectionArgs = null;
      db.delete("TopicT", selection, selectionArgs);
    }
    return true;
  }

/**
 * Episode
 */

  public boolean updateEpisode(EpisodeInfo episodeInfo) {
    // Upserts an episode by Id and writes the same set of columns on both branches. It returns
    // false when the insert reports -1.
    Cursor c;
    String selection;
    String[] selectionArgs;
    String sql;

    sql = "select * from EpisodeT where Id=" + episodeInfo.id;
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      c.close();
      // update
      selection = "Id=?";
      selectionArgs = new String[]{Integer.toString(episodeInfo.id)};
      ContentValues cv = new ContentValues();

      cv.put("Name", episodeInfo.name);
      cv.put("ContentType", episodeInfo.contentType);
      cv.put("Embed", episodeInfo.embed);
      cv.put("TopicId", episodeInfo.topicId);
      cv.put("Duration", episodeInfo.duration);
      cv.put("IsLocked", episodeInfo.isLocked);

      if (db.update("EpisodeT", cv, selection, selectionArgs) < 0) {
        return false;
      }
    } else {
      // insert
      c.close();
      ContentValues cv = new ContentValues();

      cv.put("Id", episodeInfo.id);
      cv.put("Name", episodeInfo.name);
      cv.put("ContentType", episodeInfo.contentType);
      cv.put("Embed", episodeInfo.embed);
      cv.put("TopicId", episodeInfo.topicId);
      cv.put("Duration", episodeInfo.duration);
      cv.put("IsLocked", episodeInfo.isLocked);

      if (db.insert("EpisodeT", null, cv) < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * A positive id returns at most one episode; zero or below returns every episode ordered by Id.
   */
  public ArrayList<EpisodeInfo> selectEpisode(int episodeId) {
    ArrayList<EpisodeInfo> episodeInfos = new ArrayList<EpisodeInfo>();
    String sql;
    Cursor c;

    sql = "select * from EpisodeT";
    if (episodeId > 0) {
      sql += " where Id=" + episodeId;
    }
    sql += " order by Id asc";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");
      int columnIndexContentType = c.getColumnIndex("ContentType");
      int columnIndexEmbed = c.getColumnIndex("Embed");
      int columnIndexTopicId = c.getColumnIndex("TopicId");
      int columnIndexDuration = c.getColumnIndex("Duration");
      int columnIndexIsLocked = c.getColumnIndex("IsLocked");

      do {
        episodeInfos.add(new EpisodeInfo(
                c.getInt(columnIndexId),
                c.getString(columnIndexName),
                c.getInt(columnIndexContentType),
                c.getString(columnIndexEmbed),
                c.getInt(columnIndexTopicId),
                c.getInt(columnIndexDuration),
                c.getInt(columnIndexIsLocked)
        ));
      } while (c.moveToNext());
    }
    c.close();
    return episodeInfos;
  }

  /**
   * Matches TopicId exactly, with no widening for zero. There is no order by clause, so row order
   * is whatever SQLite returns.
   */
  public ArrayList<EpisodeInfo> selectEpisodeByTopicId(int topicId) {
    ArrayList<EpisodeInfo> episodeInfos = new ArrayList<EpisodeInfo>();
    String sql;
    Cursor c;

    sql = "select * from EpisodeT where TopicId=" + topicId;
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");
      int columnIndexContentType = c.getColumnIndex("ContentType");
      int columnIndexEmbed = c.getColumnIndex("Embed");
      int columnIndexTopicId = c.getColumnIndex("TopicId");
      int columnIndexDuration = c.getColumnIndex("Duration");
      int columnIndexIsLocked = c.getColumnIndex("IsLocked");

      do {
        episodeInfos.add(new EpisodeInfo(
                c.getInt(columnIndexId),
                c.getString(columnIndexName),
                c.getInt(columnIndexContentType),
                c.getString(columnIndexEmbed),
                c.getInt(columnIndexTopicId),
                c.getInt(columnIndexDuration),
                c.getInt(columnIndexIsLocked)
        ));
      } while (c.moveToNext());
    }
    c.close();
    return episodeInfos;
  }

  /**
   * Same rule as the other single-table deletes: a positive id returns false when nothing matched,
   * and zero or below empties EpisodeT.
   */
  public boolean deleteEpisode(int episodeId) {
    if (episodeId > 0) {
      String selection = "Id=?";
      String[] selectionArgs = {Integer.toString(episodeId)};
      if (db.delete("EpisodeT", selection, selectionArgs) <= 0) {
        return false;
      }
    } else {
      String selection = null;
      String[] selectionArgs = null;
      db.delete("EpisodeT", selection, selectionArgs);
    }
    return true;
  }

  /**
   * Always filters on TopicId, even for zero. It returns true only when at least one row was
   * removed, so a topic with no episodes gives false.
   */
  public boolean deleteEpisodeByTopicId(int topicId) {
    String selection = "TopicId=?";
    String[] selectionArgs = {Integer.toString(topicId)};
    return db.delete("EpisodeT", selection, selectionArgs) > 0;
  }

/**
 * Teacher
 */

  public boolean updateTeacher(TeacherInfo teacherInfo) {
    // Upserts a teacher by Id. School, ShortDesc and Thumbnail may be null because their columns
    // allow it; Name may not.
    Cursor c;
    String selection;
    String[] selectionArgs;
    String sql;

    sql = "select * from TeacherT where Id=" + teacherInfo.id;
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      c.close();
      // update
      selection = "Id=?";
      selectionArgs = new String[]{Integer.toString(teacherInfo.id)};
      ContentValues cv = new ContentValues();

      cv.put("Name", teacherInfo.name);
      cv.put("School", teacherInfo.school);
      cv.put("ShortDesc", teacherInfo.shortDesc);
      cv.put("Thumbnail", teacherInfo.thumbnail);
      if (db.update("TeacherT", cv, selection, selectionArgs) < 0) {
        return false;
      }
    } else {
      // insert
      c.close();
      ContentValues cv = new ContentValues();

      cv.put("Id", teacherInfo.id);
      cv.put("Name", teacherInfo.name);
      cv.put("School", teacherInfo.school);
      cv.put("ShortDesc", teacherInfo.shortDesc);
      cv.put("Thumbnail", teacherInfo.thumbnail);
      if (db.insert("TeacherT", null, cv) < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Also serves selectSubjectTeachers, which calls it once per linked id. Zero or below returns
   * every teacher ordered by Id.
   */
  public ArrayList<TeacherInfo> selectTeacher(int teacherId) {
    ArrayList<TeacherInfo> teacherInfos = new ArrayList<TeacherInfo>();
    String sql;
    Cursor c;

    sql = "select * from TeacherT";
    if (teacherId > 0) {
      sql += " where Id=" + teacherId;
    }
    sql += " order by Id asc";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");
      int columnIndexSchool = c.getColumnIndex("School");
      int columnIndexShortDesc = c.getColumnIndex("ShortDesc");
      int columnIndexThumbnail = c.getColumnIndex("Thumbnail");

      do {
        teacherInfos.add(new TeacherInfo(c.getInt(columnIndexId), c.getString(columnIndexName), c.getString(columnIndexSchool), c.getString(columnIndexShortDesc), c.getString(columnIndexThumbnail)));
      } while (c.moveToNext());
    }
    c.close();
    return teacherInfos;
  }

  /**
   * SQLite column names are case-insensitive, so "id" matches Id. SubjectTeacherT links to a
   * removed teacher stay, and selectSubjectTeachers then skips that id.
   */
  public boolean deleteTeacher(int teacherId) {
    if (teacherId > 0) {
      String selection = "id=?";
      String[] selectionArgs = {Integer.toString(teacherId)};
      if (db.delete("TeacherT", selection, selectionArgs) <= 0) {
        return false;
      }
    } else {
      String selection = null;
      String[] selectionArgs = null;
      db.delete("TeacherT", selection, selectionArgs);
    }
    return true;
  }

/**
 * Apps
 */

  public ArrayList<AppInfo> selectApp(int id) {
    // A positive id gives at most one app; zero or below gives every app ordered by Id. IsActive
    // and IsInstalled are passed to AppInfo as ints.
    ArrayList<AppInfo> appInfos = new ArrayList<>();
    String sql;
    Cursor c;

    sql = "select * from AppsT";
    if (id > 0) {
      sql += " where Id=" + id;
    }
    sql += " order by Id asc";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");
      int columnIndexAppId = c.getColumnIndex("AppId");
      int columnIndexIcon = c.getColumnIndex("Icon");
      int columnIndexIsActive = c.getColumnIndex("IsActive");
      int columnIndexIsInstalled = c.getColumnIndex("IsInstalled");
      int columnIndexTabGroup = c.getColumnIndex("TabGroup");

      do {
        appInfos.add(new AppInfo(c.getInt(columnIndexId), c.getString(columnIndexName), c.getString(columnIndexAppId), c.getString(columnIndexIcon), c.getInt(columnIndexIsActive), c.getInt(columnIndexIsInstalled), c.getInt(columnIndexTabGroup)));
      } while (c.moveToNext());
    }
    c.close();
    return appInfos;
  }

  /**
   * For a new Id, every AppInfo field is inserted. For an existing Id, the AppId, Icon, IsActive
   * and IsInstalled values in appInfo are ignored, so changes to install state do not reach the
   * stored row through this method.
   */
  public boolean updateApp(AppInfo appInfo) {
    Cursor c;
    String selection;
    String[] selectionArgs;
    String sql;

    sql = "select * from AppsT where Id=" + appInfo.id;
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      c.close();
      // update: only the name is refreshed for an existing app
      selection = "Id=?";
      selectionArgs = new String[]{Integer.toString(appInfo.id)};
      ContentValues cv = new ContentValues();

      cv.put("Name", appInfo.name);
      if (db.update("AppsT", cv, selection, selectionArgs) < 0) {
        return false;
      }
    } else {
      // insert
      c.close();
      ContentValues cv = new ContentValues();

      cv.put("Id", appInfo.id);
      cv.put("Name", appInfo.name);
      cv.put("AppId", appInfo.appId);
      cv.put("Icon", appInfo.icon);
      cv.put("IsActive", appInfo.isActive);
      cv.put("IsInstalled", appInfo.isInstalled);
      cv.put("TabGroup", appInfo.tabGroup);
      if (db.insert("AppsT", null, cv) < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Picks one random app whose IsInstalled is 0; the column name matches despite the different
   * case. Because of LIMIT 1, the loop body runs at most once. Returns null when the table is
   * empty or every app is marked installed.
   */
  public AppInfo selectPromoteApp() {
    AppInfo info = null;
    String sql;
    Cursor c;

    sql = "select * from AppsT where isInstalled = 0 ORDER BY RANDOM() LIMIT 1";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      int columnIndexId = c.getColumnIndex("Id");
      int columnIndexName = c.getColumnIndex("Name");
      int columnIndexAppId = c.getColumnIndex("AppId");
      int columnIndexIcon = c.getColumnIndex("Icon");
      int columnIndexIsActive = c.getColumnIndex("IsActive");
      int columnIndexIsInstalled = c.getColumnIndex("IsInstalled");
      int columnIndexTabGroup = c.getColumnIndex("TabGroup");

      do {
        info = new AppInfo(c.getInt(columnIndexId), c.getString(columnIndexName), c.getString(columnIndexAppId), c.getString(columnIndexIcon), c.getInt(columnIndexIsActive), c.getInt(columnIndexIsInstalled), c.getInt(columnIndexTabGroup));
      } while (c.moveToNext());
    }
    c.close();
    return info;
  }

  /**
   * Returns true when AppsT holds at least one row, installed or not. Only the existence of a
   * first row is checked, so the random ordering does not change the result.
   */
  public boolean hasSuggestApp() {
    boolean isSuggestable = false;
    String sql;
    Cursor c;

    sql = "select * from AppsT ORDER BY RANDOM() LIMIT 1";
    c = db.rawQuery(sql, null);

    if (c.moveToFirst()) {
      isSuggestable = true;
    }
    c.close();

    return isSuggestable;
  }
}
