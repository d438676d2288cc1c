/*
 * Uploads a course video file through the Qiniu SDK and turns each upload event into a local
 * broadcast. It also builds time-limited image and playback links for stored videos. upload stores
 * the object under userKey/courseVideo/fileName and records chunk progress on disk so an
 * interrupted upload can resume. Progress, success, failure and cancellation all go out under one
 * action, whose type extra holds one of the BROADCAST_COURSE_VIDEO_UPLOAD codes. The URL builders
 * derive the same key layout from a user id and a file name.
 */
package cn.renrador.file.coursevideo;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.renrador.file.qiniu.QiniuConfig;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * @title 七牛云存储
 */
public class Qiniu {
    private static final String TAG = Qiniu.class.getName();

    public static final String COURSE_VIDEO_DIR = "courseVideo";// 课程视频目录

    /**
     * Receivers register for this action through LocalBroadcastManager. The type extra tells them
     * which event fired, and the file extra gives the absolute path.
     */
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_ACTION = "BROADCAST_COURSE_VIDEO_UPLOAD_ACTION";
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_TYPE = "BROADCAST_COURSE_VIDEO_UPLOAD_TYPE";
    /**
     * Progress and completion use non-negative codes; failure and cancellation use negative ones.
     */
    public static final int BROADCAST_COURSE_VIDEO_UPLOADING = 0;
    public static final int BROADCAST_COURSE_VIDEO_UPLOAD_COMPLETED = 1;
    public static final int BROADCAST_COURSE_VIDEO_UPLOAD_FAILED = -1;
    public static final int BROADCAST_COURSE_VIDEO_UPLOAD_CANCELLED = -2;
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE = "BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE";
    public static final String BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_PROGRESS = "BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_PROGRESS";

    /**
     * 上传文件
     */
    public static void upload(final Context context, String userKey, final File file,
                              String bucket, final CancelUploadListener cancelUploadListener) throws Exception {
        // 分片上传断点记录
        Recorder recorder = new FileRecorder(context.getFilesDir() + "/qiniu.recorder");
        // Keys each resume record by the upload key plus the reversed absolute path. The same file
        // under the same key finds its record and resumes, while another file does not.
        KeyGenerator keyGen = new KeyGenerator() {
            public String gen(String key, File file) {
                // 指定分片上传断点记录持久化的key生成策略
                return key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
            }
        };

        // Each call builds a fresh configuration and manager. Resuming relies on the on-disk
        // recorder, not on shared objects.
        final Configuration config = new Configuration.Builder().zone(QiniuConfig.upZone()).recorder(recorder, keyGen).build();

        UploadManager uploadManager = new UploadManager(config);

        // 上传key：用户标识/课程视频目录/文件名
        final String upKey = userKey + "/" + COURSE_VIDEO_DIR + "/" + file.getName();

        final String uploadToken = QiniuConfig.uploadToken2(bucket, upKey);

        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

        // put returns at once, and the handlers below run later as the SDK reports progress and
        // the result. This method therefore returns before the upload ends.
        uploadManager.put(file, upKey,
                uploadToken, new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                        // Every non-OK response, whatever its cause, takes the failure branch.
                        if (responseInfo.isOK()) {
                            Log.d(TAG, file + "上传成功。");

                            // 发送广播
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, BROADCAST_COURSE_VIDEO_UPLOAD_COMPLETED);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE, file.getAbsolutePath());
                            lbm.sendBroadcast(intent);

                        } else {
                            Log.d(TAG, file + "上传失败。");

                            // 发送广播
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, BROADCAST_COURSE_VIDEO_UPLOAD_FAILED);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE, file.getAbsolutePath());
                            lbm.sendBroadcast(intent);
                        }
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler() {
                            public void progress(String key, double percent) {
                                // percent runs from 0 to 1, so 0.25 logs as 25.0%. The progress
                                // extra carries the raw fraction, not the percentage.
                                Log.d(TAG, file + "正在上传：" + percent * 100 + "%");

                                // 发送广播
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
                        // The SDK polls this during the upload. Each poll that finds the listener
                        // cancelled sends a cancelled broadcast.
                        boolean cancelled = cancelUploadListener.isCancelled();
                        if (cancelled) {
                            Log.d(TAG, "取消上传。。。");

                            // 发送广播
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_COURSE_VIDEO_UPLOAD_ACTION);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_TYPE, BROADCAST_COURSE_VIDEO_UPLOAD_CANCELLED);
                            intent.putExtra(BROADCAST_COURSE_VIDEO_UPLOAD_EXTRA_FILE, file.getAbsolutePath());
                            lbm.sendBroadcast(intent);
                        }
                        return cancelled;
                    }
                }));
    }

    /**
     * The caller of upload supplies this, and the SDK polls it while chunks are sent. Returning
     * true stops the upload.
     */
    public interface CancelUploadListener {
        boolean isCancelled();
    }

    /**
     * 获取课程视频图片地址
     *
     * @param context  上下文
     * @param bucket   bucket名称
     * @param userId   用户id
     * @param fileName 文件名
     */
    public static String getVideoImageUrl(Context context, String bucket, String userId, String fileName) {
        String qiniuHost = "http://cdn.example";  //默认域名

        // 外链格式：http://<domain>/<key>?e=<deadline>
        String downloadUrl = qiniuHost + "/" + userId + "/" + COURSE_VIDEO_DIR + "/" + fileName;

        // e is seconds since the epoch. Adding 600 s gives ten minutes from now, for example
        // 1,000,000 becomes 1,000,600.
        downloadUrl = downloadUrl + "?e=" + (new Date().getTime() / 1000 + 600);//过期时间为十分钟后
        return downloadUrl;
    }

    /**
     * 获取课程视频播放地址
     *
     * @param context     上下文
     * @param bucket      bucket名称
     * @param userId      用户id
     * @param fileName    文件名
     * @param createdTime 创建时间，yyyy-MM-dd HH:mm:ss格式
     */
    public static String getVideoUrl(Context context, String bucket, String userId,
                                     String fileName, String createdTime) throws Exception {
        // 格式：?t=video&key=base64url(key)&data=base64url(fileName),createdTime&pwd=md5(key_data_shareKey)
        String COMMON_URL = "http://share.example/?t=video";
        // Uses the same key layout as upload, with userId in place of userKey. The key is then
        // URL-safe base64 encoded from its bytes in Android's default charset, UTF-8.
        String key = userId + "/" + COURSE_VIDEO_DIR + "/" + fileName;
        key = StringUtil.base64_urlsafe_encode(key.getBytes());
        // Must match the createdTime format stored on CourseVideo. A parse failure is rethrown as
        // a plain Exception.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date created = null;
        try {
            created = sdf.parse(createdTime);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new Exception("时间解析错误。");
        }
        // getTime gives milliseconds, so createdTime becomes a millisecond count read in the
        // device's time zone. The file name is base64 encoded before the comma is added.
        String data = StringUtil.base64_urlsafe_encode(fileName.getBytes()) + "," + created.getTime();
        // pwd is the MD5 of key, data and the share key joined by underscores. Whoever holds the
        // same share key can recompute it from the query and compare.
        String pwd = key + "_" + data + "_" + QiniuConfig.VIDEO_SHARE_KEY;
        pwd = MD5Util.getMD5String(pwd);
        String videoUrl = COMMON_URL + "&key=" + key + "&data=" + data + "&pwd=" + pwd;
        return videoUrl;
    }
}
