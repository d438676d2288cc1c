/*
 * Static entry points for storing course-video records. Each call opens a transaction on one
 * lazily created shared DbHelper, runs one or two DbDao calls, then commits. The status and path
 * updates read the row by path and write it back by aid inside the same transaction, so the read
 * and the write commit together. closeDb shuts down the helper.
 */
package cn.renrador.file.coursevideo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * @title SQLite服务
 */
public class DbService {
    /**
     * Created on first use from the first Context passed in. Later contexts are not used.
     */
    private static DbHelper dbHelper;

    /**
     * Synchronized so that concurrent first calls build only one helper.
     */
    private static synchronized DbHelper getDbHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new DbHelper(context);
        }

        return dbHelper;
    }

    /**
     * 添加课程视频
     */
    public static void addCourseVideo(Context context, CourseVideo courseVideo) {
        // Each call runs its work in one transaction, then commits and releases its reference; the
        // database stays open for other calls until closeDb.
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        DbDao.insertCourseVideo(db, courseVideo);
        dbHelper.commitAndClose(db);
    }

    /**
     * 查询课程视频
     */
    public static CourseVideo getCourseVideo(Context context, int aid) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        // Reads also run inside a transaction that gets committed. Null comes back when no row has
        // this aid.
        CourseVideo cv = DbDao.getCourseVideo(db, aid);
        dbHelper.commitAndClose(db);

        return cv;
    }

    public static CourseVideo getCourseVideo(Context context, String path) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        CourseVideo cv = DbDao.getCourseVideo(db, path);
        dbHelper.commitAndClose(db);

        return cv;
    }

    /**
     * 查询所有课程视频
     */
    public static ArrayList<CourseVideo> getCourseVideos(Context context, String userKey) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        ArrayList<CourseVideo> list = DbDao.getCourseVideos(db, userKey);
        dbHelper.commitAndClose(db);
        return list;
    }

    /**
     * 更新课程视频状态
     */
    public static void updateCourseVideoStatus(Context context, String path, int status) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        CourseVideo cv = DbDao.getCourseVideo(db, path);
        // An unknown path leaves the table untouched and raises no error.
        if (cv != null) {
            cv.status = status;
            DbDao.updateCourseVideo(db, cv);
        }
        dbHelper.commitAndClose(db);
    }

    /**
     * 更新课程视频路径
     */
    public static void updateCourseVideoPath(Context context, String oldPath, String newPath) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        // Only the first row with oldPath is moved. Its other columns are written back unchanged.
        CourseVideo cv = DbDao.getCourseVideo(db, oldPath);
        if (cv != null) {
            cv.path = newPath;
            DbDao.updateCourseVideo(db, cv);
        }
        dbHelper.commitAndClose(db);
    }

    /**
     * 删除课程视频
     */
    public static void deleteCourseVideo(Context context, String path) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();
        DbDao.deleteCourseVideo(db, path);
        dbHelper.commitAndClose(db);
    }

    /**
     * 关闭数据库
     */
    public static void closeDb() {
        if (dbHelper == null)
            return;

        // Later calls still reuse the same helper, which reopens the database on demand.
        dbHelper.close();
    }
}
