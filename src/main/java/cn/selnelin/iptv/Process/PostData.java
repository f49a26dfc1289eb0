/*
 * Sends a form-encoded POST on a new thread, pairing each key with the value at the same index,
 * and keeps the session cookie in MainApplication.sessionID. It reads the text of the result or
 * url element from the XML reply and appends it to the caller's builder. It then reports success
 * or failure through the Handler to the thread that built the object. Listeners should be set
 * before post is called, since they are read only when a callback runs.
 */
package cn.selnelin.iptv.Process;

import android.os.Handler;
import android.util.Xml;

import cn.selnelin.iptv.MainApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;

public class PostData {
	private PostOKListener mPostOK;
	private PostFailListener mPostFail;
	/**
	 * Created at construction, so it binds to the constructing thread's Looper. That thread needs
	 * a Looper, and both callbacks run on it.
	 */
	private final Handler handler = new Handler();
	private boolean isBreakWhile = false;
	private String postURL;
	private String[] postKeys;
	private String[] postValue;
	/**
	 * postValue must be at least as long as postKeys; extra values are ignored. A shorter array
	 * throws in the parameter loop, which is outside the try, so neither listener would fire.
	 */
	public PostData(String postURL, String[] postKeys, String[] postValue) {
		this.postURL = postURL;
		this.postKeys = postKeys;
		this.postValue = postValue;
	}
	/**
	 * The builder is written on the worker thread before a callback is posted, so read it inside
	 * the listener. Nothing is appended unless the status is 200.
	 */
	public void post(final StringBuilder strBuilder) {

		new Thread(){

			public void run()
			{
				String strResult = "";
				HttpPost httpRequest = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				for(int i = 0;i < postKeys.length;i++) {
					params.add(new BasicNameValuePair(postKeys[i], postValue[i]));
					System.out.println(params.get(i).getName() + ":" +params.get(i).getValue());
				}
				try
				{
					httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
					HttpParams httpParameters = new BasicHttpParams();

					int timeoutConnection = 20 * 1000;          //超时设置
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

					int timeoutSocket = 20 * 1000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					// The stored cookie is sent only when it is non-empty.
					if (MainApplication.sessionID.length() > 0) {                               //如果sessionid不等于0，则加入HTTP头
						httpRequest.addHeader("Cookie", MainApplication.sessionID);
					}
					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpResponse httpResponse = httpClient.execute(httpRequest);

					if(httpResponse.getStatusLine().getStatusCode()== HttpStatus.SC_OK)
					{
						// Only the first Set-Cookie header is kept, and its whole value is stored,
						// including any attributes.
						if (httpResponse.getFirstHeader("Set-Cookie") != null)                      //如果服务器返回的是带Cookie的HTTP头
						{
							String sessionID = httpResponse.getFirstHeader("Set-Cookie").getValue();  //获取HTTP头中Set-Cookie的值
							if (sessionID.length() > 0) {                                           //如果sessionid不为空
								MainApplication.sessionID = sessionID;                                              //记录下sessionid
							}
						}

						XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例

						parser.setInput(httpResponse.getEntity().getContent(), "UTF-8");         //设置输入流 并指明编码方式
						for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
						{
							switch (eventType) {
								case XmlPullParser.START_TAG:
									if(parser.getName().equals("result"))
									{
										// The element's text is taken from the event right after
										// its start tag. An empty element yields null text and so
										// the result "-1". If several result or url elements
										// appear, the last one wins.
										parser.next();
										if(parser.getText() != null)
											strResult = parser.getText();
										else
											strResult = "-1";
										System.out.println("result标签内容->" + parser.getText());
									}
									else if(parser.getName().equals("url"))
									{
										parser.next();
										if(parser.getText() != null)
											strResult = parser.getText();
										else
											strResult = "-1";
										System.out.println("url标签内容->" + parser.getText());
									}
								case XmlPullParser.END_TAG:
									break;
							}
							if(isBreakWhile)
								break;
						}
						strBuilder.append(strResult);
						// Success means exactly "0", or any text that contains "http", such as a
						// returned link. "1" or "-1" fail, and so does a reply with neither
						// element, since strResult stays "".
						if(strResult.equals("0") || strResult.contains("http"))
						{
							handler.post(new Runnable(){
								public void run()
								{
									postOK();
								}
							});
						}
						else
						{
							handler.post(new Runnable(){
								public void run()
								{
									postFail();
								}
							});
						}
						return;
					}
					// Any status other than 200 fails without touching the builder.
					handler.post(new Runnable(){
						public void run()
						{
							postFail();
						}
					});
					return;
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
					System.out.println("ClientProtocolException--->" + e.toString());
					handler.post(new Runnable(){
						public void run()
						{
							postFail();
						}
					});
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					System.out.println("ClientProtocolException--->" + e.toString());
					handler.post(new Runnable(){
						public void run()
						{
							postFail();
						}
					});
					return;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					System.out.println("ClientProtocolException--->" + e.toString());
					handler.post(new Runnable(){
						public void run()
						{
							postFail();
						}
					});
					return;
				}
			}
		}.start();
	}
	/**
	 * Runs on the Handler's thread; with no listener set it does nothing.
	 */
	private void postOK() {
		if(mPostOK != null)
			mPostOK.onPostOK();
	}
	public void setOnPostOK(PostOKListener mPostOK) {
		this.mPostOK = mPostOK;
	}
	private void postFail() {
		if(mPostFail != null)
			mPostFail.onPostFail();
	}
	public void setOnPostFail(PostFailListener mPostFail) {
		this.mPostFail = mPostFail;
	}
	public interface PostOKListener {
		public void onPostOK();
	}
	public interface PostFailListener {
		public void onPostFail();
	}
}
