package cn.renrador.file.data;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    @Test
    public void videoDatabaseHasItsTablesAndCommits() {
        Application app = RuntimeEnvironment.getApplication();
        DbHelper helper = new DbHelper(app);

        SQLiteDatabase db = helper.getDbWithTransaction();
        Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table'"
                + " and name in ('SearchVideoTags', 'LocalVideo', 'CourseVideo')", null);
        assertEquals(3, tables.getCount());
        tables.close();
        db.execSQL("insert into LocalVideo (Name, Path) values (?, ?)", new Object[]{"a", "/v/a.mp4"});
        helper.commitAndClose(db);

        assertTrue(app.getDatabasePath(DbHelper.DB_NAME).exists());
        db = helper.getDbWithTransaction();
        Cursor rows = db.rawQuery("select Path from LocalVideo", null);
        assertTrue(rows.moveToNext());
        assertEquals("/v/a.mp4", rows.getString(0));
        rows.close();
        helper.commitAndClose(db);
    }
}
