/*
 * Tests FileManage end to end against QiniuUploadStub under Robolectric. setUp starts the stub,
 * registers FileManageService, sets the folder key to "user1" and collects the service's upload
 * broadcasts. Callback-form uploads land in the ends map, while task-id forms are checked through
 * the broadcasts. Each test writes small files whose content names them and waits with
 * TestHost.idleUntil. It then checks the key each file got, its end state and the bytes the stub
 * stored.
 */
package cn.renrador.file;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.renrador.file.qiniu.QiniuConfig;
import cn.renrador.file.qiniu.UpResourcesPort;
import cn.renrador.file.services.FileManageService;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileManageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private QiniuUploadStub stub;
    private FileManage fileManage;
    private List<Intent> broadcasts;
    /**
     * The map is concurrent because ends may be written off the test thread while idleUntil polls
     * it.
     */
    private final Map<String, Boolean> ends = new ConcurrentHashMap<>();
    private final UpResourcesPort.UploadStatusCallback callback = new UpResourcesPort.UploadStatusCallback() {
        @Override
        public void onUploadProgress(String key, double percent) {
        }

        @Override
        public void onUploadComplete(String key, boolean success) {
            ends.put(key, success);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This runs before registerFileManageService, so the service's UpResourcesPort is built
        // with the stub's host.
        stub = TestHost.startStub(tmp.newFolder("stub"));
        TestHost.registerFileManageService(app);
        FileManage.setUserFolderKey(app, "user1");
        fileManage = new FileManage(app);
        broadcasts = TestHost.collectBroadcasts(app, FileManageService.BROADCAST_FILE_UPLOAD_ACTION);
    }

    @After
    public void tearDown() {
        fileManage.shutdown();
        stub.stop();
    }

    /**
     * Writes "content of <name>", so stored() can prove which file reached which key.
     */
    private String file(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private String stored(String key) throws Exception {
        return new String(Files.readAllBytes(stub.stored(QiniuConfig.BUCKET, key).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Waits for the task's end broadcast for key and returns its type.
     */
    private int endOf(String taskId, String key) throws Exception {
        TestHost.idleUntil(() -> find(taskId, key, true) != null);
        return find(taskId, key, true).getIntExtra(FileManageService.BROADCAST_FILE_UPLOAD_TYPE, 0);
    }

    /**
     * The task's first broadcast for key that tells its end, or its progress.
     */
    private Intent find(String taskId, String key, boolean end) {
        for (Intent intent : broadcasts) {
            // A broadcast with no type reads as 99 and so counts as an end.
            int type = intent.getIntExtra(FileManageService.BROADCAST_FILE_UPLOAD_TYPE, 99);
            if (taskId.equals(intent.getStringExtra(FileManageService.BROADCAST_FILE_UPLOAD_EXTRA_TASK_ID))
                    && key.equals(intent.getStringExtra(FileManageService.BROADCAST_FILE_UPLOAD_EXTRA_KEY))
                    && end == (type != FileManageService.BROADCAST_FILE_UPLOADING)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void avatarWithCallbackGoesToThePhotoFolder() throws Exception {
        fileManage.uploadAvatar(file("a.png"), callback);

        TestHost.idleUntil(() -> !ends.isEmpty());
        // The whole map must equal one entry, so exactly one upload ended.
        assertEquals(Collections.singletonMap("user1/PHOTO/a.png", true), ends);
        assertEquals("content of a.png", stored("user1/PHOTO/a.png"));
    }

    @Test
    public void avatarWithTaskIdGoesToTheKeyGivenAndIsBroadcast() throws Exception {
        fileManage.uploadAvatar(file("b.png"), "faces/me.png", "task-avatar");

        assertEquals(FileManageService.BROADCAST_FILE_UPLOAD_COMPLETED, endOf("task-avatar", "faces/me.png"));
        assertEquals("content of b.png", stored("faces/me.png"));
    }

    @Test
    public void photosGoUpEachAndAMissingFileFails() throws Exception {
        String missing = new File(tmp.getRoot(), "missing.png").getPath();
        // The missing file sits between two readable ones, so one failure must not stop the rest.
        fileManage.uploadPhoto(Arrays.asList(file("p1.png"), missing, file("p2.png")), callback);

        // Waits for all three ends, the failed one included.
        TestHost.idleUntil(() -> ends.size() == 3);
        assertTrue(ends.get("user1/PHOTO/p1.png"));
        assertTrue(ends.get("user1/PHOTO/p2.png"));
        assertFalse(ends.get("user1/PHOTO/missing.png"));
        assertEquals("content of p2.png", stored("user1/PHOTO/p2.png"));
        assertFalse(stub.stored(QiniuConfig.BUCKET, "user1/PHOTO/missing.png").exists());
    }

    @Test
    public void videosGoToTheVideoFolderWithProgress() throws Exception {
        fileManage.uploadVideo(Collections.singletonList(file("v.mp4")), "task-video");

        assertEquals(FileManageService.BROADCAST_FILE_UPLOAD_COMPLETED, endOf("task-video", "user1/VIDEO/v.mp4"));
        // The first progress broadcast for the key must already show a positive fraction.
        assertTrue(find("task-video", "user1/VIDEO/v.mp4", false)
                .getDoubleExtra(FileManageService.BROADCAST_FILE_UPLOAD_EXTRA_PROGRESS, 0) > 0);
        assertEquals("content of v.mp4", stored("user1/VIDEO/v.mp4"));
    }

    @Test
    public void documentsGoToTheFileFolder() throws Exception {
        fileManage.uploadFile(Collections.singletonList(file("d.txt")), "task-doc");

        assertEquals(FileManageService.BROADCAST_FILE_UPLOAD_COMPLETED, endOf("task-doc", "user1/FILE/d.txt"));
        assertEquals("content of d.txt", stored("user1/FILE/d.txt"));
    }

    @Test
    public void aStoredUuidIsTheFolderKeyWhenNoneIsSet() throws Exception {
        // Expected to drop the "user1" set in setUp, leaving no folder key.
        app.getSharedPreferences("KEY_ROBOT_PEN_FILE_SETTING", Context.MODE_PRIVATE).edit().clear().commit();

        String key = FileManage.getUserFolderKey(app);
        // Parsing the key and printing it back gives the same text only for a canonical lowercase
        // UUID.
        assertEquals(key, UUID.fromString(key).toString());
        // A second read gives the same key, so it is stored rather than made anew.
        assertEquals(key, FileManage.getUserFolderKey(app));

        fileManage.uploadFile(Collections.singletonList(file("e.txt")), "task-uuid");
        assertEquals(FileManageService.BROADCAST_FILE_UPLOAD_COMPLETED, endOf("task-uuid", key + "/FILE/e.txt"));
    }

    @Test
    public void shutdownDropsQueuedWorkAndUnbinds() throws Exception {
        // The worker waits for the service, which connects only when the main looper runs.
        fileManage.uploadAvatar(file("c.png"), callback);
        fileManage.uploadAvatar(file("d.png"), callback);
        // Shut down once the worker has bound the service and polls for it.
        while (shadowOf(app).getBoundServiceConnections().isEmpty()) {
            Thread.sleep(1);
        }
        Thread.sleep(50);
        fileManage.shutdown();
        // Runs the main looper for half a second so the service connection is delivered; no
        // callback may arrive in that time.
        long end = System.currentTimeMillis() + 500;
        TestHost.idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(ends.isEmpty());

        // A new FileManage on the same app must still upload after the first one shut down.
        FileManage second = new FileManage(app);
        second.uploadAvatar(file("e.png"), callback);
        TestHost.idleUntil(() -> !ends.isEmpty());
        second.shutdown();
        // Both instances have shut down, so no connection may remain bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
