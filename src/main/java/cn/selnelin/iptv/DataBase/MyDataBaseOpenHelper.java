package cn.selnelin.iptv.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 已下载文件的记录：WeixinTVFile表
 */
public class MyDataBaseOpenHelper extends SQLiteOpenHelper {

    public MyDataBaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS WeixinTVFile (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "url TEXT, fileName TEXT, userName TEXT, fileType TEXT, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
