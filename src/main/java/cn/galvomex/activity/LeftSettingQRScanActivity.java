/*
 * Runs a camera preview on the layout's SurfaceView and decodes each frame for a QR code. The
 * camera is opened in onResume and released in onPause, while the surface callbacks track whether
 * a surface exists. The preview needs both, so it starts from whichever of openCamera or
 * surfaceCreated comes second. onPreviewFrame hands the frame's luminance to decode, and the first
 * text read goes to handleDecode. handleDecode releases the camera, sends the code to RentCommand
 * or UserCommand according to fromMainActovity, and leaves the screen.
 */
package cn.galvomex.activity;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import cn.galvomex.app.command.RentCommand;
import cn.galvomex.app.command.UserCommand;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ToastUtil;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ta.annotation.TAInjectView;

/**
 * Scans a QR code with the camera. Every preview frame goes to onPreviewFrame and is decoded;
 * the first code read is a car id when the scan was started from the main screen (command 30),
 * otherwise a ticket code (command 31).
 */
public class LeftSettingQRScanActivity extends BaseActivity implements
		Camera.PreviewCallback, SurfaceHolder.Callback {

	/** Set by MainActivity before it opens this screen; cleared when the screen is left. */
	public static boolean fromMainActovity = false;

	@TAInjectView(id = R.id.btnBack)
	Button mBtnBackCode;
	@TAInjectView(id = R.id.preview_view)
	SurfaceView mSurfaceView;

	/**
	 * Non-null only between a successful openCamera and closeCamera; surfaceCreated and
	 * closeCamera check it before touching the camera.
	 */
	private Camera mCamera = null;
	/**
	 * Follows surfaceCreated and surfaceDestroyed, so openCamera starts the preview only when a
	 * surface already exists.
	 */
	private boolean mHasSurface = false;
	/** Set once a code has been read, so later frames are ignored. */
	private boolean mDecoded = false;
	private QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		try {
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btnBack:
						onBackPressed();
						break;
					default:
						break;
					}
				}
			};
			mBtnBackCode.setOnClickListener(onClickListener);
			mSurfaceView.getHolder().addCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(this, "onAfterSetContentView " + e);
			ToastUtil.showToast(this, "按钮点击失败");
			FileWriterUtil.appendError(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		// The camera is released before super.onPause, so a later onResume, or another app, can
		// open it again.
		closeCamera();
		super.onPause();
	}

	private void openCamera() {
		try {
			// If opening or setting up fails, the catch resets mCamera to null, so closeCamera and
			// surfaceCreated skip the camera and only the toast shows.
			mCamera = Camera.open();
			mCamera.setDisplayOrientation(90);
			// Registering this activity makes every preview frame arrive at onPreviewFrame until
			// the callback is removed.
			mCamera.setPreviewCallback(this);
			if (mHasSurface) {
				startPreview(mSurfaceView.getHolder());
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			LogUtil.i(this, "openCamera " + e);
			mCamera = null;
			makeToast("无法打开摄像头");
		}
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			LogUtil.i(this, "startPreview " + e);
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is removed first, so no frame reaches onPreviewFrame once the camera is
			// released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	/**
	 * A preview frame in the camera's preview format (NV21 by default): its first width * height
	 * bytes are the luminance that is decoded.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mDecoded || data == null) {
			return;
		}
		// The size is read from the camera for each frame, so decode gets the width and height the
		// data was produced with.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String code = decode(data, size.width, size.height);
		if (code != null) {
			// Set before handleDecode, so frames already queued stop at the first check instead of
			// being decoded again.
			mDecoded = true;
			LogUtil.i(this, "onPreviewFrame decoded " + code);
			handleDecode(code);
		}
	}

	/** Returns the text of the QR code in the frame, or null when none can be read. */
	private String decode(byte[] data, int width, int height) {
		try {
			// The crop covers the whole frame from 0,0, and only the luminance plane is read: a
			// 640 by 480 frame uses its first 307,200 bytes.
			LuminanceSource source = new PlanarYUVLuminanceSource(data, width,
					height, 0, 0, width, height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Result result = mReader.decode(bitmap);
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			LogUtil.i(this, "decode " + e);
			return null;
		} finally {
			// reset runs after every attempt, read or not, so the reader carries no state into the
			// next frame.
			mReader.reset();
		}
	}

	private void handleDecode(String code) {
		// The camera is released before the command is sent, so no preview keeps running behind
		// the request.
		closeCamera();
		if (fromMainActovity) {
			RentCommand.getInstance(MainActivity.getInstance()).doGetScanCar(code);
		} else {
			UserCommand.getInstance().doSetTicket(code);
		}
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The flag is cleared on every way out, so a later scan that was not opened from
		// MainActivity takes the ticket path.
		fromMainActovity = false;
		back();
	}
}
