/*
 * Runs one upload as a JUnit test under Robolectric. It starts QiniuUploadStub through TestHost,
 * registers FileManageService, and only then builds FileManage. Every path from the files property
 * goes to uploadPhoto. The callback prints each progress step and each end, and records each end
 * in a concurrent map keyed by object key. The main looper then runs until every listed file has
 * ended, and FileManage and the stub are stopped.
 */
package cn.renrador.file.example;

import android.app.Application;

import cn.renrador.file.FileManage;
import cn.renrador.file.TestHost;
import cn.renrador.file.qiniu.QiniuConfig;
import cn.renrador.file.qiniu.UpResourcesPort;
import cn.renrador.stubs.QiniuUploadStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The example: uploads the files named in -Dfiles, separated by spaces, as photos through
 * FileManage to the upload stand-in, with Robolectric as the Android host. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
    @Test
    public void upload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This must come before registerFileManageService: the service builds its UpResourcesPort
        // in onCreate, and that reads QiniuConfig.UP_HOST only once.
        QiniuUploadStub stub = TestHost.startStub(Files.createTempDirectory("qiniu-stub").toFile());
        TestHost.registerFileManageService(app);
        FileManage fileManage = new FileManage(app);

        // An unset or blank property still yields a one-element list holding "", not an empty
        // list.
        List<String> files = Arrays.asList(System.getProperty("files", "").trim().split("\\s+"));
        // The map is concurrent because callbacks are not all sure to arrive on the test thread.
        final Map<String, Boolean> ends = new ConcurrentHashMap<>();
        fileManage.uploadPhoto(files, new UpResourcesPort.UploadStatusCallback() {
            @Override
            public void onUploadProgress(String key, double percent) {
                // A percent of 0.456 prints as "46%"; the %% is a literal percent sign.
                System.out.printf("%s: %.0f%%%n", key, percent * 100);
            }

            @Override
            public void onUploadComplete(String key, boolean success) {
                File stored = stub.stored(QiniuConfig.BUCKET, key);
                System.out.println(key + (success ? ": uploaded, stored at " + stored : ": failed"));
                ends.put(key, success);
            }
        });
        // This counts distinct keys. Two paths with the same file name share one key, so the map
        // never reaches files.size() and idleUntil fails after 30 seconds.
        TestHost.idleUntil(() -> ends.size() == files.size());
        fileManage.shutdown();
        stub.stop();
    }
}
