/*
 * Creates and versions the SQLite file that holds search tags, local videos and course videos, and
 * hands out a database already inside a transaction. Each getDbWithTransaction must be paired with
 * one commitAndClose: the first waits out locks, takes a reference and begins the transaction; the
 * second commits, ends it and releases that reference.
 */
package cn.renrador.file.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {
    public final String TAG = getClass().getName();

    /**
     * Schema version given to SQLiteOpenHelper; raising it makes the next open run onUpgrade,
     * which empties every table.
     */
    public static final int DB_VERSION_1 = 4;
    public static final String DB_NAME = "RenraDor_Video.db";
    private static final int DB_VERSION = DB_VERSION_1;

    private static final String SQL_CREATE_TABLE_SEARCH_VIDEO_TAG =
            "create table SearchVideoTags (" +
                    "id         integer primary key autoincrement," +
                    "Tag        text," +
                    "CreatedTime long" +
                    ")";
    private static final String SQL_CREATE_TABLE_LOCAL_VIDEO =
            "create table LocalVideo (" +
                    "VID         integer primary key autoincrement," +
                    "Name        text," +
                    "Path        text," +
                    "Size        long," +
                    "Width       integer," +
                    "Height      integer," +
                    "Length      long," +
                    "CreatedTime long" +
                    ")";
    private static final String SQL_CREATE_TABLE_COURSE_VIDEO =
            "create table CourseVideo (" +
                    "aid         integer primary key autoincrement," +
                    "id          integer," +
                    "userKey     text," +
                    "path        text," +
                    "size        integer," +
                    "createdTime text," +
                    "status      integer" + // 0:未上传, 1:正在上传, 2:上传完成
                    ")";

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(TAG, "create db " + DB_NAME);
        db.execSQL(SQL_CREATE_TABLE_SEARCH_VIDEO_TAG);
        db.execSQL(SQL_CREATE_TABLE_COURSE_VIDEO);
        db.execSQL(SQL_CREATE_TABLE_LOCAL_VIDEO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG, "更新数据库，旧版本： " + oldVersion + " 新版本：" + newVersion + " 将删除所有数据。");
        db.execSQL("drop table if exists CourseVideo");
        db.execSQL("drop table if exists LocalVideo");
        db.execSQL("drop table if exists SearchVideoTags");
        onCreate(db);
    }

    public SQLiteDatabase getDbWithTransaction() {
        SQLiteDatabase db = this.getWritableDatabase();

        // 处理多任务下的线程同步问题
        db.enableWriteAheadLogging();
        // Polls every 50 ms until neither this thread nor another holds the lock; an interrupt is
        // only printed and the wait goes on.
        while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads()) {
            try {
                // DB locked
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The caller's own reference: commitAndClose releases it, so another thread's transaction
        // keeps the shared database open.
        db.acquireReference();
        db.beginTransaction();

        return db;
    }

    /**
     * Always marks the transaction successful, so whatever the caller wrote in it is committed.
     * endTransaction and close run in finally, so the reference taken in getDbWithTransaction is
     * released even when marking throws.
     */
    public void commitAndClose(SQLiteDatabase db) {
        try {
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
