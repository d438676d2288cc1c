/*
 * Turns one local file into one object upload. upload signs a token for the bucket and key and
 * passes the path to a shared UploadManager. It adapts the SDK's progress and completion handlers
 * to UploadStatusCallback, always reporting the key the caller gave.
 */
package cn.renrador.file.qiniu;

import cn.renrador.utils.LogUtil;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONObject;

/**
 * Uploads files to QiniuConfig's bucket through the Qiniu SDK.
 */
public class UpResourcesPort {
    private static final String TAG = UpResourcesPort.class.getSimpleName();

    public interface UploadStatusCallback {
        /**
         * percent runs from 0 to 1.
         */
        void onUploadProgress(String key, double percent);

        void onUploadComplete(String key, boolean success);
    }

    /**
     * The manager is built once per UpResourcesPort, so QiniuConfig.UP_HOST must be set before
     * construction.
     */
    private final UploadManager mUploadManager = new UploadManager(
            new Configuration.Builder().zone(QiniuConfig.upZone()).build());

    /**
     * Uploads the file to key. The call returns at once; the callback hears the progress and the
     * end, mostly on the main thread. A file that can't be read ends as failed.
     */
    public void upload(String filepath, final String key, final UploadStatusCallback callback) {
        String token = QiniuConfig.uploadToken2(QiniuConfig.BUCKET, key);
        mUploadManager.put(filepath, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String k, ResponseInfo responseInfo, JSONObject jsonObject) {
                LogUtil.show(TAG, key + ": " + responseInfo);
                callback.onUploadComplete(key, responseInfo.isOK());
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String k, double percent) {
                callback.onUploadProgress(key, percent);
            }
        }, null));
    }
}
