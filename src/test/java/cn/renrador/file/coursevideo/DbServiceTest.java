/*
 * Tests DbService's course-video table under Robolectric. It covers adding records, listing by
 * user key, looking up by aid and by path, updating status and path, deleting, and adding from two
 * threads at once. Every record the helper builds has id 7, so the tests rely on aid, not id, to
 * tell records apart.
 */
package cn.renrador.file.coursevideo;

import android.app.Application;

import cn.renrador.file.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DbServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Closes DbService's database after each test.
        DbService.closeDb();
    }

    private static CourseVideo video(String userKey, String path, String createdTime) {
        CourseVideo cv = new CourseVideo();
        cv.id = 7;
        cv.userKey = userKey;
        cv.path = path;
        cv.size = 100;
        cv.createdTime = createdTime;
        return cv;
    }

    @Test
    public void courseVideoRecords() {
        DbService.addCourseVideo(app, video("u1", "/v/b.mp4", "2024-01-02 10:00:00"));
        DbService.addCourseVideo(app, video("u1", "/v/c.mp4", "2024-03-01 09:00:00"));
        DbService.addCourseVideo(app, video("u1", "/v/a.mp4", "2023-12-31 23:59:59"));
        DbService.addCourseVideo(app, video("u2", "/v/d.mp4", "2025-01-01 00:00:00"));

        // Only u1's three records come back, newest createdTime first: March, then January 2, then
        // December 31. u2's record is left out.
        ArrayList<CourseVideo> list = DbService.getCourseVideos(app, "u1");
        assertEquals(3, list.size());
        assertEquals("/v/c.mp4", list.get(0).path);
        assertEquals("/v/b.mp4", list.get(1).path);
        assertEquals("/v/a.mp4", list.get(2).path);

        // getCourseVideo takes either an aid or a path; both forms are used below.
        CourseVideo byAid = DbService.getCourseVideo(app, list.get(1).aid);
        assertEquals(list.get(1).toString(), byAid.toString());
        assertEquals(list.get(0).aid, DbService.getCourseVideo(app, "/v/c.mp4").aid);

        DbService.updateCourseVideoStatus(app, "/v/b.mp4", CourseVideo.STATUS_UPLOAD_COMPLETED);
        assertEquals(CourseVideo.STATUS_UPLOAD_COMPLETED, DbService.getCourseVideo(app, "/v/b.mp4").status);

        // The record keeps its aid, and the old path no longer finds it.
        DbService.updateCourseVideoPath(app, "/v/b.mp4", "/w/e.mp4");
        assertNull(DbService.getCourseVideo(app, "/v/b.mp4"));
        assertEquals(byAid.aid, DbService.getCourseVideo(app, "/w/e.mp4").aid);

        DbService.deleteCourseVideo(app, "/v/a.mp4");
        assertNull(DbService.getCourseVideo(app, "/v/a.mp4"));

        list = DbService.getCourseVideos(app, "u1");
        for (CourseVideo cv : list) {
            // Called only so that name gets filled; the asserts below read name.
            cv.getFileName();
        }
        Collections.sort(list);
        // CourseVideo's natural order puts the renamed e.mp4 before c.mp4.
        assertEquals("e.mp4", list.get(0).name);
        assertEquals("c.mp4", list.get(1).name);
    }

    @Test
    public void twoThreadsAddAtOnce() throws Exception {
        // Thread 0 adds paths /v/0.mp4 to /v/49.mp4 for t0, and thread 1 adds the same paths for
        // t1, so equal paths under different users must both be kept.
        assertEquals(Collections.emptyList(), TestHost.inTwoThreads((t, i) -> DbService.addCourseVideo(app,
                video("t" + t, "/v/" + i + ".mp4", "2024-01-01 00:00:00"))));
        // 50 records each means no add was lost to the other thread.
        assertEquals(50, DbService.getCourseVideos(app, "t0").size());
        assertEquals(50, DbService.getCourseVideos(app, "t1").size());
    }
}
