/*
 * Robolectric tests of DbHelper and of how CourseVideo sorts. The first test opens the database
 * with getDbWithTransaction and checks that the three video tables exist. It then writes a row,
 * ends with commitAndClose and reads the row back through a second transaction. The second test
 * shares one helper between the two threads that TestHost.inTwoThreads runs. The third sorts
 * CourseVideo objects without touching the database.
 */
package cn.renrador.file.data;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.renrador.file.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    @Test
    public void videoDatabaseHasItsTablesAndCommits() {
        Application app = RuntimeEnvironment.getApplication();
        DbHelper helper = new DbHelper(app);

        SQLiteDatabase db = helper.getDbWithTransaction();
        // Limiting the query to the three names means a count of 3 shows that each of them exists,
        // whatever other tables the schema holds.
        Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table'"
                + " and name in ('SearchVideoTags', 'LocalVideo', 'CourseVideo')", null);
        assertEquals(3, tables.getCount());
        tables.close();
        db.execSQL("insert into LocalVideo (Name, Path) values (?, ?)", new Object[]{"a", "/v/a.mp4"});
        helper.commitAndClose(db);

        // The file under getDatabasePath(DB_NAME) shows that the helper keeps its database on disk
        // under that name.
        assertTrue(app.getDatabasePath(DbHelper.DB_NAME).exists());
        // Reading the row back through a new transaction shows that commitAndClose committed the
        // insert, not just that it was visible inside the first transaction.
        db = helper.getDbWithTransaction();
        Cursor rows = db.rawQuery("select Path from LocalVideo", null);
        assertTrue(rows.moveToNext());
        assertEquals("/v/a.mp4", rows.getString(0));
        rows.close();
        helper.commitAndClose(db);
    }

    @Test
    public void twoThreadsShareTheHelper() throws Exception {
        final DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication());
        assertEquals(Collections.emptyList(), TestHost.inTwoThreads((t, i) -> {
            SQLiteDatabase db = helper.getDbWithTransaction();
            // Each run of the body adds one row, tagged with its index i, so the 100 checked below
            // is the number of runs the two threads make between them.
            db.execSQL("insert into SearchVideoTags (Tag) values (?)", new Object[]{"t" + i});
            helper.commitAndClose(db);
        }));
        SQLiteDatabase db = helper.getDbWithTransaction();
        Cursor rows = db.rawQuery("select count(*) from SearchVideoTags", null);
        assertTrue(rows.moveToNext());
        assertEquals(100, rows.getInt(0));
        rows.close();
        helper.commitAndClose(db);
    }

    @Test
    public void videosWithoutANameSortLast() {
        CourseVideo unnamed = new CourseVideo();
        CourseVideo named = new CourseVideo();
        named.name = "a.mp4";
        List<CourseVideo> list = Arrays.asList(unnamed, named);
        // Collections.sort uses CourseVideo's own compareTo, and the video whose name is never set
        // must come after "a.mp4".
        Collections.sort(list);
        assertSame(named, list.get(0));
    }
}
