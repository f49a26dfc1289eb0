package cn.selnelin.iptv;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * 播放"VideoURL"指定的影片：已下载时播放本地缓存，否则播放URL
 */
public class PlayVideoActivity extends Activity {
    private VideoView videoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        String url = getIntent().getStringExtra("VideoURL");
        // The server drops a file once it is downloaded, so the cached copy is played when there is one.
        String filePath = Utils.isFileCacheExist(this, Utils.VIDEOS_DIR, Utils.getFileNameFromURL(url));
        videoView.setVideoPath(filePath != null ? filePath : url);
        videoView.start();
    }
}
