/*
 * A bound Android service that owns one UpResourcesPort and runs uploads on it. Callers bind, get
 * the service through LocalBinder and call an exec method. The callback forms pass the caller's
 * callback straight through, while the task-id forms wrap the id in a TaskBroadcaster. The folder
 * forms build each key from the user folder key, the FileType and the file name, and start one
 * upload per path.
 */
package cn.renrador.file.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import cn.renrador.file.qiniu.UpResourcesPort;
import cn.renrador.model.symbol.FileType;
import cn.renrador.utils.FileUtils;

import java.util.List;

/**
 * Runs the uploads that FileManage hands it. The task-id forms report each file's progress and
 * end as local broadcasts carrying the task id and the file's key.
 */
public class FileManageService extends Service {
    public static final String BROADCAST_FILE_UPLOAD_ACTION = "BROADCAST_FILE_UPLOAD_ACTION";
    public static final String BROADCAST_FILE_UPLOAD_TYPE = "BROADCAST_FILE_UPLOAD_TYPE";
    public static final int BROADCAST_FILE_UPLOADING = 0;
    public static final int BROADCAST_FILE_UPLOAD_COMPLETED = 1;
    public static final int BROADCAST_FILE_UPLOAD_FAILED = -1;
    public static final String BROADCAST_FILE_UPLOAD_EXTRA_TASK_ID = "BROADCAST_FILE_UPLOAD_EXTRA_TASK_ID";
    public static final String BROADCAST_FILE_UPLOAD_EXTRA_KEY = "BROADCAST_FILE_UPLOAD_EXTRA_KEY";
    public static final String BROADCAST_FILE_UPLOAD_EXTRA_PROGRESS = "BROADCAST_FILE_UPLOAD_EXTRA_PROGRESS";

    /**
     * The binder hands out this same instance to every caller, so it only works for callers in the
     * same process.
     */
    private final IBinder mBinder = new LocalBinder();
    private UpResourcesPort mUpResourcesPort;

    public class LocalBinder extends Binder {
        public FileManageService getService() {
            return FileManageService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every exec method needs this to have run first; the port reads QiniuConfig.UP_HOST at
        // this moment.
        mUpResourcesPort = new UpResourcesPort();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void execUploadAvatarTask(String filepath, String key,
                                     UpResourcesPort.UploadStatusCallback callback) {
        mUpResourcesPort.upload(filepath, key, callback);
    }

    /**
     * The key is used as given, with no folder prefix.
     */
    public void execUploadAvatarTask(String filepath, String key, String taskId) {
        mUpResourcesPort.upload(filepath, key, new TaskBroadcaster(taskId));
    }

    public void execUploadPhotoTask(List<String> filepaths, String userFolderKey,
                                    UpResourcesPort.UploadStatusCallback callback) {
        uploadToFolder(filepaths, userFolderKey, FileType.PHOTO, callback);
    }

    public void execUploadVideoTask(List<String> filepaths, String userFolderKey, String taskId) {
        uploadToFolder(filepaths, userFolderKey, FileType.VIDEO, new TaskBroadcaster(taskId));
    }

    public void execUploadFileTask(List<String> filepaths, String userFolderKey, String taskId) {
        uploadToFolder(filepaths, userFolderKey, FileType.FILE, new TaskBroadcaster(taskId));
    }

    /**
     * Each file goes to "user folder key/type/file name".
     */
    private void uploadToFolder(List<String> filepaths, String userFolderKey, FileType type,
                                UpResourcesPort.UploadStatusCallback callback) {
        // Every upload is started before any ends. An empty list starts none, so the callback is
        // never called. Two paths with the same file name get the same key and go to one object.
        for (String filepath : filepaths) {
            mUpResourcesPort.upload(filepath,
                    userFolderKey + "/" + type + "/" + FileUtils.getFileName(filepath), callback);
        }
    }

    /**
     * One is made per exec call, so every file of that call carries the same task id and receivers
     * tell the files apart by key.
     */
    private class TaskBroadcaster implements UpResourcesPort.UploadStatusCallback {
        private final String taskId;

        TaskBroadcaster(String taskId) {
            this.taskId = taskId;
        }

        @Override
        public void onUploadProgress(String key, double percent) {
            Intent intent = newIntent(key, BROADCAST_FILE_UPLOADING);
            // Progress stays a double from 0 to 1; end broadcasts carry no progress extra.
            intent.putExtra(BROADCAST_FILE_UPLOAD_EXTRA_PROGRESS, percent);
            LocalBroadcastManager.getInstance(FileManageService.this).sendBroadcast(intent);
        }

        @Override
        public void onUploadComplete(String key, boolean success) {
            Intent intent = newIntent(key,
                    success ? BROADCAST_FILE_UPLOAD_COMPLETED : BROADCAST_FILE_UPLOAD_FAILED);
            LocalBroadcastManager.getInstance(FileManageService.this).sendBroadcast(intent);
        }

        private Intent newIntent(String key, int type) {
            Intent intent = new Intent(BROADCAST_FILE_UPLOAD_ACTION);
            intent.putExtra(BROADCAST_FILE_UPLOAD_TYPE, type);
            intent.putExtra(BROADCAST_FILE_UPLOAD_EXTRA_TASK_ID, taskId);
            intent.putExtra(BROADCAST_FILE_UPLOAD_EXTRA_KEY, key);
            return intent;
        }
    }
}
