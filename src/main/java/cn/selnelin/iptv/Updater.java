/*
 * Checks a server for a newer app version on a background thread and reports the result through
 * two listener interfaces. checkVersion starts a thread that downloads an XML reply with
 * HttpGetHandler. parseUpdateData fills the name, url, note and force fields from that reply. The
 * outcome is then posted through a Handler to the thread that built the Updater. Listeners are
 * read only when the posted task runs.
 */
package cn.selnelin.iptv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import cn.selnelin.iptv.Process.HttpGetHandler;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class Updater {
	private Context mContext;
	/**
	 * Bound to the Looper of the thread that constructs the Updater, so it must be built on a
	 * thread that has one, and every listener call runs there.
	 */
	private final Handler handler = new Handler();
	private HasNewVersion mHasNewVersion;
	private NoNewVersion mNoNewVersion;
	private HttpGetHandler mHttpGetHandler;
	
	/**
	 * Written on the worker thread and read in the posted callbacks. A field is set only when its
	 * tag appears, so a value from an earlier check stays if a later reply omits that tag.
	 */
	private boolean isForceUpdate;
	private String apkDownloadUrl;
	private String mVersionName;
	private String updateLog;

	/**
	 * @param context
	 */
	public Updater(Context context) {
		this.mContext = context;
		
		mHttpGetHandler = new HttpGetHandler(mContext);
	}

	/**
	 * 检查版本
	 * 
	 * @param curVersionNum
	 *            当前程序占用的versionCode
	 * @param getVersionURL
	 *            服务器的版本检测地址
	 */
	public void checkVersion(final int curVersionNum, final String getVersionURL) {
		new Thread() {
			public void run() {
				checkVersionOperate(curVersionNum, getVersionURL);
			}
		}.start();
	}

	/**
	 * 检查版本操作
	 * 
	 * @param curVersionNum
	 *            当前程序占用的versionCode
	 * @param getVersionURL
	 *            服务器的版本检测地址
	 */
	private void checkVersionOperate(int curVersionNum, String getVersionURL) {
		// Gives the worker thread a Looper of its own; results still travel through handler, which
		// belongs to the constructing thread.
		Looper.prepare();
		try {
			// The parameter is appended directly, so the base must already end in ? or &; a base
			// ending in ? with versionCode 12 ends in ?version=12.
			String url = getVersionURL + "version=" + curVersionNum;
			System.out.println("update url->" + url);
			String xmlStr = mHttpGetHandler.downLoad(url);
			if (!TextUtils.isEmpty(xmlStr)) { // 请求得到服务
				// Succeeds only when name, url and note are all non-empty. An empty reply, a
				// failed parse or an exception each end in the no-new-version listener.
				if (parseUpdateData(xmlStr)) { // 解析成功 
					handler.post(new Runnable() { 
						public void run() {
							if (mHasNewVersion != null) {
								if (TextUtils.isEmpty(mVersionName)
										&& TextUtils.isEmpty(apkDownloadUrl)
										&& TextUtils.isEmpty(updateLog)) {
									mNoNewVersion.onNoNewVersionListener();
									return;
								}
								mHasNewVersion.onHasNewVersionListener(updateLog, isForceUpdate,
										mVersionName);
							}
						}
					});
				} else { // 解析失败
					handler.post(new Runnable() {
						public void run() {
							if (mNoNewVersion != null) {
								mNoNewVersion.onNoNewVersionListener();
							}
						}
					});
					return;
				}
			} else {
				handler.post(new Runnable() {
					public void run() {
						if (mNoNewVersion != null) {
							mNoNewVersion.onNoNewVersionListener();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				public void run() {
					if (mNoNewVersion != null) {
						mNoNewVersion.onNoNewVersionListener();
					}
				}
			});
		}
	}

	/**
	 * 设置检查到服务器版本号比本地高的监听
	 * 
	 * @param hasNewVersion
	 */
	public void setOnHasNewVersionListener(HasNewVersion hasNewVersion) {
		this.mHasNewVersion = hasNewVersion;
	}

	/**
	 * 设置检查到服务器版本号和本地的相等
	 * 
	 * @param noNewVersion
	 */
	public void setOnNoNewVersionListener(NoNewVersion noNewVersion) {
		this.mNoNewVersion = noNewVersion;
	}

	/**
	 * 解析xml数据
	 * 
	 * @param xmlStr
	 *            待解析的xml内容
	 * @return true xml解析成功， 否则，解析失败
	 */
	private boolean parseUpdateData(String xmlStr) {
		try {
			XmlPullParser pullParser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			pullParser.setInput(new StringReader(xmlStr));
			int event = pullParser.getEventType(); // 产生第一个事件
			while (event != XmlPullParser.END_DOCUMENT) {
				String value = "";
				String name = "";
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					// 判断当前事件是否是文档开始事件
					break;

				case XmlPullParser.START_TAG:// 判断当前事件是否是标签元素开始事件
					name = pullParser.getName(); // 获取标签的名称
					// Reads ahead to the tag's content. If that is not text, such as a child start
					// tag, continue skips the next() at the bottom, so the event just read is
					// handled in the next pass.
					event = pullParser.next();
					// 紧跟的不是文本（如子元素的开始标签）时，交给下一轮处理
					if (event != XmlPullParser.TEXT)
						continue;
					value = pullParser.getText();
					if (name.equals("name")) {
						mVersionName = value;
					} else if (name.equals("url")) {
						apkDownloadUrl = value;
					} else if (name.equals("note")) {
						updateLog = value;
					} else if (name.equals("isforce")) {
						if (value.equals("0"))
							isForceUpdate = false;
						else if (value.equals("1"))
							isForceUpdate = true;
					}
					break;
				default:
					break;
				}
				// 进入下一个元素并触发相应事件
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Example: a reply with name and url but no note returns false.
		return !(TextUtils.isEmpty(mVersionName) || TextUtils.isEmpty(apkDownloadUrl) || TextUtils.isEmpty(updateLog));
	}

	public interface HasNewVersion {
		public void onHasNewVersionListener(String versionLog,
				boolean isForceUpdate, String versionName);
	}

	public interface NoNewVersion {
		public void onNoNewVersionListener();
	}
	
	public String getAPKDownloadUrl(){
		return this.apkDownloadUrl;
	}
}
