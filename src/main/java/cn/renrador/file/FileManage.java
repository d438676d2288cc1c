package cn.renrador.file;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import cn.renrador.file.qiniu.UpResourcesPort;
import cn.renrador.file.services.FileManageService;
import cn.renrador.model.symbol.FileType;
import cn.renrador.utils.FileUtils;
import cn.renrador.utils.LogUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileManage {

	public static final String TAG = FileManage.class.getSimpleName();

	private Context mContext;
	private volatile boolean isBindService;
	private ExecutorService mExecutorService;

	private final int CMD_UPLOAD_AVATAR = 1001;
	private final int CMD_UPLOAD_AVATAR_TASK = 1002;
	private final int CMD_UPLOAD_PHOTOS = 1003;
	private final int CMD_UPLOAD_PHOTOS_TASK = 1004;
	private final int CMD_UPLOAD_VIDEOS = 1005;
	private final int CMD_UPLOAD_VIDEOS_TASK = 1006;
	private final int CMD_UPLOAD_FILES = 1007;
	private final int CMD_UPLOAD_FILES_TASK = 1008;

	private volatile FileManageService mFileService;

	public FileManage(Context context) {
		mContext = context;
		// One worker thread, so queued commands run one at a time, in the order they were
		// submitted.
		mExecutorService = Executors.newFixedThreadPool(1);
	}

	public void shutdown() {
		// shutdownNow interrupts a worker that is waiting for the service and drops queued tasks.
		mExecutorService.shutdownNow();
		if (isBindService) {
			// Unbind whenever bindService succeeded, connected yet or not.
			mContext.unbindService(mServiceConnection);
			mFileService = null;
		}
		isBindService = false;
	}

	public static String getUserFolderKey(Context context) {
		SharedPreferences sf = context.getSharedPreferences(
				"KEY_ROBOT_PEN_FILE_SETTING", Context.MODE_PRIVATE);
		String key = sf.getString("KEY_USER_FOLDER", null);
		// A missing or empty key is replaced by a random UUID and stored, so later calls return
		// the same folder key.
		if (TextUtils.isEmpty(key)) {
			key = UUID.randomUUID().toString();
			setUserFolderKey(context, key);
		}

		return key;
	}

	public static void setUserFolderKey(Context context, String userFolder) {
		SharedPreferences sf = context.getSharedPreferences(
				"KEY_ROBOT_PEN_FILE_SETTING", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sf.edit();
		edit.putString("KEY_USER_FOLDER", userFolder);
		// commit writes synchronously, so the key is saved before getUserFolderKey returns it.
		edit.commit();
	}

	/**
	 * Upload avatar file , save to "user folder key/photo/file name"
	 * 
	 * @param filepath
	 * @param callback
	 */
	public void uploadAvatar(String filepath,
			UpResourcesPort.UploadStatusCallback callback) {
		// For "/sdcard/a.png" the key is the folder key, then FileType.PHOTO, then the name from
		// FileUtils.getFileName, joined by "/".
		String key = getUserFolderKey(mContext) + "/" + FileType.PHOTO + "/"
				+ FileUtils.getFileName(filepath);
		uploadAvatar(filepath, key, callback);
	}

	/**
	 * Upload avatar file , save to " {@code key} "
	 * 
	 * @param filepath
	 * @param key
	 *            your upload location eg: "user folder key/photo/file name"
	 * @param callback
	 */
	public void uploadAvatar(String filepath, String key,
			UpResourcesPort.UploadStatusCallback callback) {
		mExecutorService.execute(new ExecCommandRunnable(CMD_UPLOAD_AVATAR,
				filepath, key, callback));
	}

	/**
	 * Upload avatar file , save to "user folder key/photo/file name"
	 * 
	 * @param filepath
	 * @param taskId
	 */
	public void uploadAvatar(String filepath, String taskId) {
		String key = getUserFolderKey(mContext) + "/" + FileType.PHOTO + "/"
				+ FileUtils.getFileName(filepath);
		uploadAvatar(filepath, key, taskId);
	}

	/**
	 * Upload avatar file , save to " {@code key} "
	 * 
	 * @param filepath
	 * @param key
	 *            your upload location eg: "user folder key/photo/file name"
	 * @param taskId
	 */
	public void uploadAvatar(String filepath, String key, String taskId) {
		mExecutorService.execute(new ExecCommandRunnable(CMD_UPLOAD_AVATAR_TASK,
				filepath, key, taskId));
	}

	/**
	 * Upload photos file
	 * 
	 * @param filepath
	 * @param callback
	 */
	public void uploadPhoto(List<String> filepath,
			UpResourcesPort.UploadStatusCallback callback) {
		mExecutorService.execute(new ExecCommandRunnable(CMD_UPLOAD_PHOTOS,
				filepath, callback));
	}

	/**
	 * Upload video files into the user folder
	 * 
	 * @param filepath
	 * @param taskId
	 * 
	 */

	public void uploadVideo(List<String> filepath, String taskId) {
		mExecutorService.execute(new ExecCommandRunnable(CMD_UPLOAD_VIDEOS_TASK,
				filepath, taskId));
	}

	/**
	 * @category Document class file
	 * @param filePath
	 *            The path of the file
	 * @param taskId
	 *            Identification of different events
	 */
	public void uploadFile(List<String> filePath, String taskId) {
		mExecutorService.execute(new ExecCommandRunnable(CMD_UPLOAD_FILES_TASK,
				filePath, taskId));
	}

	// ------------------------------------------------------------------

	private void execCommand(int cmd, Object[] in) {
		LogUtil.show(TAG, "execCommand:" + cmd);

		// The indexes into in follow the constructor argument order of each command. Commands
		// without a case here are ignored.
		switch (cmd) {
		case CMD_UPLOAD_AVATAR:
			mFileService.execUploadAvatarTask((String) in[0], (String) in[1],
					(UpResourcesPort.UploadStatusCallback) in[2]);
			break;
		case CMD_UPLOAD_AVATAR_TASK:
			mFileService.execUploadAvatarTask((String) in[0], (String) in[1],
					(String) in[2]);
			break;
		case CMD_UPLOAD_PHOTOS:
			// The user folder key is read when the task runs, not when it is queued.
			mFileService.execUploadPhotoTask((List<String>) in[0],
					getUserFolderKey(mContext),
					(UpResourcesPort.UploadStatusCallback) in[1]);
			break;
		case CMD_UPLOAD_VIDEOS_TASK:
			mFileService.execUploadVideoTask((List<String>) in[0],
					getUserFolderKey(mContext), (String) in[1]);
			break;
		case CMD_UPLOAD_FILES_TASK:
			mFileService.execUploadFileTask((List<String>) in[0],
					getUserFolderKey(mContext), (String) in[1]);
			break;
		default:
			break;
		}
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			LogUtil.show(TAG, "onServiceConnected");
			mFileService = ((FileManageService.LocalBinder) rawBinder)
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			LogUtil.show(TAG, "onServiceDisconnected");
			// isBindService stays true, so the next run() waits for the system to reconnect
			// instead of binding again.
			mFileService = null;
		}
	};

	class ExecCommandRunnable implements Runnable {

		int cmd = 0;
		Object[] params;

		public ExecCommandRunnable(int cmd, Object... args) {
			this.cmd = cmd;
			// Copy the arguments so changes to a caller-supplied array after queuing don't reach
			// the task.
			this.params = args.clone();
		}

		@Override
		public void run() {
			// bind the service if needed and wait until it is connected
			while (mFileService == null) {
				// Bind only once. If bindService returns false, isBindService stays false and
				// binding is retried on every pass.
				if (!isBindService) {
					Intent intent = new Intent(mContext,
							FileManageService.class);
					isBindService = mContext.bindService(intent,
							mServiceConnection, Context.BIND_AUTO_CREATE);
				}

				try {
					// Poll every 10 ms until onServiceConnected sets mFileService. This holds the
					// only worker thread, so later uploads wait in the queue behind it.
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					// shutdown interrupted the wait: the command is dropped.
					e.printStackTrace();
					return;
				}
			}
			execCommand(cmd, params);
			LogUtil.show(TAG, "exec cmd over");
		}
	}
}
