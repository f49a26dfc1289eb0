/*
 * Runs the local camera as a background service and feeds its preview frames to the native library
 * through IcamService.jni. On creation it stores itself in instance, takes a wake lock and adds a
 * small overlay window holding a SurfaceView. The camera is opened and previewed only once that
 * surface exists, and closed when the surface is destroyed. Each preview frame passes through one
 * reused buffer: onPreviewFrame hands it to putImage and then queues it back. The static
 * IcamService.jni must already be set before the surface appears, since initCamera calls it.
 */
package cn.selnelin.iptv.service;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import cn.selnelin.iptv.Constant;
import cn.selnelin.iptv.R;
import cn.selnelin.iptv.Utils;
import cn.selnelin.iptv.icam.WakeLocker;

import java.util.List;

import mediastream.AndroidCameraConfiguration;

@SuppressWarnings("deprecation")
public class CameraService extends Service implements PreviewCallback {

	private Camera camera;
    /**
     * Set once initCamera has tried to start the preview and cleared by closeCamera; it keeps
     * initCamera from starting twice and closeCamera from acting when no preview was set up.
     */
    private boolean isPreview = false; 
	public static CameraService instance;
	private static SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
    private WindowManager mWindowManager;
	private WindowManager.LayoutParams wmParams;
    private View cameraView;
	/**
	 * Single preview callback buffer, sized for one frame at the chosen preview size.
	 */
	private byte buff[];

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		instance = this;
		WakeLocker.acquire(getApplicationContext(), this.getClass().getName());
		startCameraOperation();
	}

	@SuppressWarnings("deprecation")
	private void initCamera() {
		// 检测摄像头
		int cameraId = 0;
		int[] initCameraId = new int[] { -1, -1 };
		int[] camera_facing = new int[] { -1, -1 };
		int[] camera_orientation = new int[] { -1, -1 };
		if (AndroidCameraConfiguration.detectCameras(
				initCameraId, camera_facing, camera_orientation) > 0) {
		}
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraNumber = Camera.getNumberOfCameras();
		// With one camera, id 0 is used. With two, the first front-facing one is used, or id 0 if
		// none faces front. Any other count, including zero, shows a toast and leaves camera
		// unopened.
		switch (cameraNumber) {
		case 1:
			cameraId = 0;
			break;
		case 2:
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					break;
				}
			}
			break;
		default:
			Utils.showToast(CameraService.instance, "未检测到摄像头，请插入摄像头");
			return;
		}
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> supportedPreviewSizes = parameters
				.getSupportedPreviewSizes();
		// Picks the largest-area supported size within 1280x720, skipping 720x480. For example,
		// from 1920x1080, 1280x720 and 640x480 it takes 1280x720 (921600 pixels); if no size fits,
		// w and h stay 0.
		int w = 0, h = 0;
		for (int i = 0; i < supportedPreviewSizes.size(); i++) {
			System.out.println("支持的分辨率："
					+ supportedPreviewSizes.get(i).width + "*"
					+ supportedPreviewSizes.get(i).height);
			Size size = supportedPreviewSizes.get(i);
			int tmpw = size.width;
			int tmph = size.height;
			if (!(tmpw <= 1280 && tmph <= 720))
				continue;
			if (tmpw == 720 && tmph == 480)
				continue;
			if (tmpw * tmph > w * h) {
				w = tmpw;
				h = tmph;
			}
		}
		System.out.println("现今选取的分辨率为：" + w + "*" + h);
		System.out.println("log->1");
		// The native side gets the chosen size before the preview starts, so this call precedes
		// every putImage call.
		IcamService.jni.setVideoCaptureSize(w, h);
		if (camera != null) {
			if (!isPreview) {
				try {
					System.out.println("log->2");
					// Holds one frame at 12 bits per pixel, as in the default NV21 preview format:
					// 1280x720 gives 1382400 bytes.
					buff = new byte[w * h * 3 / 2];
					Camera.Parameters parame = camera.getParameters();
					parame.setPreviewSize(w, h);
					System.out.println("log->3");
					List<Integer> frameRates = parame
							.getSupportedPreviewFrameRates();
					if (frameRates != null) {
						// 选取最接近10帧的帧率
						Integer max = Integer.MAX_VALUE;
						for (Integer n : frameRates) {
							int cur = Math.abs(n - 10);
							if (cur < max) {
								max = cur;
								parame.setPreviewFrameRate(n);
							}
						}
					}
					// With-buffer callbacks only deliver frames into queued buffers, so the buffer
					// is queued before the callback and preview start.
					camera.addCallbackBuffer(buff);
					camera.setParameters(parame);
					// Needs an existing surface, which is why initCamera runs from surfaceCreated
					// rather than onCreate.
					camera.setPreviewDisplay(surfaceHolder);
					camera.setPreviewCallbackWithBuffer(this);
					camera.startPreview();
					System.out.println("log->4");
				} catch (Exception e) {
					e.printStackTrace();
				}
				isPreview = true;
			}
		}
	}
	
    /**
     * Acts only while a preview was set up: it stops the preview, detaches the callback and
     * buffers, releases the wake lock taken in onCreate and frees the camera so it can be
     * reopened.
     */
    public void closeCamera() {  
        if (isPreview && camera != null) {  
            camera.stopPreview();  
            camera.addCallbackBuffer(null);  
            camera.setPreviewCallbackWithBuffer(null);  
            isPreview = false;  
            WakeLocker.release();  
            try {  
	            camera.release();  
	            camera = null;  
            } catch(Exception e) {
            }
        }  
    } 	

	private void startCameraOperation() {
		// The overlay is a non-focusable TYPE_PHONE window, so other windows keep input while its
		// SurfaceView gives the camera a preview surface.
		wmParams = new WindowManager.LayoutParams();
		mWindowManager = (WindowManager) getApplication().getSystemService(Application.WINDOW_SERVICE);
		wmParams.type = LayoutParams.TYPE_PHONE; // 设置window type
		wmParams.format = PixelFormat.RGBA_8888; // 设置图片格式
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE; // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		wmParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗口至左上角
		// 以屏幕左上角为原点，设置x、y初始值
		wmParams.x = 0;
		wmParams.y = 0;
		// 设置悬浮窗口长宽数据
		wmParams.width = LayoutParams.WRAP_CONTENT;
		wmParams.height = LayoutParams.WRAP_CONTENT;
		// 显示cameraView
		cameraView = LayoutInflater.from(this.getApplication()).inflate(R.layout.surfaceview_layout, null);
		mWindowManager.addView(cameraView, wmParams);
		surfaceView = (SurfaceView) cameraView.findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(new Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Without a camera, the error code goes to the native side, a toast is shown and
				// no preview starts.
				if(Utils.isExistCamera()){
					initCamera();
				}else{
					IcamService.jni.setError(Constant.ErrorCode.NOT_CONNECT_CAMERA);
					Utils.showToast(getApplicationContext(),R.string.connect_camera);
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				closeCamera();
			}

		});
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The same array is then queued again; without that the camera has no free buffer and
		// stops calling back.
		IcamService.jni.putImage(data, data.length);
		camera.addCallbackBuffer(data); 
	}

    @Override  
    public void onDestroy() {
        // Removes the overlay first; the isPreview check in closeCamera makes a repeated call do
        // nothing if surfaceDestroyed already closed the camera.
        if (cameraView != null) {  
            mWindowManager.removeView(cameraView);  
        }  
        closeCamera();  
        WakeLocker.release();
        super.onDestroy();  
    }  
    
}
