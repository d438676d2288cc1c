/*
 * Static entry point for all stored data. Every method gets the one shared DbHelper and opens a
 * transaction with getDbWithTransaction. It then passes the database to a single DbDao call, or to
 * a read followed by an update, and ends with commitAndClose. The helper is built from the first
 * Context passed in and is reused for every later call, whatever context those calls pass. Results
 * are returned only after the transaction has been committed.
 */
package cn.renrador.file.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.renrador.model.TagObject;
import cn.renrador.model.VideoObject;

import java.util.ArrayList;

public class DbService {
    /**
     * Shared by all callers; it is set once, under the class lock, in getDbHelper.
     */
    private static DbHelper dbHelper;

    /**
     * Synchronized so two threads calling at once cannot each build a helper; later calls ignore
     * their context argument.
     */
    private static synchronized DbHelper getDbHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new DbHelper(context);
        }
        return dbHelper;
    }

    public static void addSearchTag(Context context, String tag) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        // Stores the time in whole seconds, e.g. 12,345 ms becomes 12.
        DbDao.insertSearchTag(db, tag, System.currentTimeMillis() / 1000);

        dbHelper.commitAndClose(db);
    }

    public static ArrayList<TagObject> getSearchTopTags(Context context) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        ArrayList<TagObject> tagObjects = DbDao.getSearchTopTags(db);

        dbHelper.commitAndClose(db);

        return tagObjects;
    }

    public static void addLocalVideo(Context context, VideoObject videoObject) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        DbDao.insertLocalVideo(db, videoObject);

        dbHelper.commitAndClose(db);
    }

    public static ArrayList<VideoObject> getLocalVideos(Context context, int firstId) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        ArrayList<VideoObject> videoObjects = DbDao.getLocalVideos(db, firstId);

        dbHelper.commitAndClose(db);

        return videoObjects;
    }

    public static VideoObject getLocalVideo(Context context, int localId) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        VideoObject videoObject = DbDao.getLocalVideo(db, localId);

        dbHelper.commitAndClose(db);

        return videoObject;
    }

    public static void delLocalVideo(Context context, int localId) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        DbDao.deleteLocalVideo(db, localId);

        dbHelper.commitAndClose(db);
    }

    public static void upLocalVideoName(Context context, VideoObject videoObject) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        DbDao.updateLocalVideoName(db, videoObject);

        dbHelper.commitAndClose(db);
    }

    public static void addCourseVideo(Context context, CourseVideo courseVideo) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        DbDao.insertCourseVideo(db, courseVideo);

        dbHelper.commitAndClose(db);
    }

    /**
     * Looks the row up by its aid primary key; the overload below looks it up by stored path.
     */
    public static CourseVideo getCourseVideo(Context context, int aid) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        CourseVideo courseVideo = DbDao.getCourseVideo(db, aid);

        dbHelper.commitAndClose(db);

        return courseVideo;
    }

    public static CourseVideo getCourseVideo(Context context, String path) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        CourseVideo courseVideo = DbDao.getCourseVideo(db, path);

        dbHelper.commitAndClose(db);

        return courseVideo;
    }

    public static ArrayList<CourseVideo> getCourseVideos(Context context, String userKey) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        ArrayList<CourseVideo> courseVideos = DbDao.getCourseVideos(db, userKey);

        dbHelper.commitAndClose(db);

        return courseVideos;
    }

    /**
     * The read and the update run in one transaction. When no row has that path, nothing is
     * written and the empty transaction still commits.
     */
    public static void updateCourseVideoStatus(Context context, String path, int status) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        CourseVideo courseVideo = DbDao.getCourseVideo(db, path);
        if (courseVideo != null) {
            courseVideo.status = status;
            DbDao.updateCourseVideo(db, courseVideo);
        }

        dbHelper.commitAndClose(db);
    }

    /**
     * Same read-then-write as updateCourseVideoStatus, but it replaces only path and keeps aid,
     * status and the other fields. Afterwards the row is found only under newPath.
     */
    public static void updateCourseVideoPath(Context context, String oldPath, String newPath) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        CourseVideo courseVideo = DbDao.getCourseVideo(db, oldPath);
        if (courseVideo != null) {
            courseVideo.path = newPath;
            DbDao.updateCourseVideo(db, courseVideo);
        }

        dbHelper.commitAndClose(db);
    }

    /**
     * Deletes by path, the same key that the status and path updates look rows up by.
     */
    public static void deleteCourseVideo(Context context, String path) {
        DbHelper dbHelper = getDbHelper(context);
        SQLiteDatabase db = dbHelper.getDbWithTransaction();

        DbDao.deleteCourseVideo(db, path);

        dbHelper.commitAndClose(db);
    }

    /**
     * Closes the shared helper but keeps the field set, so later calls reuse the same helper,
     * which opens the database again on its next getWritableDatabase.
     */
    public static void closeDb() {
        if (dbHelper == null) {
            return;
        }

        dbHelper.close();
    }
}
