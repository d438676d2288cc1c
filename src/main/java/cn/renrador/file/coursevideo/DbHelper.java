/*
 * Creates the single-table database and hands out writable handles, each wrapped in a transaction.
 * Every getDbWithTransaction must be paired with commitAndClose on the same handle. The first call
 * takes a reference and begins the transaction; the second ends the transaction and releases the
 * reference.
 */
package cn.renrador.file.coursevideo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * @title SQLite助手
 */
public class DbHelper extends SQLiteOpenHelper {
    public final String TAG = getClass().getName();

    public static final int DB_VERSION_1 = 1; // 版本1
    public static final String DB_NAME = "RenraDor_File.db"; // 数据库名称

    /**
     * Raising this value makes onUpgrade drop and recreate the table, which loses all rows.
     */
    private static final int DB_VERSION = DB_VERSION_1; // 当前版本id

    private static final String SQL_CREATE_TABLE_COURSE_VIDEO =
            "create table CourseVideo (" +
                    "aid         integer primary key autoincrement," +// 此成员变量转入时无效
                    "id          integer," +
                    "userKey     text," +
                    "path        text," +
                    "size        integer," +
                    "createdTime text," +
                    "status      integer" +
                    ")";

    public DbHelper(Context context) {
        // Opening is lazy: the file is created or upgraded on the first getWritableDatabase call.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(TAG, "create db " + DB_NAME);

        // db table
        db.execSQL(SQL_CREATE_TABLE_COURSE_VIDEO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG, "更新数据库，旧版本： " + oldVersion
                + " 新版本：" + newVersion + " 将删除所有数据。");

        db.execSQL("drop table if exists CourseVideo");

        // Reuses onCreate so that both paths build the same schema.
        onCreate(db);
    }

    /**
     * 获取数据库（带事务）
     */
    public SQLiteDatabase getDbWithTransaction() {
        SQLiteDatabase db = getWritableDatabase();
        // Write-ahead logging lets reads run alongside a writer.
        db.enableWriteAheadLogging();

        // 等待数据库解锁
        while (db.isDbLockedByCurrentThread()
                || db.isDbLockedByOtherThreads()) {
            try {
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
     * 提交数据库并关闭连接
     */
    public void commitAndClose(SQLiteDatabase db) {
        try {
            // If marking success fails, endTransaction rolls back. The finally block still ends
            // the transaction and releases the caller's reference.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
