/*
 * Runs an update check and, if the user agrees, a download. checkUpdate compares the given version
 * code with the installed one, showNoticeDialog asks, and showDownloadDialog opens a progress
 * dialog and starts DownloadApkThread. The thread streams the apk into the app's external
 * downloads directory and reports progress, completion or failure through mHandler. mHandler runs
 * on the main looper and updates the dialog or starts the installer. cancelUpdate is the only
 * state that the UI writes and the thread reads.
 */
package cn.galvomex.version;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import cn.galvomex.activity.LeftSettingSoftwareActivity;
import cn.galvomex.activity.R;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Compares the server's version code with the installed one. A newer version is offered in a
 * dialog; accepting downloads the apk with a progress dialog and hands it to the installer.
 * When the version is not newer, only the software screen (the context that asked) says so.
 */
public class UpdateManager {
	/**
	 * Message codes for mHandler: progress with the percentage in arg1, finished, and failed.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAIL = 3;

	private Context mContext;
	private int mVersionCode;
	private String mVersionName;
	private String mUrl;

	private File mApkFile;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * volatile because the cancel button sets it on the main thread while the download thread
	 * checks it on every loop.
	 */
	private volatile boolean cancelUpdate = false;

	/**
	 * Bound to the main looper, so messages from the download thread are handled on the UI thread,
	 * where the dialog and toast may be touched.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(msg.arg1);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAIL:
				mDownloadDialog.dismiss();
				ToastUtil.showToast(mContext, "下载失败");
				break;
			default:
				break;
			}
		}
	};

	public UpdateManager(Context context, int code, String name, String url) {
		this.mContext = context;
		this.mVersionCode = code;
		this.mVersionName = name;
		this.mUrl = url;
	}

	public void checkUpdate() throws PackageManager.NameNotFoundException {
		int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		// Only a strictly higher code offers an update; an equal code counts as current.
		if (mVersionCode > current) {
			showNoticeDialog();
		} else if (mContext.getClass().equals(LeftSettingSoftwareActivity.class)) {
			ToastUtil.showToast(mContext, "已是最新版本");
		}
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件更新");
		builder.setMessage("检测到新版本" + mVersionName + "，立即更新吗？");
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新");
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		// Back and outside touches cannot close it, so the cancel button is the only way to stop
		// the download and set cancelUpdate.
		builder.setCancelable(false);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// The file name carries the version name, so each version gets its own file, and
		// downloading the same version again overwrites it.
		mApkFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
				"galvomex_" + mVersionName + ".apk");
		new DownloadApkThread().start();
	}

	private class DownloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
				conn.connect();
				// getContentLength is -1 when the server sends no length; then no progress
				// messages are sent.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				mApkFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(mApkFile);
				int count = 0;
				byte[] buf = new byte[4096];
				int numread;
				// Stops when the user cancels or when read returns -1 at the end of the stream.
				while (!cancelUpdate && (numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
					count += numread;
					if (length > 0) {
						// Computed in long so that count * 100 cannot overflow on large files;
						// 2048 of 8192 bytes gives 25.
						mHandler.obtainMessage(DOWNLOAD, (int) (count * 100L / length), 0).sendToTarget();
					}
				}
				fos.close();
				is.close();
				conn.disconnect();
				// A cancelled download sends neither finish nor failure, because the cancel button
				// has already dismissed the dialog.
				if (!cancelUpdate) {
					mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
				}
			} catch (Exception e) {
				// Any failure, network or file, is logged and then reported with a toast.
				FileWriterUtil.appendError(e);
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
		}
	}

	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
		// Needed because mContext may not be an Activity, and starting an activity from any other
		// context requires a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
