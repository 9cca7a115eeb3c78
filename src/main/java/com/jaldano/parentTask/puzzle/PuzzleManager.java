/*
 * Builds a composed puzzle picture. It gets a grey base image and a list of piece images, either
 * downloaded or read from a local cache folder. It paints the pieces in order over the base, saves
 * the result as a PNG named after the base and the piece count, and shows it in an ImageView.
 * Calls go setImageUrl, then setPuzzleImgUrls, which derives the final file name from the base
 * URL, then loadImage; if the final file already exists it is shown directly. Base and pieces
 * arrive on Universal Image Loader callbacks or synchronously from disk. Under a ReentrantLock,
 * whichever arrival finds the base present and the piece counter complete calls generateFinalPng.
 */
package com.jaldano.parentTask.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.jaldano.parentTask.R;
import com.jaldano.parentTask.util.BitmapUtils;
import com.jaldano.parentTask.util.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PuzzleManager {

   private Context mContext;

   /**
    * The picture being composed; it is handed to the ImageView and then dropped from this field.
    */
   protected Bitmap canvasBitmap;
   protected Canvas canvas;
   private static String TAG = "PuzzleManager";
   private Bitmap[] packBitmaps;
   /**
    * Absolute base URL, matched against callback URIs; it is set to null after composing.
    */
   private String sourceGreyUrl;
   private String[] puzzleUrls;

   protected Bitmap srcGreyBitmap = null;
   /**
    * Full path of the composed PNG, set by setPuzzleImgUrls.
    */
   private String finalPngFileName = null;
   /**
    * Expected piece count and loaded piece count, changed under the lock; composition starts when
    * they are equal and the base is present.
    */
   private int packPngSize = 0;
   private int allLoadedPackPng = 0;
   private Lock lock = new ReentrantLock();

   private ImageView mImageView;
   private static PuzzleManager puzzleManager;

   /**
    * Creates the shared instance on first use. Later calls ignore their context and return that
    * first instance; the public constructor still allows separate instances.
    */
   public static PuzzleManager getInstances(Context mContext){
      if(puzzleManager == null)
         puzzleManager = new PuzzleManager(mContext);
      return puzzleManager;
   }

   public PuzzleManager(Context context) {
      mContext = context;
   }

   /**
    * Each download gets a target of its own: loads of one URL that share a target cancel each
    * other when the first one finishes, and the cancelled manager would never compose its picture.
    */
   private NonViewAware target() {
      // Sizes the target to the screen and asks for a crop scale.
      DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
      return new NonViewAware(new ImageSize(dm.widthPixels, dm.heightPixels), ViewScaleType.CROP);
   }

   /**
    * Resets the pieces, the base and the loaded counter, then gets the base. The local file is
    * named by the last path segment of the raw argument, so "img/g_1.png" becomes cachePath +
    * "g_1.png". An existing file is decoded synchronously; otherwise the download runs
    * asynchronously.
    */
   public void setImageUrl(String url) {

      if (url.indexOf("http://") > -1 || url.indexOf("https://") > -1) {
         sourceGreyUrl = url;
      }
      else {
         sourceGreyUrl = String.format("%s/%s", mContext.getString(R.string.url_server), url);
      }
      puzzleUrls = null;
      packBitmaps = null;
      srcGreyBitmap = null;
      allLoadedPackPng = 0;

      // 先去下载灰图，
      final String localGreyFileName = getCachePath() + getName(url);
      Log.i(TAG, "Try go get grey file:" + localGreyFileName);

      boolean isExist = exists(localGreyFileName);
      if (!isExist) {
         Log.i(TAG, "Try go download grey file:" + sourceGreyUrl);
         com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(sourceGreyUrl, target(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
               Log.e(TAG, "Try download file:" + sourceGreyUrl + " fail, reason:" + failReason.toString());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
               // The grey image of an earlier puzzle is not this one's base.
               if (!imageUri.equals(sourceGreyUrl)) return;
               srcGreyBitmap = loadedImage;

               // The base is saved so the next setImageUrl for it reads from disk instead.
               savePngBitmap(srcGreyBitmap, localGreyFileName);
               Log.i(TAG,
                     "Download and save grey file succeed, file:" + localGreyFileName);
               try {
                  lock.lock();
                  // If every piece was already loaded before the base arrived, the base's arrival
                  // triggers the composition.
                  if (srcGreyBitmap != null &&
                        allLoadedPackPng == packPngSize) {
                     generateFinalPng();
                  }

               }
               finally {
                  lock.unlock();
               }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
         });
      }
      else {
         Log.i(TAG, "Get grey file from cache, file:" + localGreyFileName);
         // Decoded through getBitmap, so the cached base comes back sampled like the pieces.
         srcGreyBitmap = getBitmap(localGreyFileName);
      }
   }


   /**
    * A null array is ignored. The final name comes from sourceGreyUrl, so setImageUrl must run
    * first.
    */
   public void setPuzzleImgUrls(String[] urls) {
      if (urls != null) {
         puzzleUrls = urls;

         packPngSize = puzzleUrls.length;
         Log.i(TAG, "Set up serial pack png, size:" + packPngSize);

         // For a base ".../abc_grey.png" with 4 pieces, getName gives "abc_grey.png", the last "_"
         // is at index 3, head is "abc", and the result is cachePath + "abc_final_4.png". A name
         // without "_" throws inside and falls back to "final.png".
         finalPngFileName = getFinalNameByGreyName(sourceGreyUrl, packPngSize);
         Log.i(TAG, "We need to get the final file:" + finalPngFileName);
      }

   }

   /**
    * Remembers the view that generateFinalPng will fill.
    */
   public void loadImage(ImageView imageView) {
      mImageView = imageView;

      loadImage();
   }

   /**
    * If the composed file decodes and a view is set, it is shown and nothing is downloaded.
    * Otherwise both URLs must be set before the pieces are fetched.
    */
   public synchronized void loadImage() {

      // 先判断合成图是否已经存在，如果有直接使用！
      Bitmap bitmap = getBitmap(finalPngFileName);
      if (bitmap != null && mImageView != null) {
         Log.e(TAG, "Just load the cache bitmap:" + finalPngFileName);
         mImageView.setImageBitmap(bitmap);
         return;
      }

      if (sourceGreyUrl == null || puzzleUrls == null) {
         return;
      }

      // A new array for each call; callbacks holding an older array drop their piece.
      packBitmaps = new Bitmap[puzzleUrls.length];
      // Loops to packPngSize, which setPuzzleImgUrls sets equal to puzzleUrls.length.
      for (int i = 0; i < packPngSize; i++) {
         String p = puzzleUrls[i].trim();

         String url = null;
         if (p.indexOf("http://") > -1 || p.indexOf("https://") > -1) {
            url = p;
         }
         else {
            url = String.format("%s/%s", mContext.getString(R.string.url_server), p);
         }

         loadUrls(url, i);
      }
   }

   /**
    * index，加载图片在拼字图中得位置，即循序
    **/
   private void loadUrls(String url, final int index) {
      // Pieces are cached by their last path segment, so two URLs ending in the same file name
      // share one cache file.
      String fileName = getCachePath() + getName(url);

      Log.i(TAG, "Try to get pack file:" + fileName + ", index:" + index);

      boolean isExist = exists(fileName);
      if (isExist) {
         Log.i(TAG, "Get file:" + fileName + ", index:" + index + " from cache");

         // A cache hit is stored and counted synchronously, under the same lock as the download
         // callbacks.
         try {
            lock.lock();

            packBitmaps[index] = getBitmap(fileName);
            allLoadedPackPng += 1;

            // 数量对应，并且灰图已经取到了，则生成合成图，然后刷新显示
            if (srcGreyBitmap != null && allLoadedPackPng == packPngSize) {
               generateFinalPng();
            }

         }
         finally {
            lock.unlock();
         }

      }
      else {
         Log.i(TAG, "Download file:" + fileName + ", url:" + url);
         // Captures this round's array for the check in the callback.
         final Bitmap[] set = packBitmaps;

         ImageLoader.getInstance().displayImage(url, target(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
               // A failed piece is never counted, so this set is not composed.
               Log.e(TAG, "Try download file:" + url + " fail, reason:" + failReason.toString());

            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {

               try {
                  lock.lock();
                  // A piece of an earlier puzzle is not counted in this one.
                  if (packBitmaps != set) return;

                  // The piece is saved, then decoded again from the file, so the stored piece is
                  // the sampled version, the same as a cache hit.
                  String fileName = getCachePath() + getName(url);
                  savePngBitmap(loadedImage, fileName);

                  packBitmaps[index] = getBitmap(fileName);
                  allLoadedPackPng += 1;

                  // 数量对应，并且灰图已经取到了，则生成合成图，然后刷新显示
                  if (srcGreyBitmap != null &&
                        allLoadedPackPng == packPngSize) {
                     generateFinalPng();
                  }

               }
               finally {
                  lock.unlock();
               }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
         });

      }

   }

   /**
    * Draws the base, then the loaded pieces in index order, saves the PNG, recycles the pieces,
    * resets state and shows the result. Callers in this class hold the lock. A failed base draw
    * retries the loop from the top, and the loop ends only once the save block finishes without an
    * exception.
    */
   public void generateFinalPng() {
      Log.i(TAG, "Loading finish, start to create final png...");

      boolean isSuccess = false;
      while (!isSuccess) {
         try {
            // There is no earlier canvasBitmap on the first run or once one is shown; the exception
            // from recycling null is swallowed.
            canvasBitmap.recycle();
         }
         catch (Exception e) {
         }

         try {
            // 先去画灰图
            canvasBitmap = Bitmap.createBitmap(srcGreyBitmap.getWidth(), srcGreyBitmap.getHeight(), Bitmap.Config.RGB_565);
            canvas = new Canvas(canvasBitmap);

            // 开始加载灰图
            canvas.drawBitmap(srcGreyBitmap, 0, 0, null);

         }
         catch (Exception e) {
            Log.e(TAG, "Try draw grey bitmap error, message:" + e.getLocalizedMessage());
            continue;
         }

         // 灰图加载完实用canvas画单遍图
         for (int i = 0; i < allLoadedPackPng; i++) {
            try {
               canvas.drawBitmap(packBitmaps[i], 0, 0, null);
            }
            catch (Exception e) {
               Log.e(TAG, "Try draw pack bitmap error, index:" + (i + 1) + ", message:" + e.getLocalizedMessage());

            }

         }

         // 生成
         try {
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();

            Log.i(TAG, "Create the final png succeed ^_^ !!");
            // savePngBitmap catches its own errors, so a failed write still counts as success
            // here.
            savePngBitmap(canvasBitmap, finalPngFileName);
            Log.i(TAG, "Save the final png succeed, file:" + finalPngFileName);

            // 回收并刷新
            for (Bitmap w : packBitmaps) {
               if (w != null)
                  w.recycle();
            }

            // Zeroing the counts and clearing the URLs stops late arrivals from this set from
            // starting a second composition.
            packPngSize = 0;
            allLoadedPackPng = 0;

            // 重置
            puzzleUrls = null;
            sourceGreyUrl = null;

            // 创建png成功，退出循环
            isSuccess = true;

            // The bitmap is handed to the view and the field cleared, so the next run's recycle
            // call does not hit the displayed image. With no view, the bitmap is kept and recycled
            // on the next composition.
            if (mImageView != null) {
               mImageView.setImageBitmap(canvasBitmap);
               canvasBitmap = null;
            }
         }
         catch (Exception e) {
            Log.i(TAG, "Dead error during create the final png, message:" + e.getLocalizedMessage());

         }
      }
   }

   /**
    * Returns the text after the last '/', so "a/b/c.png" gives "c.png"; a path with no '/' gives
    * "png".
    */
   public static String getName(String path) {
      String fileName = "png";
      int i = path.lastIndexOf("/");
      if (i == -1) { return fileName; }
      return path.substring(i + 1);
   }

   public String getFinalNameByGreyName(String greyName, int size) {
      String name = "final.png";
      try {
         String grayName = getName(greyName);
         int index = grayName.lastIndexOf("_");
         String head = grayName.substring(0, index);
         name = head + "_final_" + size + ".png";
      }
      catch (Exception e) {
      }
      return getCachePath() + name;
   }

   /**
    * Creates the folder on every call; the result of mkdirs is not checked.
    */
   public String getCachePath() {
      String path = CommonUtil.getSDCardPath() + "/YuErYouFang/icache/";
      File file = new File(path);
      file.mkdirs();
      return path;
   }

   /**
    * Any exception, such as a null name, is logged and reported as false.
    */
   public static boolean exists(String filename) {
      boolean isExists = false;
      try {
         File file = new File(filename);
         isExists = file.exists();
      }
      catch (Exception e) {
         Log.e(TAG, e.getLocalizedMessage());
      }
      return isExists;
   }

   /**
    * Decodes the file sampled for a 300x200 request through BitmapUtils and returns null on any
    * exception.
    */
   public static Bitmap getBitmap(String file) {
      Log.i(TAG, "Prepare to get bitmap from local file:" + file);

      BitmapFactory.Options option = new BitmapFactory.Options();
      option.inDensity = 65535;
      option.inTargetDensity = 65535;

      Bitmap bitmap = null;
      try {
         int screenWidth = 300;
         int screenHeigh = 200;
         bitmap = BitmapUtils.decodeSampledBitmapFromFile(file, screenWidth, screenHeigh);
         Log.i(TAG, "Get bitmap succeed, file:" + file);
      }
      catch (Exception e) {
         Log.e(TAG, "Get bitmap fail, file:" + file + ", message:" + e.getLocalizedMessage());
      }
      return bitmap;
   }

   /**
    * Writes the bitmap as PNG, where the quality value 100 does not change the output. Errors are
    * only logged.
    */
   public static void savePngBitmap(Bitmap bm, String fileName) {
      /* 保存图片 */
      File myCaptureFile = new File(fileName);
      BufferedOutputStream bos;
      try {
         bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
         bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
         bos.flush();
         bos.close();

         Log.i(TAG, "Save file succeed! file:" + fileName);
      }
      catch (Exception e) {
         Log.e(TAG, "Save png file:" + fileName + " error, message:" + e.getLocalizedMessage());
      }
   }

}
