/*
 * Static helpers used across the app: screen size and dp conversion, toasts, time formatting,
 * video thumbnails, a photo file cache, bitmap compositing, MD5 hex strings, URL string slicing,
 * external-storage paths, APK install and app version lookup. File helpers build their paths from
 * getSDCardPath plus one of the directory constants. The photo-cache helpers and isFileCacheExist
 * create that directory when it is missing. Apart from these constants, the methods share no
 * state.
 */
package cn.selnelin.iptv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class Utils {
	/** 应用程序所在目录 */
	public static final String APP_ROOT_DIR = "PhotoFrame/";
	/** 视频库目录 */
	public static final String VIDEOS_DIR = APP_ROOT_DIR + "video/";
	/**照片库目录*/
	public static final String IMAGES_DIR = APP_ROOT_DIR + "images/";
	/** 更新apk 所在路径 */
	public static final String UPDATE_APK_DIR = "PhotoFrame/bin/";
	/** 更新apk 名称 */
	public static final String APK_NAME = "photoFrame.apk";
	
	private Utils() {
		
	}
	
	/**
	 * 获取屏幕分辨率
	 * @param context
	 * @return
	 */
	public static Point getDisplaySize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point out = new Point();
		display.getSize(out);
		return out;
	}
	
	/**
	 * 通用Toast
	 * @param context
	 * @param mesg
	 */
	public static void showToast(Context context, String mesg) {
		Toast.makeText(context, mesg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 通用Toast
	 * @param context
	 * @param resid
	 */
	public static void showToast(Context context, int resid) {
		String mesg = context.getString(resid);
		Toast.makeText(context, mesg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Convert Dp to Pixel
	 * @param ctx
	 * @param dp
	 * @return
	 */
	public static int convertDpToPixel(Context ctx, int dp) {
		float density = ctx.getResources().getDisplayMetrics().density;
		// Rounds rather than truncates: 3 dp at density 1.5 is 4.5, which becomes 5 px.
		return Math.round(dp * density);
	}
	
	/**
	 * Splits milliseconds into hours, minutes and seconds. Hours appear only when non-zero, and
	 * minutes and seconds are padded to two digits. Example: 3725000 gives 1:02:05 and 65000 gives
	 * 01:05. Leftover milliseconds are dropped.
	 */
	public static String formatMillis(int duration) {
		String retStr = "";
		int hour = duration / 3600000;
		duration = duration % 3600000;
		int minute = duration / 60000;
		duration = duration % 60000;
		int second = duration / 1000;
		
		if (hour > 0) {
			retStr += hour +":";
		}
		if (minute >= 0) {
			if (minute > 9) {
				retStr += minute +":";
			} else {

				retStr += "0" +minute + ":";
			}
		}
		if (second > 9) {
			retStr += second;
		} else {
			retStr += "0" + second;
		}
		return retStr;
	}

	/**
	 * Tries the platform thumbnail first and falls back to FFmpegMediaMetadataRetriever only when
	 * that yields null. The result can still be null if both fail.
	 */
	public static Bitmap createVideoThumbnail(Context context, String fileURL) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(fileURL,
				MediaStore.Video.Thumbnails.MINI_KIND);
		if (bitmap == null) {
			FFmpegMediaMetadataRetriever retriever = null;
			try {
				retriever = new FFmpegMediaMetadataRetriever();
				retriever.setDataSource(fileURL);
				bitmap = retriever.getFrameAtTime(-1);
			} catch (IllegalArgumentException ex) {

				ex.printStackTrace();
			} finally {
				retriever.release();
			}
		}
		return bitmap;
	}

	/**
	 * 从本地读取照片缓存
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static Bitmap getPhotoCache(Context context, String fileName) {
		Bitmap bitmap = null;
		try {
			// When no card is mounted, getSDCardPath returns null, and File then treats IMAGES_DIR
			// as a relative path.
			File dir = new File(getSDCardPath(), IMAGES_DIR);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			File imageFile = new File(dir, fileName);

			if (imageFile.exists() && imageFile.length() != 0) {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
				// Finds the smallest power-of-two sample size that brings both sides to 2000 px or
				// less. Example: 4500x3000 fails at shifts 0 and 1 (2250 wide) and passes at 2
				// (1125x750), so inSampleSize is 4.
				int i = 0;
				while (true) {
					if ((options.outWidth >> i <= 2000)
							&& (options.outHeight >> i <= 2000)) {
						break;
					}
					i += 1;
				}
				options.inSampleSize = (int) Math.pow(2.0D, i);
				System.out.println("inSampleSize->" + options.inSampleSize);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(),
						options);
				// A file that exists but cannot be decoded is deleted, so later lookups find no
				// cache entry for it.
				if (bitmap == null) {
					imageFile.delete();
				}
			}

		} catch (Exception e) {
		}

		return bitmap;
	}

	/**
	 * 判断文件是够存在
	 * 
	 * @param context
	 * @param fileName
	 * @return 存在返回文件路径，否则返回null
	 */
	public static String isFileCacheExist(Context context, String fileDir,
			String fileName) {
		File dir = new File(getSDCardPath(), fileDir);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		File imageFile = new File(dir, fileName);
		// A zero-length file counts as absent, and the directory is created as a side effect.
		return imageFile.exists() && imageFile.length() != 0 ? imageFile
				.getAbsolutePath() : null;
	}

	/**
	 * 删除文件
	 * 
	 * @param context
	 * @param fileDir
	 * @param fileName
	 * @return true删除成功，否则删除失败
	 */
	public static boolean delFile(Context context, String fileDir,
			String fileName) {
		File dir = new File(getSDCardPath(), fileDir);
		File imageFile = new File(dir, fileName);
		// Returns false both when the file is missing and when deletion fails.
		if(imageFile.exists()) {
			return imageFile.delete();
		}
		return false;
	}
	public static void savePhotoCache(Context context, String fileName, Bitmap bitmap) {
		if (bitmap != null){
			FileOutputStream fileOutputStream = null;
			File dir = new File(getSDCardPath(), IMAGES_DIR);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			File imageFile = new File(dir, fileName);
			try {
				// Overwrites any file of that name with a JPEG at quality 100; a null bitmap
				// writes nothing.
				fileOutputStream = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG,100, fileOutputStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(fileOutputStream != null){
					try {
						fileOutputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * 生成一个字符串的md5值
	 * 
	 * @param str字符串
	 * @return 字符串的md5值
	 */
	public static String md5(String str) {
		String returnValue = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset. The result is 32 lowercase hex
			// characters, or null if MD5 is unavailable.
			byte[] results = md.digest(str.getBytes());
			returnValue = byteToString(results);
		} catch (NoSuchAlgorithmException e) {
			System.err.println("Not support Such Algorithm: MD5.");
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * 把byte[]数组转换成十六进制字符串表示形式
	 * 
	 * @param tmp
	 *            byte[]数组
	 * @return 十六进制字符串表示形式
	 */
	public static String byteToString(byte[] tmp) {
		String s = "";
		for (int i = 0; i < tmp.length; i++) { // 每个字节用两个十六进制字符表示
			// %02x prints a byte as its unsigned value, so -1 becomes ff and 10 becomes 0a.
			s += String.format("%02x", tmp[i]);
		}
		return s;
	}

	public static Bitmap twoBitmapOverlap(Bitmap base, Bitmap others) {
		if (base != null) {
			if (!base.isMutable()) {
				// An immutable base is replaced by a mutable ARGB_8888 copy, so callers must use
				// the returned bitmap rather than the one they passed in.
				base = base.copy(Bitmap.Config.ARGB_8888, true);
			}
			Paint paint = new Paint();
			Canvas canvas = new Canvas(base);
			// Centres others on base: a 50x50 overlay on a 200x100 base is drawn at (75, 25). A
			// larger overlay gets negative offsets and is clipped.
			canvas.drawBitmap(others,
					(base.getWidth() - others.getWidth()) / 2,
					(base.getHeight() - others.getHeight()) / 2, paint);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}
		return base;
	}

	public static String getFileNameFromURL(String fileUrl) {
		// Example: a/b/clip.mp4 gives clip.mp4. With no slash, lastIndexOf is -1 and the whole
		// string is returned.
		return fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
	}

	public static String getSuffixFileNameFromUrl(String fileUrl) {
		// With no dot, the whole string is returned. The last dot may also sit in an earlier path
		// segment.
		return fileUrl.substring(fileUrl.lastIndexOf(".") + 1);
	}

	public static String getUserTagFromUrl(String url) {
		// Returns the second-to-last path segment, so x/user1/pic.jpg gives user1. A string with
		// no slash makes substring throw.
		String tempUrlStr = url.substring(0, url.lastIndexOf("/"));
		return tempUrlStr.substring(tempUrlStr.lastIndexOf("/") + 1);
	}

	public static boolean sdCardExist() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * 得到sdcard的根目录
	 * 
	 */
	public static String getSDCardPath() {
		String path = null;
		if (sdCardExist()) {
			// Ends with a slash so callers can append relative directories such as IMAGES_DIR
			// directly.
			path = Environment.getExternalStorageDirectory() + "/";
		}
		return path;

	}
	
	public static String getMacAddress(Context context) {
		WifiManager wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMng.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}
	
	public static void installFromSD(Context mContext, String strPath, String fileName) {
		// strPath must end with a slash, as UPDATE_APK_DIR does, so that the file name joins
		// correctly.
		String strFileName = getSDCardPath() + strPath + fileName;
		Intent intent = new Intent();
		// Required when the context is not an Activity, since such a context cannot start an
		// activity without a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(strFileName)), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
	
	public static boolean containsSpecialCharacters(String string) {
        // Removes every CJK ideograph, ASCII letter, digit, hyphen, underscore and whitespace
        // character; anything left counts as special. Example: ab_1! leaves ! and returns true,
        // while an empty string returns false.
        String con = string.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*","");
        return con.length() != 0;
    }
	
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Sized from the drawable's intrinsic size, which must be positive. Opaque drawables use
		// RGB_565, and all others use ARGB_8888 to keep transparency.
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
	
	public static boolean isExistCamera(){
		boolean exist = false;
		try {
			// Any exception from the camera query is logged and reported as no camera.
			if(Camera.getNumberOfCameras() > 0){
				exist = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exist;
	}
	/**
	 * 获取当前应用的VersionCode
	 * @param context
	 * @return the versionCode of the current application
	 * @throws PackageManager.NameNotFoundException
	 */
	public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException{
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}
	
	/**
	 * 获取当前应用的VersionName
	 * @param context
	 * @return
	 * @throws PackageManager.NameNotFoundException
	 */
	public static String getVersionName(Context context) throws PackageManager.NameNotFoundException{
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}
}
