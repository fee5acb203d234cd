/*
 * Decodes image files or byte arrays into Bitmaps shrunk by an integer factor toward a requested
 * size, or toward the screen's pixel size. Each decode makes two passes: a bounds-only pass fills
 * in the source dimensions, computeSampleSize turns them into a factor, and a full pass decodes at
 * that factor.
 */
package com.dalvomex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class BitmapUtils {

  public static Bitmap decodeFile(String pathName, int requestWidth, int requestHeight) {
    BitmapFactory.Options opt = new BitmapFactory.Options();
    // The first pass only fills in outWidth and outHeight on opt and returns no pixels.
    opt.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(pathName, opt);
    opt.inSampleSize = computeSampleSize(opt, requestWidth, requestHeight);
    // This must be cleared, or the second decode would also return no bitmap.
    opt.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(pathName, opt);
  }

  private static int computeSampleSize(BitmapFactory.Options options, int requestWidth, int requestHeight) {
    int sampleSize = 1;
    if (options.outHeight > requestHeight || options.outWidth > requestWidth) {
      int widthRatio = options.outWidth / requestWidth;
      int heightRatio = options.outHeight / requestHeight;

      // The larger ratio is chosen so that both sides fit. For example, 4000x3000 against
      // 1080x1920 gives ratios 3 and 1, so the factor is 3.
      sampleSize = widthRatio > heightRatio ? widthRatio : heightRatio;
      // Keeps the factor at least 1 if the ratios come out zero or negative.
      sampleSize = sampleSize <= 0 ? 1 : sampleSize;
    }
    return sampleSize;
  }

  public static Bitmap decodeFile(Context context, String pathName) {
    // The display's pixel dimensions become the requested size.
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    return decodeFile(pathName, dm.widthPixels, dm.heightPixels);
  }

  public static Bitmap decodeByArray(Context context, byte[] data) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    return decodeByArray(data, dm.widthPixels, dm.heightPixels);
  }

  public static Bitmap decodeByArray(byte[] data, int requestWidth, int requestHeight) {
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, opt);
    opt.inSampleSize = computeSampleSize(opt, requestWidth, requestHeight);
    opt.inJustDecodeBounds = false;
    return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
  }
}
