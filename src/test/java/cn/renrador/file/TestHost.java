/*
 * Sets up the Android and Qiniu side that the tests and the example rely on. startStub points
 * QiniuConfig.UP_HOST at a new QiniuUploadStub, and it must run before registerFileManageService,
 * whose onCreate builds the UpResourcesPort that reads that host once. collectBroadcasts records
 * local broadcasts. idleUntil drives Robolectric's main looper so bindings, callbacks and
 * broadcasts get delivered. inTwoThreads runs concurrent work and gathers what it threw.
 */
package cn.renrador.file;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.renrador.file.qiniu.QiniuConfig;
import cn.renrador.file.services.FileManageService;
import cn.renrador.stubs.QiniuUploadStub;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android and Qiniu would do it, for the tests and the example.
 */
public class TestHost {
    /**
     * Starts the upload stand-in with QiniuConfig's keys and points the uploads at it.
     */
    public static QiniuUploadStub startStub(File folder) throws IOException {
        // The stub gets the same keys QiniuConfig signs with; QiniuTest shows that a stub with
        // another secret refuses the tokens.
        QiniuUploadStub stub = new QiniuUploadStub(QiniuConfig.ACCESS_KEY, QiniuConfig.SECRET_KEY, folder);
        // This setting is static and process-wide: every UpResourcesPort built after this uses the
        // stub.
        QiniuConfig.UP_HOST = stub.host();
        return stub;
    }

    /**
     * Creates FileManageService and hands its binder to whoever binds it.
     */
    public static void registerFileManageService(Application app) {
        // setupService runs onCreate, so the UpResourcesPort exists before anything binds.
        FileManageService service = Robolectric.setupService(FileManageService.class);
        // Every bind to FileManageService gets this one service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileManageService.class), service.onBind(null));
    }

    /**
     * The local broadcasts of this action, as they arrive.
     */
    public static List<Intent> collectBroadcasts(Context context, String action) {
        // The list is copy-on-write, so tests can iterate or clear it while the receiver appends.
        final List<Intent> intents = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    /**
     * Runs the main looper's work until done answers true, for 30 seconds at most.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before idling, so one that is already true returns at once
        // without running the looper.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Fails the test rather than hanging when the condition is still false after 30
                // seconds.
                throw new AssertionError("timed out");
            }
            // Delivers queued main-thread work such as service connections and local broadcasts;
            // the sleep lets upload threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs work 50 times in each of two threads at once, the thread's number and the pass given,
     * and returns what the threads threw.
     */
    public static List<Throwable> inTwoThreads(BiConsumer<Integer, Integer> work) throws InterruptedException {
        final List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            final int thread = t;
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 50; i++) {
                        work.accept(thread, i);
                    }
                } catch (Throwable e) {
                    errors.add(e);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            // Waits for both threads, so the list is complete when returned; an empty list means
            // no thread threw.
            thread.join();
        }
        return errors;
    }
}
