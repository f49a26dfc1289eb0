/*
 * Runs the main screen of a TV app: a horizontal list of photos, movies and a QR card filled from
 * a server. On start it registers the device's MAC-based app id, retrying every minute on failure,
 * then fetches the QR code URL and runs the first data load. Each load ends by scheduling the
 * polling runnable a minute later, which starts the next load only while no download task is
 * tracked, so loads keep repeating. Clicks, downloads, background changes and auto play arrive as
 * messages on the main-thread handler, whose branches share mMediaList and the intent field.
 */
package cn.selnelin.iptv;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.selnelin.iptv.DataBase.MyDataBaseOpenHelper;
import cn.selnelin.iptv.Process.DataParse;
import cn.selnelin.iptv.Process.HttpGetHandler;
import cn.selnelin.iptv.Process.PostData;
import cn.selnelin.iptv.icam.CountInfoActivity;
import cn.selnelin.iptv.icam.RegisterStep1Activity;
import cn.selnelin.iptv.service.IcamService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    /**
     * 切换主界面背景
     */
    public static final int CHANGE_MAINVIEW_BG = 16;
    /**
     * 循环播放，
     */
    public static final int AUTO_PLAY = 17;
    /**
     * 处理元素点击消息
     */
    public static final int CLICK = 3;
    /**
     * 刷新列表
     */
    public static final int REFRESH = 2;
    /***
     * 加载头像、封面图片
     */
    public static final int DOWNLOAD_MSG = 1;
    /**
     * Message code that makes the handler call register() again.
     */
    public static final int RE_REGISTER = 4;
    /**
     * Message code that opens GuideActivity.
     */
    public static final int HELP = 5;
    /*** 自动播放，20s */
    public static final int AUTO_PLAY_DELAY = 1000 * 20;
    /*** 轮询时间 ，一分钟检查一次更新 */
    public static final int DELAY_MILLIS = 1000 * 60;
    /**
     * Static, so any class can reach the database opened in onCreate; it is closed through
     * dbHelper in onDestroy.
     */
    public static SQLiteDatabase db = null;
    public static MyDataBaseOpenHelper dbHelper = null;
    public static RecyclerView recyclerView = null;
    /**
     * 二维码信息
     */
    public static TwoDimensionCode twCode = null;
    /**
     * Set to the activity in onCreate.
     */
    public static MainActivity instance = null;
    /**
     * Built by findPhotoUrl or by the CLICK branch and started right after; every handler branch
     * shares this one field.
     */
    private Intent intent;
    private View mainView = null;
    private TextView versionNameTextView = null;

    private MyAdapter myAdapter = null;
    /**
     * 用于管理一个个下载线程
     */
    public HashMap<String, DownloadAsyncTask> asyncTaskHashMap = new HashMap<>();
    /***
     * 用于存储接收到的数据，包括相册和影片
     */
    public List<Object> mMediaList = new ArrayList<Object>();
    /**
     * 是否初次加载数据
     */
    public boolean isFirstLoad = true;
    /**
     * Holds the most recent request; register and getTwoDimensionCode each replace it with their
     * own.
     */
    private PostData postData = null;
    /**
     * Size of mMediaList when the current load started; onPostExecute uses it to count how many
     * items the load added.
     */
    private int lastListSize = 0;

    /**
     * 是否停止自动播放
     */
    public boolean isStop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        // The helper gets the database file name and schema version 1; getWritableDatabase opens
        // the file, creating it if needed.
        dbHelper = new MyDataBaseOpenHelper(MainActivity.this, "WeixinTVApplication.db", null, 1);
        db = dbHelper.getWritableDatabase();
        //启动后台service
        if (IcamService.instance == null){
            // Skipped while the service's static instance is set, so a recreated activity does not
            // start it again.
            startService(new Intent("android.intent.action.MAIN").setClass(MainActivity.this, IcamService.class));
        }
        mainView = findViewById(R.id.mainView);

        versionNameTextView = (TextView) findViewById(R.id.versionNameTextView);
        // A failed version lookup leaves the text unset and only prints the stack trace.
        try {
            versionNameTextView.setText("v" + Utils.getVersionName(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        myAdapter = new MyAdapter(MainActivity.this, mMediaList);

        LinearLayoutManager llm = new LinearLayoutManager(MainActivity.this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(myAdapter);
        recyclerView.setFocusable(true);
        recyclerView.setSelected(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Without a network the screen opens Wi-Fi settings and closes, and no registration or
        // load is started.
        if(HttpGetHandler.isConnect(MainActivity.this)) {
            register();
        } else {
            Utils.showToast(MainActivity.this, "无法连接服务器，请检查网络设置");
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    /**
     * Asks the server for this device's QR code URL and builds twCode from the response text
     * collected in stringBuilder. On failure the URL cached by an earlier success is used instead.
     * Both paths then start the first data load, so the load follows registration in either case.
     */
    private void getTwoDimensionCode() {

        String getTwoDimensionUrl = Constant.IPTVURL.GET_QRCODE;
        final StringBuilder stringBuilder = new StringBuilder();
        postData = new PostData(getTwoDimensionUrl, new String[]{"app_id"}, new String[]{"APP_ID_PREFIX" + Utils.getMacAddress(MainActivity.this)});
        postData.post(stringBuilder);
        postData.setOnPostOK(new PostData.PostOKListener() {
            @Override
            public void onPostOK() {
                String url = stringBuilder.toString();
                twCode = new TwoDimensionCode();
                twCode.setUrl(url);
                twCode.setTitle(getResources().getString(R.string.scan_twodimension_cdoe));
                SharedPreferencesHandler.putString(MainActivity.this, "TwoDimensionCodeUrl", url);
                //开另一个线程来加载信息。
                new LoadDataAsyncTask().execute();
            }
        });
        postData.setOnPostFail(new PostData.PostFailListener() {
            @Override
            public void onPostFail() {
                Utils.showToast(MainActivity.this, "获取二维码图失败");
                twCode = new TwoDimensionCode();
                twCode.setUrl(SharedPreferencesHandler.getString(MainActivity.this, "TwoDimensionCodeUrl", ""));
                twCode.setTitle(getResources().getString(R.string.scan_twodimension_cdoe));
                //开另一个线程来加载信息。
                new LoadDataAsyncTask().execute();
            }
        });
    }

    /**
     * Registers this device's app id with the server; success moves on to the QR step, failure
     * schedules RE_REGISTER, whose handler branch calls this method again.
     */
    private void register() {
        String getTwoDimensionUrl = Constant.IPTVURL.REGISTER;
        final StringBuilder stringBuilder = new StringBuilder();
        postData = new PostData(getTwoDimensionUrl, new String[]{"app_id"}, new String[]{"APP_ID_PREFIX" + Utils.getMacAddress(MainActivity.this)});
        postData.post(stringBuilder);
        postData.setOnPostOK(new PostData.PostOKListener() {
            @Override
            public void onPostOK() {
                System.out.println("注册成功");
                getTwoDimensionCode();
            }
        });
        // 注册失败后重新提交
        postData.setOnPostFail(new PostData.PostFailListener() {
            @Override
            public void onPostFail() {
                // Tries again a minute later, until one post succeeds.
                handler.sendEmptyMessageDelayed(RE_REGISTER, DELAY_MILLIS);
            }
        });
    }

    /**
     * 获取相册中所有相片对应的URL
     */
    private void findPhotoUrl(Object item) {
        //获取相册的所有相片对应的URL
        StringBuilder imagesStrBuilder = new StringBuilder();
        // Position is the item's index among photos only, in list order. E.g. list [QR, photo a,
        // movie m, photo b] with item b gives imagesUrl [a, b] and position 1. The loop keeps the
        // last match, so with a repeated URL the later copy's index wins.
        int position = 0;
        for (int k = 0; k < mMediaList.size(); k++) {
            if (mMediaList.get(k) instanceof Photo) {
                imagesStrBuilder.append(((Photo) mMediaList.get(k)).getUrl());
                imagesStrBuilder.append(";");
            }
        }
        String[] imagesUrl = imagesStrBuilder.toString().split(";");
        String tempUrl = ((Photo) item).getUrl();
        for (int j = 0; j < imagesUrl.length; j++) {
            if (imagesUrl[j].equals(tempUrl)) position = j;
        }
        // Only builds the intent; each caller starts it.
        intent = new Intent(this, SlideActivity.class);
        intent.putExtra("ImagesURL", imagesUrl);
        intent.putExtra("ImagePosition", position);
    }


    /**
     * 用于后台轮询加载数据
     */
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            // Polling runs only while no download task is tracked; otherwise it checks again a
            // minute later. The load task re-arms this runnable itself when it ends.
            if (asyncTaskHashMap.size()==0){
                new LoadDataAsyncTask().execute();
            }
            else {
                handler.postDelayed(this, DELAY_MILLIS);
            }
        }
    };

    // 定义处理UI的handler
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // The handler is created on the main thread, so every branch may touch views,
            // mMediaList and the intent field there.
            switch (msg.what) {
                case RE_REGISTER:
                    register();
                    break;
                case CHANGE_MAINVIEW_BG:
                    if (mainView != null) {
                        // arg1 picks the background: 1 gives main_bg, 0 gives main_bg_first, and
                        // any other value leaves it unchanged.
                        if (msg.arg1 == 1) {
                            mainView.setBackgroundResource(R.drawable.main_bg);
                        } else if (msg.arg1 == 0) {
                            mainView.setBackgroundResource(R.drawable.main_bg_first);
                        }
                    }
                    break;
                case DOWNLOAD_MSG:
                    Bundle bundle = msg.getData();
                    String downloadUrl = bundle.getString("downloadUrl");
                    // Keyed by URL, so a repeated request for a URL already in the map starts no
                    // task; the map's size also decides whether the runnable polls.
                    if (!asyncTaskHashMap.containsKey(downloadUrl)){
                        DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(MainActivity.this);
                        downloadAsyncTask.execute(downloadUrl, bundle.getString("folderName"),
                                bundle.getString("fileName"), bundle.getString("userName"), bundle.getString("time"));
                        asyncTaskHashMap.put(downloadUrl, downloadAsyncTask);
                    }
                    break;
                case AUTO_PLAY:
                    if (mMediaList.size()>1) {
                        // Skips index 0 and opens the slideshow at the first photo after it. E.g.
                        // [QR, movie, photo p] opens at p with position 0 among photos; when no
                        // photo follows, nothing opens.
                        for (int j = 1; j < mMediaList.size(); j++) {
                            Object item = mMediaList.get(j);
                            if (item instanceof Photo) {
                                findPhotoUrl(item);
                                startActivity(intent);
                                break;
                            }
                        }
                    }
                    break;

                case CLICK:
                    // arg1 is the clicked position in mMediaList.
                    Object item = mMediaList.get(msg.arg1);
                    if (item instanceof Photo) {
                        findPhotoUrl(item);
                    } else if (item instanceof Movie) {
                        Movie movie = (Movie) item;
                        Log.d(TAG, "Item: " + item.toString());
                        intent = new Intent(MainActivity.this, PlayVideoActivity.class);
                        intent.putExtra("VideoURL", movie.getUrl());

                    } else if (item instanceof TwoDimensionCode) {
                        //未注册
                        if (IcamService.jni.getAccount(Utils.getMacAddress(MainActivity.this)) == null) {
                            // The account lookup goes through the service's native object by MAC
                            // address; a null result sends the user to the first registration
                            // step.
                            intent = new Intent(MainActivity.this, RegisterStep1Activity.class);
                        } else {
                            //注册成功后直接进入主页面
                            intent = new Intent(MainActivity.this, CountInfoActivity.class);
                            //未登录
                            if (!IcamService.instance.isLogin) {
                                // The extra is put only when the service's isLogin flag is false.
                                intent.putExtra("isLogin", true);
                            }
                        }
                    }
                    startActivity(intent);
                    break;
                case REFRESH:
                    // Redraws the whole list after mMediaList changed.
                    myAdapter.notifyDataSetChanged();
                    break;
                case HELP:
                    startActivity(new Intent(MainActivity.this, GuideActivity.class));
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onResume() {
        // Each resume schedules one auto play and onStop removes it, so it fires only after twenty
        // uninterrupted seconds on this screen.
        super.onResume();
        //设置自动播放消息
        handler.sendEmptyMessageDelayed(AUTO_PLAY, AUTO_PLAY_DELAY);
        // isStop tracks visibility: false here, true in onStop.
        isStop = false;
    }


    @Override
    public void onStop() {
        super.onStop();
        //关闭自动播放
        handler.removeMessages(AUTO_PLAY);
        isStop = true;
    }


    @Override
    public void onStart() {
        super.onStart();
        System.out.println("onStart");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling, auto play and registering stop with the screen.
        handler.removeCallbacksAndMessages(null);
        // Closing the helper also closes the database opened from it.
        dbHelper.close();
    }


    /**
     * Loads media on a background thread into a copy of mMediaList, then on the main thread
     * splices the new items into the real list, refreshes the view and schedules the next poll.
     */
    public class LoadDataAsyncTask extends AsyncTask<Object, Object, Integer> {

        private static final int FAIL = -1;
        private static final int SUCCESS = 1;
        private static final int NO_NET = -2;
        private static final String URL = Constant.IPTVURL.QUERY_DATA;
        /**
         * The MAC address is appended to this prefix to form the request's app id parameter.
         */
        private static final String PARAM_ID = "app_id=APP_ID_PREFIX";
        /** The load fills this copy of mMediaList; the main thread takes its new items. */
        private List<Object> loaded;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the load; the size snapshot and the copy are taken
            // together so the new-item count matches.
            lastListSize = mMediaList.size();
            loaded = new ArrayList<Object>(mMediaList);
            super.onPreExecute();

        }



        @Override
        protected Integer doInBackground(Object[] params) {

            //已联网时加载相册和影片信息
            if (HttpGetHandler.isConnect(MainActivity.this)) {

                // parseMedia fills the copy. SUCCESS needs both a successful parse and a non-empty
                // list, so an empty result is reported as FAIL.
                if (!DataParse.parseMedia(MainActivity.this, loaded, URL, PARAM_ID+Utils.getMacAddress(MainActivity.this), isFirstLoad)) {
                    return FAIL;
                } else {
                    if (loaded.size() > 0) {
                        return SUCCESS;
                    }
                }

            } else {
                // No network skips the request; onPostExecute still schedules the next poll.
                return NO_NET;
            }

            return FAIL;
        }

        @Override
        public void onPostExecute(Integer result) {
            switch (result) {
                case FAIL:
                    break;
                case SUCCESS:
                    // The new items stand at the head of the copy on the first load, else after the
                    // QR card.
                    int at = isFirstLoad ? 0 : 1;
                    // Count of new items is loaded.size() - lastListSize. First load: list empty,
                    // copy [QR, p1, p2], at 0, subList(0, 3) adds all three. Later: list [QR, p1,
                    // p2], copy [QR, p3, p1, p2], at 1, subList(1, 2) inserts p3 at index 1.
                    mMediaList.addAll(at, loaded.subList(at, at + loaded.size() - lastListSize));
                    //如果已更新相册
                    if (lastListSize < mMediaList.size()) {

                        lastListSize = mMediaList.size();
                        //初次加载，默认选中第二项
                        if (isFirstLoad &&mMediaList.size()>1){
                            myAdapter.selectedItem = 1;
                        }

                        //第一次启动，不提示相册更新了 ╮(╯▽╰)╭
                        if (!isFirstLoad) {
                            Utils.showToast(MainActivity.this, "您的相册更新了~~");
                        } else {
                            //初次加载时滚动列表
                            recyclerView.smoothScrollBy(500, 0);
                        }

                        myAdapter.notifyDataSetChanged();

                        // More than one item gives the regular background; a single entry keeps
                        // the first-run one.
                        if (mMediaList.size() > 1) {
                            mainView.setBackgroundResource(R.drawable.main_bg);
                        } else {
                            mainView.setBackgroundResource(R.drawable.main_bg_first);
                        }
                    }

                    // This is cleared only on SUCCESS, so after FAIL or NO_NET the next successful
                    // load is still treated as the first.
                    isFirstLoad = false;

                    break;

                case NO_NET:
                    break;
            }
            // Reached for every result, so polling continues after FAIL and NO_NET as well.
            handler.postDelayed(runnable, DELAY_MILLIS);
        }
    }


}
