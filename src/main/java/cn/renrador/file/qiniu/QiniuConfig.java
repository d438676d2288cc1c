/*
 * Holds the account keys, the bucket and the upload host, and signs upload tokens locally.
 * uploadToken2 builds a put policy scoped to one object, encodes it, signs the encoded text with
 * SECRET_KEY and joins the parts. upZone turns the settable UP_HOST into the zone that
 * UploadManager instances are configured with.
 */
package cn.renrador.file.qiniu;

import cn.renrador.utils.StringUtil;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.Zone;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Qiniu account and upload settings. The keys, the bucket and the share key are placeholders:
 * put the account's own in their place.
 */
public class QiniuConfig {
    public static final String ACCESS_KEY = "your-access-key";
    public static final String SECRET_KEY = "your-secret-key";

    /**
     * The bucket that FileManage's uploads go to.
     */
    public static final String BUCKET = "renrador-file";

    /**
     * The secret that signs course-video share links.
     */
    public static final String VIDEO_SHARE_KEY = "your-video-share-key";

    /**
     * How long an upload token stays valid, in seconds.
     */
    private static final long TOKEN_EXPIRES = 3600;

    /**
     * The upload host as "host:port". Null keeps the SDK's default zone.
     */
    public static String UP_HOST = null;

    /**
     * The zone for UP_HOST, or null for the SDK's default.
     */
    public static Zone upZone() {
        // The zone holds a single host. The value is read when an UploadManager is built, so later
        // changes to UP_HOST don't reach managers already made.
        return UP_HOST == null ? null : new FixedZone(new String[]{UP_HOST});
    }

    /**
     * An upload token for "bucket:key": access key, the signature and the encoded put policy,
     * joined by ":".
     */
    public static String uploadToken2(String bucket, String key) {
        try {
            JSONObject policy = new JSONObject();
            // The scope "bucket:key" limits the token to that one object.
            policy.put("scope", bucket + ":" + key);
            // The deadline is in seconds since the epoch: at 1,700,000,000 s it is 1,700,003,600.
            policy.put("deadline", System.currentTimeMillis() / 1000 + TOKEN_EXPIRES);
            String encodedPolicy = StringUtil.base64_urlsafe_encode(
                    policy.toString().getBytes(StandardCharsets.UTF_8));

            // The signature covers the base64 text, not the raw JSON, so encoding must come before
            // signing.
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String sign = StringUtil.base64_urlsafe_encode(
                    mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));

            return ACCESS_KEY + ":" + sign + ":" + encodedPolicy;
        } catch (JSONException | GeneralSecurityException e) {
            // The checked exceptions are wrapped so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
