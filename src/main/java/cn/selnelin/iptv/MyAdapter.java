/*
 * Feeds a RecyclerView of cards, each a Photo, Movie or TwoDimensionCode from one shared list, and
 * keeps a single selected position that the remote's left and right keys move. Binding shows a
 * card's image from a local cached file when one exists. Otherwise it shows the remote image and
 * asks MainActivity's handler to download the file, and movies get a thumbnail with a play icon
 * built in the background. Clicks, the menu and down keys and each arrow press are passed to
 * MainActivity.instance.handler as messages, so the adapter needs that activity to exist. Deleting
 * runs a confirm dialog, then a server request, then removal from the database, the file store and
 * the list.
 */
package cn.selnelin.iptv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selnelin.iptv.Process.PostData;
import cn.selnelin.iptv.service.IcamService;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    private static final String TAG = "MyAdapter";
    /**
     * Card image size in dp; ViewHolder converts both values to pixels before asking Picasso to
     * resize.
     */
    private static int CARD_WIDTH = 600;
    private static int CARD_HEIGHT = 600;
    /**
     * Static, so it holds whichever context was set last, by the constructor or by
     * onCreateViewHolder, and every adapter instance, ViewHolder and LoadVideoThumbnail share it.
     */
    private static Context mContext;
    /**
     * Index into mList of the highlighted card; key handling keeps it between 0 and
     * getItemCount()-1, and onBindViewHolder draws the select background only at this position.
     */
    public int selectedItem = 0;

    /**
     * Mixed list of Photo, Movie and TwoDimensionCode; any other type binds with only the
     * selection highlight. The list object belongs to the caller, and add() expects the caller to
     * have already inserted the new item.
     */
    private List<Object> mList;

    private LayoutInflater mInflater;

    public MyAdapter(Context context, List<Object> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        Log.d(TAG, "onCreateViewHolder");
        // Replaces the stored context with the parent's; ViewHolder's constructor then uses it to
        // load the default card image.
        mContext = viewGroup.getContext();
        View view = mInflater.inflate(R.layout.recycler_item_layout, viewGroup, false);
        view.setLongClickable(true);
        // An Integer tag can never equal a URL string, so the first bind of a fresh view always
        // loads content; after that the tag holds the URL last shown.
        view.setTag(0);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The highlight is applied before any early return below, so notifyItemChanged on a card
        // whose content is unchanged still repaints its selection.
        viewHolder.itemView.setSelected(selectedItem == position);
        if (position == selectedItem) {
            viewHolder.itemView.setBackgroundResource(R.drawable.select);
        } else
            viewHolder.itemView.setBackgroundResource(0);
        Object item = mList.get(position);
        if (item instanceof Photo) {
            Photo mPhoto = (Photo) item;
            // Skipped when the card already shows this URL, so a rebind for a selection change
            // neither reloads the image nor queues a second download.
            if (mPhoto.getUrl() == null || viewHolder.itemView.getTag().equals(mPhoto.getUrl())) return;
            viewHolder.itemView.setTag(mPhoto.getUrl());
            viewHolder.setPhoto(mPhoto);
            viewHolder.mNameTextView.setText(mPhoto.getUserName());
            viewHolder.mTimeTextView.setText(mPhoto.getTime());
            String url = mPhoto.getUrl();
            String fileName = Utils.getFileNameFromURL(url);
            // The cache check is by file name inside IMAGES_DIR; a non-null result is the local
            // path.
            String cachedPath = Utils.isFileCacheExist(mContext, Utils.IMAGES_DIR, fileName);
            // Without a local copy the image is shown straight from the URL, and the main handler
            // gets DOWNLOAD_MSG with the URL, folder and file name.
            if (cachedPath == null) {
                viewHolder.updateCardViewImage(url);
                Message msg = new Message();
                msg.what = MainActivity.DOWNLOAD_MSG;
                Bundle bundle = new Bundle();
                bundle.putString("downloadUrl", url);
                bundle.putString("folderName", Utils.IMAGES_DIR);
                bundle.putString("fileName", fileName);
                bundle.putString("userName", mPhoto.getUserName());
                bundle.putString("time", mPhoto.getTime());
                msg.setData(bundle);
                MainActivity.instance.handler.sendMessage(msg);
            } else {
                viewHolder.updateCardViewImage(new File(cachedPath));
            }
        } else if (item instanceof Movie) {
            Movie mMovie = (Movie) item;
            // Unlike a photo, the holder's movie is updated even when the rest of the bind is
            // skipped.
            viewHolder.setMovie(mMovie);
            if (mMovie.getUrl() == null || viewHolder.itemView.getTag().equals(mMovie.getUrl())) return;
            viewHolder.itemView.setTag(mMovie.getUrl());
            viewHolder.mNameTextView.setText(mMovie.getUserName());
            viewHolder.mTimeTextView.setText(mMovie.getTime());
            String url = mMovie.getUrl();
            String fileName = Utils.getFileNameFromURL(url);
            // Videos are looked up in VIDEOS_DIR; when the file is missing, only the download is
            // queued, and the thumbnail task below still runs from the URL.
            String cachedPath = Utils.isFileCacheExist(mContext, Utils.VIDEOS_DIR, fileName);
            if (cachedPath == null) {// 文件不存在
                Message msg = new Message();
                msg.what = MainActivity.DOWNLOAD_MSG;
                Bundle bundle = new Bundle();
                bundle.putString("downloadUrl", url);
                bundle.putString("folderName", Utils.VIDEOS_DIR);
                bundle.putString("fileName", fileName);
                bundle.putString("userName", mMovie.getUserName());
                bundle.putString("time", mMovie.getTime());
                msg.setData(bundle);
                MainActivity.instance.handler.sendMessage(msg);
            }
            // The thumbnail is made off the main thread and set when it is ready, if the card still
            // shows this movie.
            new LoadVideoThumbnail() {
                protected void onPostExecute(BitmapDrawable d) {
                    // The tag was set to this URL above; if the view was rebound to another item
                    // before the task finished, the tag differs and the stale thumbnail is
                    // dropped.
                    if (url.equals(viewHolder.itemView.getTag()))
                        viewHolder.mImageView.setImageDrawable(d);
                }
            }.execute(url);
        } else if (item instanceof TwoDimensionCode) {
            TwoDimensionCode mCode = (TwoDimensionCode) item;
            viewHolder.setTwoDimensionCode(mCode);
            // A code whose URL matches the card's tag is not rendered again.
            if (mCode.getUrl() == null || viewHolder.itemView.getTag().equals(mCode.getUrl()))
                return;
            viewHolder.itemView.setTag(mCode.getUrl());
            viewHolder.mTimeTextView.setText(mCode.getTitle());
            // The caption follows the service's login flag at bind time; because of the check
            // above it is refreshed only when the card binds to a different URL.
            if (IcamService.instance.isLogin) {
                viewHolder.mNameTextView.setText("点击修改爱看爱家观看端密码");
            } else {
                viewHolder.mNameTextView.setText("点击注册爱看爱家观看端账号");
            }
            viewHolder.updateCardViewImage(mCode.getUrl());
        }
    }

    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    // 视频图片异步加载
    public class LoadVideoThumbnail extends AsyncTask<String, Object, BitmapDrawable> {
        /**
         * Thumbnails are cached under the MD5 of the URL; on a miss a frame is taken from the
         * video and saved under that key for later binds. In both cases the play icon is drawn
         * over the frame by Utils.twoBitmapOverlap.
         */
        protected BitmapDrawable doInBackground(String... urls) {
            Bitmap bitmap = Utils.getPhotoCache(mContext, Utils.md5(urls[0]));
            if (bitmap == null) {
                bitmap = Utils.createVideoThumbnail(mContext, urls[0]);
                if (bitmap != null)
                    Utils.savePhotoCache(mContext, Utils.md5(urls[0]), bitmap);
            }
            Bitmap mLocalBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_play_action_normal);
            Bitmap mBitmap = Utils.twoBitmapOverlap(bitmap, mLocalBitmap);
            return new BitmapDrawable(mBitmap);
        }

        /**
         * Adds nothing to the base class; the anonymous subclass in onBindViewHolder is where the
         * result reaches a view.
         */
        protected void onPostExecute(BitmapDrawable result) {
            super.onPostExecute(result);
        }
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The listeners go on the RecyclerView itself, not on each card, so key, click and
        // long-click events act on selectedItem rather than on the view that was touched.
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Returns true only when the selection actually moved, so at either
                            // end the press is left unhandled for other views.
                            return tryMoveSelection(lm, 1);
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            return tryMoveSelection(lm, -1);
                        // MENU and DOWN both send HELP and still return false, leaving the
                        // event to other handlers.
                        case KeyEvent.KEYCODE_MENU:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            MainActivity.instance.handler.sendEmptyMessage(MainActivity.HELP);
                            break;
                    }
                }
                return false;
            }
        });
        // arg1 carries the selected index; MainActivity decides what a click does with it.
        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message message = new Message();
                message.what = MainActivity.CLICK;
                message.arg1 = selectedItem;
                MainActivity.instance.handler.sendMessage(message);
            }
        });
        recyclerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Always reports the long click as consumed, even when delete() returns without
                // showing a dialog.
                delete();
                return true;
            }
        });
    }

    public void add() {
        // Only tells the RecyclerView that index 0 is new; the caller must have already put the
        // item into the shared list.
        notifyItemInserted(0);
    }

    public void delete() {
        // The card at position 0 is never offered for deletion.
        if (selectedItem == 0)
            return;
        Dialog alertDialog = new AlertDialog.Builder(mContext).setTitle("删除").setMessage("是否删除此文件")
                .setIcon(R.drawable.global_icamon).setPositiveButton("删除",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // onPostOK looks this item up again, since the selection may move
                                // before the reply arrives.
                                Object item = mList.get(selectedItem);
                                // url and dir stay empty when the item is neither a photo nor a
                                // movie.
                                String url = "";
                                String dir = "";
                                if (item instanceof Photo) {
                                    Photo mPhoto = (Photo) item;
                                    url = mPhoto.getUrl();
                                    dir = Utils.IMAGES_DIR;
                                } else if (item instanceof Movie) {
                                    Movie mMovie = (Movie) item;
                                    url = mMovie.getUrl();
                                    dir = Utils.VIDEOS_DIR;
                                }
                                // Final copies, so the anonymous listeners below can read them
                                // after this method returns.
                                final String capturedUrl = url;
                                final String capturedDirectory = dir;
                                String user = Utils.getUserTagFromUrl(url);// 取得上传人标签
                                final String delFileName = Utils.getFileNameFromURL(url);
                                String macAddress = Utils.getMacAddress(mContext);
                                // The app id is the fixed prefix followed by this device's MAC
                                // address.
                                String appId = "APP_ID_PREFIX" + macAddress;
                                // The DELETE request names the uploader tag and the file name,
                                // both taken from the URL.
                                PostData mPostData = new PostData(Constant.IPTVURL.DELETE, new String[]{
                                        "app_id", "user", "file"
                                }, new String[]{
                                        appId, user, delFileName
                                });
                                // Sends the request; the OK and fail listeners are registered
                                // right after this call.
                                mPostData.post(new StringBuilder());
                                mPostData.setOnPostOK(new PostData.PostOKListener() {
                                    @Override
                                    public void onPostOK() {
                                        // 删除微信电视中指定的文件名数据库记录
                                        SQLiteDatabase db = MainActivity.dbHelper.getWritableDatabase();
                                        // The database row goes first, matched on the full URL,
                                        // whether or not the local file still exists.
                                        db.delete("WeixinTVFile", "url=?", new String[]{
                                                capturedUrl
                                        });
                                        // 移除显示
                                        if (Utils.delFile(mContext, capturedDirectory, delFileName)) {
                                            // indexOf finds the item's current slot, which differs
                                            // from the selectedItem used above if cards were added
                                            // or the selection moved in the meantime.
                                            int position = mList.indexOf(item);
                                            mList.remove(position);
                                            notifyItemRemoved(position);
                                            // The selection stays on its card, or moves to the new
                                            // last card when the last one went.
                                            if (position < selectedItem || selectedItem == mList.size())
                                                selectedItem--;
                                            // Repaints the card that is now selected so its
                                            // highlight shows.
                                            notifyItemChanged(selectedItem);
                                        } else {
                                            Utils.showToast(mContext, "删除的文件已不存在");
                                        }
                                        Message msg = new Message();
                                        msg.what = MainActivity.CHANGE_MAINVIEW_BG;
                                        // arg1 is 1 while more than one card remains and 0
                                        // otherwise, telling MainActivity which main background to
                                        // show.
                                        if (mList.size() > 1) {
                                            msg.arg1 = 1;
                                        } else {
                                            msg.arg1 = 0;
                                        }
                                        MainActivity.instance.handler.sendMessage(msg);
                                    }
                                });
                                mPostData.setOnPostFail(new PostData.PostFailListener() {
                                    @Override
                                    public void onPostFail() {
                                        // On failure nothing is removed locally.
                                        Utils.showToast(mContext, "删除失败");
                                    }
                                });
                            }
                        }).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog.
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
        alertDialog.show();
    }

    private boolean tryMoveSelection(RecyclerView.LayoutManager lm, int direction) {
        // Every arrow press pushes AUTO_PLAY back by AUTO_PLAY_DELAY, even when the move is refused.
        MainActivity.instance.handler.removeMessages(MainActivity.AUTO_PLAY);// 关闭屏幕保护
        MainActivity.instance.handler.sendEmptyMessageDelayed(MainActivity.AUTO_PLAY, MainActivity.AUTO_PLAY_DELAY);// 重新启动定时器
        // Moves one step left or right; a target outside the list is refused and false is
        // returned.
        int tryFocusItem = selectedItem + direction;
        if (tryFocusItem >= 0 && tryFocusItem < getItemCount()) {
            // Both the old and the new position are rebound, so the old card loses and the new one
            // gains the select background.
            notifyItemChanged(selectedItem);
            selectedItem = tryFocusItem;
            notifyItemChanged(selectedItem);
            lm.scrollToPosition(selectedItem);
            // An interior target gets an extra smooth scroll of 200 pixels in the move direction.
            // E.g. with five cards, moving from 2 to 3 scrolls by 200, while reaching 0 or 4 uses
            // only scrollToPosition.
            if (tryFocusItem != 0 && tryFocusItem != getItemCount() - 1) {
                int moveDistance;
                if (direction == -1)
                    moveDistance = -200;
                else
                    moveDistance = 200;
                MainActivity.recyclerView.smoothScrollBy(moveDistance, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * 照片或视频
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mNameTextView;
        public TextView mTimeTextView;
        public ImageView mImageView;
        /**
         * Shown by Picasso when a card image fails to load.
         */
        private Drawable mDefaultCardImage;
        /**
         * One target per holder, reused for every load into mImageView.
         */
        private PicassoImageViewManagerTarget picassoImageViewManagerTarget;
        /**
         * The last item bound of each type; only the field for the current item's type is updated,
         * so the others may still hold earlier items.
         */
        private Photo mPhoto;
        private Movie mMovie;
        private TwoDimensionCode mCode;

        public ViewHolder(View v) {
            super(v);
            mImageView = (ImageView) v.findViewById(R.id.imageView);
            mNameTextView = (TextView) v.findViewById(R.id.nameTextView);
            mTimeTextView = (TextView) v.findViewById(R.id.timeTextView);
            picassoImageViewManagerTarget = new PicassoImageViewManagerTarget(mImageView);
            mDefaultCardImage = mContext.getResources().getDrawable(R.drawable.default_bg);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyItemChanged(selectedItem);
                    // Tapping a card moves the selection to that card's position and repaints both
                    // the old and the new card.
                    selectedItem = MainActivity.recyclerView.getChildPosition(v);
                    notifyItemChanged(selectedItem);
                }
            });
        }

        public void setMovie(Movie m) {
            this.mMovie = m;
        }

        public void setPhoto(Photo p) {
            this.mPhoto = p;
        }

        public void setTwoDimensionCode(TwoDimensionCode c) {
            this.mCode = c;
        }

        public Movie getMovie() {
            return this.mMovie;
        }

        public Photo getPhoto() {
            return this.mPhoto;
        }

        /**
         * Loads from the network URL. BitmapTransform first fits the longer side to 800 px, then
         * Picasso resizes to the 600 dp square centred inside it, and the default card image is
         * shown on error.
         */
        protected void updateCardViewImage(String url) {
            Picasso.with(mContext)
                    .load(url)
                    .transform(new BitmapTransform(800, 800))
                    .resize(Utils.convertDpToPixel(mContext, CARD_WIDTH),
                            Utils.convertDpToPixel(mContext, CARD_HEIGHT))
                    .centerInside()
                    .error(mDefaultCardImage)
                    .into(picassoImageViewManagerTarget);
        }

        /**
         * Same pipeline as the URL version, reading a cached local file instead.
         */
        protected void updateCardViewImage(File f) {
            Picasso.with(mContext).load(f).transform(new BitmapTransform(800, 800)).resize(Utils.convertDpToPixel(mContext, CARD_WIDTH), Utils.convertDpToPixel(mContext, CARD_HEIGHT)).centerInside().error(mDefaultCardImage).into(picassoImageViewManagerTarget);
        }
    }

    /**
     * Scales so the longer side equals its maximum while keeping the aspect ratio; smaller images
     * are enlarged.
     */
    public static class BitmapTransform implements Transformation {
        int maxWidth;
        int maxHeight;

        public BitmapTransform(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth, targetHeight;
            double aspectRatio;

            // E.g. 1600x900 is landscape: width 800, ratio 0.5625, height 450. Square and portrait
            // images take the else branch, so 900x1600 becomes 450x800 and 500x500 becomes
            // 800x800.
            if (source.getWidth() > source.getHeight()) {
                targetWidth = maxWidth;
                aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                targetHeight = (int) (targetWidth * aspectRatio);
            } else {
                targetHeight = maxHeight;
                aspectRatio = (double) source.getWidth() / (double) source.getHeight();
                targetWidth = (int) (targetHeight * aspectRatio);
            }
            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
            // Picasso expects a transformation that returns a new bitmap to recycle the source.
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Picasso puts this key into its cache key, so transforms with equal limits, such as
            // "800x800", share cached results.
            return maxWidth + "x" + maxHeight;
        }
    }
}
