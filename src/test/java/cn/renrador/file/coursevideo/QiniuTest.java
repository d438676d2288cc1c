/*
 * Tests Qiniu's course-video upload and link building against QiniuUploadStub. Each upload goes as
 * user u1 to bucket b1. The test reads back the type of every broadcast as a space-separated
 * string such as "0 0 1 ", where 0 is progress, 1 completed, -1 failed and -2 cancelled. The
 * listener passed to Qiniu.upload decides cancelling: tests pass one that never cancels, one that
 * always does, and one that cancels once a resume record exists. The last test builds the image
 * and share links and checks their expiry, encoding and date parsing.
 */
package cn.renrador.file.coursevideo;

import android.app.Application;
import android.content.Intent;

import cn.renrador.file.TestHost;
import cn.renrador.file.qiniu.QiniuConfig;
import cn.renrador.stubs.QiniuUploadStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class QiniuTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private QiniuUploadStub stub;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = TestHost.startStub(tmp.newFolder("stub"));
        broadcasts = TestHost.collectBroadcasts(app, Qiniu.BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private File video(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes.
        new Random(size).nextBytes(data);
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Uploads the file as user u1 to bucket b1 and returns the types of its broadcasts, once one
     * of them is COMPLETED or FAILED.
     */
    private String upload(File file, Qiniu.CancelUploadListener listener) throws Exception {
        // Cleared so the types belong to this upload only.
        broadcasts.clear();
        Qiniu.upload(app, "u1", file, "b1", listener);
        // contains("1") also matches "-1", so the wait ends on the first completed or failed
        // broadcast; a run that sent only -2 would time out here.
        TestHost.idleUntil(() -> types().contains("1") || types().contains("-1"));
        for (Intent intent : broadcasts) {
            // Every broadcast must name the uploaded file by its absolute path.
            assertEquals(file.getAbsolutePath(),
                    intent.getStringExtra(Qiniu.BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE));
        }
        return types();
    }

    private String types() {
        StringBuilder types = new StringBuilder();
        for (Intent intent : broadcasts) {
            // A missing type shows as 99.
            types.append(intent.getIntExtra(Qiniu.BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, 99)).append(' ');
        }
        return types.toString();
    }

    private void assertStoredWhole(File file) throws Exception {
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(stub.stored("b1", "u1/courseVideo/" + file.getName()).toPath()));
    }

    @Test
    public void smallVideoGoesUpInOneForm() throws Exception {
        File file = video("small.mp4", 1000);

        // One or more progress broadcasts, then a single completion and nothing else.
        assertTrue(upload(file, () -> false).matches("(0 )+1 "));
        assertStoredWhole(file);
    }

    @Test
    public void largeVideoGoesUpInBlocksAndResumes() throws Exception {
        File file = video("large.mp4", 5 * 1024 * 1024 + 7);
        // The folder where the test expects resume records.
        File records = new File(app.getFilesDir(), "qiniu.recorder");

        // Cancelled once the first 2 MB chunk is recorded.
        assertTrue(upload(file, () -> records.list().length > 0).contains("-2 "));
        assertFalse(stub.stored("b1", "u1/courseVideo/large.mp4").exists());

        // Uploads the same file again with no cancel, expected to resume from the record.
        upload(file, () -> false);
        // The first broadcast already reports at least 0.4, so the upload didn't start from zero.
        assertTrue(broadcasts.get(0).getDoubleExtra(Qiniu.BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_PROGRESS, 0) >= 0.4);
        assertTrue(types().endsWith("1 "));
        assertStoredWhole(file);
        // No record may remain after a finished upload.
        assertEquals(0, records.list().length);
    }

    @Test
    public void cancelledUploadStoresNothing() throws Exception {
        String types = upload(video("cancel.mp4", 1000), () -> true);

        // The cancel comes before any progress, so -2 is the first type.
        assertTrue(types.startsWith("-2 "));
        assertFalse(stub.stored("b1", "u1/courseVideo/cancel.mp4").exists());
    }

    @Test
    public void tokenRefusedByTheServiceFails() throws Exception {
        stub.stop();
        // Same access key but another secret, so the signatures QiniuConfig makes don't match.
        stub = new QiniuUploadStub(QiniuConfig.ACCESS_KEY, "another-secret-key", tmp.newFolder("other"));
        // Qiniu's uploads must now reach the new stub.
        QiniuConfig.UP_HOST = stub.host();

        // The leading space requires at least one broadcast before the failure.
        assertTrue(upload(video("refused.mp4", 1000), () -> false).endsWith(" -1 "));
        assertFalse(stub.stored("b1", "u1/courseVideo/refused.mp4").exists());
    }

    @Test
    public void linksForAVideo() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String image = Qiniu.getVideoImageUrl(app, "b1", "u1", "v.jpg");
        assertTrue(image.startsWith("http://cdn.example/u1/courseVideo/v.jpg?e="));
        long expires = Long.parseLong(image.substring(image.indexOf("?e=") + 3));
        // The e= expiry is in seconds and must fall 600 seconds after some moment within this
        // test's run.
        assertTrue(expires >= now + 600 && expires <= System.currentTimeMillis() / 1000 + 600);

        TimeZone zone = TimeZone.getDefault();
        // The expected link holds for a UTC default zone, which is set here and restored in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("http://share.example/?t=video&key=dTEvY291cnNlVmlkZW8vdi5tcDQ="
                            + "&data=di5tcDQ=,1704067200000&pwd=9b33f3daf776797b51761727679142cf",
                    Qiniu.getVideoUrl(app, "b1", "u1", "v.mp4", "2024-01-01 00:00:00"));
            Qiniu.getVideoUrl(app, "b1", "u1", "v.mp4", "2024/01/01");
            // fail throws AssertionError, an Error, which the catch for Exception lets through, so
            // the test fails if the bad date is accepted.
            fail("a createdTime not in yyyy-MM-dd HH:mm:ss is refused");
        } catch (Exception e) {
            // The bad date must throw with exactly this message.
            assertEquals("时间解析错误。", e.getMessage());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
