/*
 * An image view that loads a base picture by URL through a Volley ImageLoader. If a list of piece
 * URLs was added, it also loads each piece and paints the pieces over a copy of the base, saving
 * the composed bitmap to a file. setImageUrl resolves the URL and clears any pieces, so
 * addPuzzleImgUrls has to follow it. loadPuzzleImg then either shows a bitmap from BitmapCache or
 * starts the network load, which each layout pass also re-runs. When the base arrives it sets
 * srcBitmap, creates puzzleBitmap and canvas, and starts one loadUrls request per piece. Pieces
 * are stored by index and counted, and the whole set is drawn once the last one arrives.
 */
package com.jaldano.parentTask.puzzle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.AnimateImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.jaldano.parentTask.R;
import com.jaldano.parentTask.cache.BitmapCache;
import com.jaldano.parentTask.util.BitmapUtil;

public class PuzzleImageView extends AnimateImageView {
    /**
     * Absolute URL of the base image; a relative path is joined to the server URL resource.
     */
    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private ImageLoader mImageLoader;
    /**
     * The base request, whose URL is compared against mUrl to skip repeat loads of the same image.
     */
    private ImageContainer mImageContainer;
    /**
     * The piece URLs; null means the base image is shown without composing.
     */
    private String[] puzzleUrls;

    /**
     * Holds only the most recent piece request, since each loadUrls call overwrites it.
     */
    private ImageContainer mImageContainerTemp;
    // 底图
    protected Bitmap srcBitmap = null;
    // 进度拼字图的url
    private String pUrl;
    // 拼字图
    protected Bitmap puzzleBitmap;
    // 画拼字图所需元素
    protected Canvas canvas;
    // 一组url对应的拼字图片
    private Bitmap[] bitmaps;

    private String TAG = "PuzzleImageView";
    /**
     * Number of pieces expected in the current set; bmpSize counts the pieces that have arrived,
     * and both go back to 0 after drawing.
     */
    private int bmpLength = 0;
    private Integer bmpSize = 0;


    /**
     * The one- and two-argument constructors chain to the three-argument one, which already calls
     * init, so init runs again with the same arguments and reads the same attributes.
     */
    public PuzzleImageView(Context context) {
        this(context, null);
        init(context, null);
    }

    public PuzzleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs);
    }

    public PuzzleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Reads the default and error image resource ids; 0 means none, so the listeners leave the
     * image unchanged in that case.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            initializeWithDefaults();
        } else {
            TypedArray attributes = context.obtainStyledAttributes(attrs,
                    R.styleable.NetworkImageView);
            if (attributes == null) {
                initializeWithDefaults();
            } else {
                // index 0: default image, index 1: error image
                mDefaultImageId = attributes.getResourceId(R.styleable.NetworkImageView_defaultImage, 0);
                mErrorImageId = attributes.getResourceId(R.styleable.NetworkImageView_errorImage, 0);
                attributes.recycle();
            }
        }
    }

    private void initializeWithDefaults() {
        mDefaultImageId = 0;
        mErrorImageId = 0;
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        if (url.indexOf("http://") > -1 || url.indexOf("https://") > -1) {
            mUrl = url;
        } else {
            mUrl = String.format("%s/%s", getResources().getString(R.string.url_server), url);
        }

        mImageLoader = imageLoader;
        puzzleUrls = null;
        bitmaps = null;
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * Starts the base request unless the same URL is already requested, which keeps repeated
     * layout passes from fetching again. An empty URL cancels the current request and clears the
     * image; a different URL cancels the old request first.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        if (TextUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setImageBitmap(null);
            return;
        }

        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                return;
            } else {
                mImageContainer.cancelRequest();
                setImageBitmap(null);
            }
        }

        ImageListener listener = new ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
            }

            @Override
            public void onResponse(final ImageContainer response, boolean isImmediate) {
                // A cached bitmap can be delivered synchronously inside get(). During layout it is
                // re-posted, so the view is not changed while onLayout is still running.
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }

                srcBitmap = response.getBitmap();
                if (srcBitmap != null) {
                    // The second argument is true only for responses that came asynchronously, not
                    // from the cache.
                    setImageBitmap(srcBitmap, !isImmediate);

                    if (puzzleUrls != null) {
                        bitmaps = new Bitmap[puzzleUrls.length];
                        // The composed bitmap matches the base size, and the base is drawn first
                        // so the pieces overlay it.
                        puzzleBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.RGB_565);
                        canvas = new Canvas(puzzleBitmap);
                        canvas.drawBitmap(srcBitmap, 0, 0, null);
                        // Resets the counter for this set; completion is checked against
                        // bmpLength.
                        bmpLength = puzzleUrls.length;
                        bmpSize = 0;

                        for (int i = 0; i < bmpLength; i++) {
                            // Each piece URL is trimmed and resolved by the same http/https rule
                            // as setImageUrl.
                            String p = puzzleUrls[i].trim();
                            String url = null;
                            if (p.indexOf("http://") > -1 || p.indexOf("https://") > -1) {
                                url = p;
                            } else {
                                url = String.format("%s/%s", getResources().getString(R.string.url_server), p);
                            }

                            loadUrls(url, i);
                        }
                    }
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }
        };

        // The request is sized to the view's current width and height.
        mImageContainer = mImageLoader.get(mUrl, listener,
                getWidth(), getHeight());
    }

    /**
     * index，加载图片在拼字图中得位置，即循序
     **/
    private void loadUrls(String url, final int i) {
        Log.e(TAG, String.format("url:%s, index:%s.", url, i));
        // Captures this round's array so that responses from an earlier round can be recognised.
        final Bitmap[] set = bitmaps;

        mImageContainerTemp = mImageLoader.get(url, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(ImageContainer response,
                                   boolean isImmediate) {
                // Pieces arriving before the base image loads, or after setImageUrl cleared
                // bitmaps or a new set began, are dropped.
                if (srcBitmap == null || bitmaps != set) {
                    return;
                }

                // A failed or null piece is never counted, so bmpSize never reaches bmpLength and
                // that set is not drawn.
                Bitmap bitmap = response.getBitmap();
                if (bitmap == null) {
                    return;
                }

                synchronized (bmpSize) {
                    // Pieces are stored by index, so they are drawn in puzzleUrls order, not
                    // arrival order. For example, with three pieces arriving as 2, 0, 1, the third
                    // arrival brings bmpSize to 3 and drawing goes 0, 1, 2.
                    bitmaps[i] = bitmap;
                    bmpSize++;

                    Log.e(TAG, "-|-|-|-|-|-|-|-|-bmpSize:" + String.valueOf(bmpSize));
                    if (bmpSize != bmpLength) {
                        return;
                    }
                    // Each piece is drawn at 0,0, so later pieces paint over earlier ones where
                    // they overlap.
                    for (Bitmap w : bitmaps) {
                        try {
                            canvas.drawBitmap(w, 0, 0, null);
                        } catch (Exception e) {
                            Log.e(TAG, "AsyncLoadPuzzle  -> onPostExecute() Canvas: trying to use a recycled bitmap");
                        }
                    }

                    canvas.save(Canvas.ALL_SAVE_FLAG);
                    canvas.restore();

                    // The file path is the same for every set.
                    String localImgPath = "/cache/puzzleTemp.png";
                    BitmapUtil.saveImg(puzzleBitmap, localImgPath);

                    // The pieces belong to the image loader's cache, which hands them out again, so
                    // they are let go, not recycled; their pixels now live in puzzleBitmap.
                    bitmaps = null;

                    // Resets both counters so a later set starts counting from zero.
                    bmpSize = bmpLength = 0;
                }
            }
        }, getWidth(), getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each layout re-runs the load; the same-URL check makes repeats no-ops.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears mImageContainer so the next layout after re-attaching starts the base request
        // again.
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            mImageContainer = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * A null array is ignored and the previous list kept. The list must be set after setImageUrl
     * and before the base response arrives to be used.
     */
    public void addPuzzleImgUrls(String[] urls) {
        if (urls != null) {
            puzzleUrls = urls;
        }
    }

    /**
     * 加载拼字图
     * <p/>
     * isLoadFromCache ： 是否从缓存加载
     * isProgress : 是否需要加载的是进度拼字图
     **/
    public void loadPuzzleImg(boolean isLoadFromCache, boolean isProgress) {
        // With no URL set, neither the cache nor the network is tried.
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }

        //** 从缓存加载 **//
        if (isLoadFromCache) {
            if (isProgress) {
                // Inserts "_progress" before a three-letter extension. For ".../a.png" of length
                // n, substring(0, n-4) gives ".../a", and appending "_progress." plus the last
                // three characters gives ".../a_progress.png". A URL shorter than four characters
                // throws.
                pUrl = mUrl.substring(0, mUrl.length() - 4) + "_progress." + mUrl.substring(mUrl.length() - 3, mUrl.length());
            } else {
                pUrl = null;
            }
            // A cache hit shows that bitmap and skips the network. On a miss the network load
            // still fetches mUrl, not pUrl.
            Bitmap bmp = BitmapCache.getInstance().getBitmap(isProgress ? pUrl : mUrl);
            if (bmp != null) {
                setImageBitmap(bmp);
                return;
            }
        }

        //** 网络加载 **//
        loadImageIfNecessary(false);
    }

    /**
     * Shows the bitmap directly, without touching any pending request.
     */
    public void displayLocalBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

}
