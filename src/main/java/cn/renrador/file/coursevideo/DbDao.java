/*
 * Runs the SQL for the CourseVideo table on a database the caller passes in. It covers insert,
 * delete by path, update by aid, and lookups by aid, path or userKey; each lookup maps its rows
 * through CourseVideo.fromCursor. None of these methods opens or closes the database or starts a
 * transaction; DbService wraps each call in a transaction from DbHelper.
 */
package cn.renrador.file.coursevideo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * @title SQLite访问对象
 */
class DbDao {
    private static final String SQL_INSERT_COURSE_VIDEO =
            "insert into CourseVideo (aid,id,userKey,path,size,createdTime,status)" +
                    " values (?, ?, ?, ?, ?, ?, ?)";

    /**
     * 插入课程视频
     */
    static void insertCourseVideo(SQLiteDatabase db, CourseVideo courseVideo) {
        // The first slot binds null to aid so autoincrement assigns it. The object's own aid is
        // never stored.
        Object[] bindArgs = new Object[]{
                null,
                courseVideo.id,
                courseVideo.userKey,
                courseVideo.path,
                courseVideo.size,
                courseVideo.createdTime,
                courseVideo.status
        };
        db.execSQL(SQL_INSERT_COURSE_VIDEO, bindArgs);
    }

    /**
     * 删除课程视频
     */
    static void deleteCourseVideo(SQLiteDatabase db, String path) {
        // Removes every row with this path, because the path column is not unique.
        String sql = "delete from CourseVideo where path = ?";
        Object[] bindArgs = new Object[]{path};
        db.execSQL(sql, bindArgs);
    }

    /**
     * 更新课程视频
     */
    static void updateCourseVideo(SQLiteDatabase db, CourseVideo courseVideo) {
        // Rewrites every column except id, matching the row by aid. An aid that matches no row
        // changes nothing.
        String sql = "update CourseVideo " +
                "    set userKey = ?, " +
                "        path = ?, " +
                "        size = ?, " +
                "        createdTime = ?, " +
                "        status = ? " +
                "  where aid = ? ";
        Object[] bindArgs = new Object[]{
                courseVideo.userKey,
                courseVideo.path,
                courseVideo.size,
                courseVideo.createdTime,
                courseVideo.status,
                courseVideo.aid
        };
        db.execSQL(sql, bindArgs);
    }

    /**
     * 查询课程视频
     */
    static CourseVideo getCourseVideo(SQLiteDatabase db, int aid) {
        String sql = "select * from CourseVideo where aid = ?";
        // rawQuery binds only strings, so aid is passed as text.
        Cursor cursor = db.rawQuery(sql, new String[]{aid + ""});
        // An empty result closes the cursor and returns null. When several rows match, only the
        // first is read.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        CourseVideo cv = new CourseVideo();
        CourseVideo.fromCursor(cv, cursor);

        cursor.close();
        return cv;
    }

    /**
     * 查询课程视频
     */
    static CourseVideo getCourseVideo(SQLiteDatabase db, String path) {
        String sql = "select * from CourseVideo where path = ?";
        // If several rows share the path, only the first one returned is used, and that is the row
        // the status and path updates then change.
        Cursor cursor = db.rawQuery(sql, new String[]{path});
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        CourseVideo cv = new CourseVideo();
        CourseVideo.fromCursor(cv, cursor);

        cursor.close();
        return cv;
    }

    /**
     * 查询课程视频
     */
    static ArrayList<CourseVideo> getCourseVideos(SQLiteDatabase db, String userKey) {
        ArrayList<CourseVideo> list = new ArrayList<>();

        // Newest first: createdTime strings in yyyy-MM-dd HH:mm:ss format sort in the same order
        // as the times. No match gives an empty list, never null.
        String sql = "select * from CourseVideo where userKey = ? order by createdTime desc";
        Cursor cursor = db.rawQuery(sql, new String[]{userKey});

        CourseVideo cv;
        while (cursor.moveToNext()) {
            cv = new CourseVideo();
            CourseVideo.fromCursor(cv, cursor);
            list.add(cv);
        }

        cursor.close();

        return list;
    }
}
