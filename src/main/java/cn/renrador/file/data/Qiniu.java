/*
 * Uploads a course video to Qiniu storage and builds the links used to view or share stored
 * videos. upload starts a resumable transfer whose progress is kept in a recorder file. It reports
 * each outcome (progress, completion, failure, cancellation) as a local broadcast that carries the
 * file's absolute path, so receivers match events to files by that path. The URL helpers only
 * assemble strings from the stored key layout userId/VIDEO/fileName, adding either an expiry time
 * or an MD5 signature.
 */
package cn.renrador.file.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.renrador.file.qiniu.QiniuConfig;
import cn.renrador.model.VideoObject;
import cn.renrador.utils.MD5Util;
import cn.renrador.utils.StringUtil;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

public class Qiniu {
    public static final String VALUE_VIDEO_DIR = "VIDEO";
    private static final String TAG = Qiniu.class.getName();

    /**
     * Receivers register for this action and read the TYPE extra to tell events apart: 0 progress,
     * 1 completed, -1 failed, -2 cancelled.
     */
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_ACTION = "BROADCAST_COURSE_VIDEO_UPLOAD_ACTION";
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_TYPE = "BROADCAST_COURSE_VIDEO_UPLOAD_TYPE";
    public static final int BROADCAST_COURSE_VIDEO_UPLOADING = 0;
    public static final int BROADCAST_COURSE_VIDEO_UPLOAD_COMPLETED = 1;
    public static final int BROADCAST_COURSE_VIDEO_UPLOAD_FAILED = -1;
    public static final int BROADCAST_COURSE_VIDEO_UPLOAD_CANCELLED = -2;
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE = "BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE";
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_PROGRESS = "BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_PROGRESS";

    public interface CancelUploadListener {
        boolean isCancelled();
    }

    public static void upload(final Context context, final String userKey, final File file, final String bucket,
                              final CancelUploadListener cancelUploadListener) throws Exception {
        // 1. 设置断点记录文件保存路径 /应用包名/files/qiniu.recorder
        Recorder recorder = new FileRecorder(context.getFilesDir() + "/qiniu.recorder");
        // 2. 包含断点续传时需要采用的文件路径的配置
        KeyGenerator keyGen = new KeyGenerator() {
            // Names the resume record after the storage key and the reversed absolute path. For
            // example, key u1/VIDEO/a.mp4 and file /s/a.mp4 give u1/VIDEO/a.mp4_._4pm.a/s/, so
            // sending the same file under the same key again finds its earlier record.
            public String gen(String key, File file) {
                // 该返回值可替换为基于key、文件内容、上下文的其它信息生成的文件标识
                return key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
            }
        };
        // 3. 新建配置
        Configuration config = new Configuration.Builder().recorder(recorder, keyGen).build();
        UploadManager uploadManager = new UploadManager(config);

        // 上传
        final String upKey = userKey + "/" + VALUE_VIDEO_DIR + "/" + file.getName();
        // The token is requested for exactly the object key userKey/VIDEO/fileName; for example,
        // user u1 and file a.mp4 give u1/VIDEO/a.mp4.
        String uptoken = QiniuConfig.uploadToken(bucket, upKey);
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // The transfer's outcome is reported only through the broadcasts sent by the handlers
        // below; put itself returns nothing.
        uploadManager.put(file, upKey, uptoken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        // Any response that is not OK, network errors included, is broadcast as
                        // FAILED with no further detail.
                        if (info.isOK()) {
                            Log.d(TAG, file + "上传成功。");
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, BROADCAST_COURSE_VIDEO_UPLOAD_COMPLETED);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE, file.getAbsolutePath());
                            lbm.sendBroadcast(intent);
                        } else {
                            Log.d(TAG, file + "上传失败。");
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, BROADCAST_COURSE_VIDEO_UPLOAD_FAILED);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE, file.getAbsolutePath());
                            lbm.sendBroadcast(intent);
                        }
                        // key: 上传到七牛后保存的文件名
                        // info: 上传信息，包括是否成功
                        // response：上传结果
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler() {
                            // percent is a fraction from 0 to 1 and is broadcast unchanged; only
                            // the log scales it, so 0.25 is logged as 25.0%.
                            public void progress(String key, double percent) {
                                Log.d(TAG, file + "正在上传：" + (percent * 100) + "%");
                                Intent intent = new Intent();
                                intent.setAction(BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
                                intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, BROADCAST_COURSE_VIDEO_UPLOADING);
                                intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE, file.getAbsolutePath());
                                intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_PROGRESS, percent);
                                lbm.sendBroadcast(intent);
                            }
                        }, new UpCancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        // The CANCELLED broadcast goes out each time the SDK polls and the
                        // listener answers true, so receivers may see it more than once for one
                        // upload.
                        boolean isCancelled = cancelUploadListener.isCancelled();

                        if (isCancelled) {
                            Log.d(TAG, "取消上传。。。");
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, BROADCAST_COURSE_VIDEO_UPLOAD_CANCELLED);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE, file.getAbsolutePath());
                            lbm.sendBroadcast(intent);
                        }
                        return isCancelled;
                    }
                }

                )
        );
    }

    /**
     * Builds host/userId/VIDEO/fileName?e=expiry, where expiry is the current time in seconds plus
     * 600, ten minutes ahead; 1,000,000 becomes 1,000,600.
     */
    public static String getVideoImageUrl(Context context, String bucket, String userId, String fileName) {
        String host = "http://video-cdn.example";
        String url = host + "/" + userId + "/" + VALUE_VIDEO_DIR + "/" + fileName;
        url = url + "?e=" + (new Date().getTime() / 1000 + 10 * 60);
        return url;
    }

    /**
     * Returns an empty string for a null object, or when any step throws, e.g. when Path or Name
     * is null.
     */
    public static String getVideoUrl(Context context, VideoObject videoObject, String bucket) {
        if (videoObject == null) return "";

        String url = "http://share.example/?t=video";

        try {
            String key = videoObject.Path;
            key = StringUtil.base64_urlsafe_encode(key.getBytes());

            // data is the base64url name, VideoID and CreateTime joined by commas; commas cannot
            // occur in base64url text, so the three parts split apart cleanly.
            String data = StringUtil.base64_urlsafe_encode(videoObject.Name.getBytes()) + ","
                    + videoObject.VideoID + ","
                    + videoObject.CreateTime;

            // pwd is the MD5 of key, data and the share key joined by underscores, so a holder of
            // the same share key can recompute it from the key and data in the link.
            String pwd = key + "_" + data + "_" + QiniuConfig.VIDEO_SHARE_KEY;
            pwd = MD5Util.getMD5String(pwd);

            url = url + "&key=" + key + "&data=" + data + "&pwd=" + pwd;
        } catch (Exception e) {
            url = "";
        }

        return url;
    }
}
