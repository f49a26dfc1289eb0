/*
 * Fetches the body at a URL as a single string over HttpURLConnection, and offers a static check
 * for whether an active network connection is up.
 */
package cn.selnelin.iptv.Process;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetHandler {
	private Context mContext;
	public HttpGetHandler(Context context) {
		this.mContext = context;
	}
	/**
	 * Connect and read timeouts are each 30 seconds. Any failure returns an empty string, so
	 * callers cannot tell an error from an empty body.
	 */
	public String downLoad(String strURL)
	{
		HttpURLConnection urlConn = null;
		BufferedReader bufferR = null;
		URL mURL;
		String line;
		StringBuffer sb = new StringBuffer();

		try{
			mURL = new URL(strURL);

			urlConn = (HttpURLConnection) mURL.openConnection();
			urlConn.setConnectTimeout(1000 * 30);
			urlConn.setReadTimeout(1000 * 30);
			System.out.println("开始获取服务器反馈给客户端的数据！！！");
			bufferR = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			System.out.println("已获取到服务器反馈给客户端的数据");
			while((line = bufferR.readLine()) != null)
			{
				// readLine drops line terminators and nothing is put back, so "<a>\n<b>" becomes
				// "<a><b>".
				sb.append(line);
			}

		}catch (Exception e){
			e.printStackTrace();
			System.out.println("DownLoadFile erro:" + e.toString());
			return "";
		}
		finally
		{
			try
			{
				if (bufferR != null)
					bufferR.close();
				urlConn.disconnect();
			}
			catch (Exception eClose)
			{
				eClose.printStackTrace();
				System.out.println("DownLoadFile close erro:" + eClose.toString());
			}
		}
		System.out.println("读取完毕，以字符串的形式返回");
		return sb.toString();
	}

	/**
	 * Returns true only when a connectivity service exists, its active network reports connected
	 * and the state is CONNECTED. Anything else, including an exception, gives false.
	 */
	public  static boolean isConnect(Context context) {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// 判断当前网络是否已经连接
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
}
