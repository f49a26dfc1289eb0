package cn.selnelin.iptv;

/**
 * 二维码卡片：二维码图片的URL和标题
 */
public class TwoDimensionCode {
    private String url;
    private String title;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
