/*
 * Downloads an XML feed from the joined url and feed strings and turns each photo or video element
 * into a Photo or Movie in the caller's list. On a first load it then appends the database rows
 * whose files are already cached, and finally puts MainActivity.twCode at the front. The return
 * value is true only when every step finishes; any exception is printed and gives false.
 */
package cn.selnelin.iptv.Process;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Xml;

import cn.selnelin.iptv.MainActivity;
import cn.selnelin.iptv.Movie;
import cn.selnelin.iptv.Photo;
import cn.selnelin.iptv.Utils;

import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class DataParse {
	/**
	 * Items are added to mediaList as they are read, so a failure partway through can leave some
	 * new items in the list even though the result is false.
	 */
	public static boolean parseMedia(Context context, List<Object> mediaList, String url, String feed, boolean isFirstLoad) {
		try {
			HttpGetHandler http = new HttpGetHandler(context);
			XmlPullParser parser = Xml.newPullParser();
			StringReader read = new StringReader(http.downLoad(url + feed));
			parser.setInput(read);
			System.out.println("获取数据URL->" + url + feed);
			// Only START_TAG events do any work. Attributes other than user, time and url are
			// ignored, and any other element name is skipped.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if (tagName.equals("photo")) {
						Photo item = new Photo();
						for(int i = 0; i < parser.getAttributeCount();i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							if(attrName.equals("user")) {
								item.setUserName(attrValue);
							}
							else if(attrName.equals("time")) {
								item.setTime(attrValue);
							}
							else if(attrName.equals("url")) {
								item.setUrl(attrValue);
							}
						}
						// The file name is set only after the attribute loop ends, because url may
						// come at any attribute position.
						item.setFileName(Utils.getFileNameFromURL(item.getUrl()));

						// On a refresh, each item goes to index 1 so that slot 0 stays put. Feed
						// items therefore end up in reverse order: feed A,B over [X,Y] gives
						// [X,B,A,Y]. Inserting at 1 needs at least one element, or the exception
						// makes the result false.
						if(isFirstLoad)
							mediaList.add(item);
						else
							mediaList.add(1, item);
					}
					else if(tagName.equals("video")) {
						Movie item = new Movie();
						for(int i = 0; i < parser.getAttributeCount();i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							if(attrName.equals("user")) {
								item.setUserName(attrValue);
							}
							else if(attrName.equals("time")) {
								item.setTime(attrValue);
							}
							else if(attrName.equals("url")) {
								item.setUrl(attrValue);
							}
						}
						item.setFileName(Utils.getFileNameFromURL(item.getUrl()));

						if(isFirstLoad)
							mediaList.add(item);
						else
							mediaList.add(1, item);
					}
					break;
				case XmlPullParser.END_TAG:
				}
			}
			// Rows come in descending id order and are added after the feed items.
			if(isFirstLoad)
			{
				SQLiteDatabase db = MainActivity.dbHelper.getReadableDatabase();
				Cursor cursor = db.query("WeixinTVFile", null, null, null, null, null, "id desc");

				int nColumn_url = cursor.getColumnIndex("url");
				int nColumn_userName = cursor.getColumnIndex("userName");
				int nColumn_date = cursor.getColumnIndex("time");
				int nColumn_fileType = cursor.getColumnIndex("fileType");
				int nColumn_fileName = cursor.getColumnIndex("fileName");

				// On an empty table moveToFirst leaves the cursor after the last row, so the loop
				// never runs.
				cursor.moveToFirst();
				String fileName, filePath;
				while (!cursor.isAfterLast())
				{
					String fileType = cursor.getString(nColumn_fileType);
					// Only the exact type "jpg" is read as a photo from the images cache; every
					// other type is treated as a video. A row is added only when its cached file
					// path is non-null.
					if(fileType.equals("jpg"))
					{
						fileName = cursor.getString(nColumn_fileName);
						filePath = Utils.isFileCacheExist(context, Utils.IMAGES_DIR, fileName);
						if(filePath != null)
						{
							Photo item = new Photo();
							item.setUrl(cursor.getString(nColumn_url));
							item.setUserName(cursor.getString(nColumn_userName));
							item.setTime(cursor.getString(nColumn_date));
							item.setFileName(fileName);
							mediaList.add(item);
						}

					}
					else
					{
						fileName = cursor.getString(nColumn_fileName);
						filePath = Utils.isFileCacheExist(context, Utils.VIDEOS_DIR, fileName);
						if(filePath != null)
						{
							Movie item = new Movie();
							item.setUrl(cursor.getString(nColumn_url));
							item.setUserName(cursor.getString(nColumn_userName));
							item.setTime(cursor.getString(nColumn_date));
							item.setFileName(fileName);
							mediaList.add(item);
						}
					}
					cursor.moveToNext();

				}
				cursor.close();
				db.close();

				// This is added last at index 0, so it comes before both feed and database items.
				// It is skipped when twCode is null or its URL is empty.
				if(MainActivity.twCode != null && !TextUtils.isEmpty(MainActivity.twCode.getUrl()))
					mediaList.add(0, MainActivity.twCode);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
