package com.cyratia.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Recoloured copies of drawable resources, as create_bitmap in sTracksLayout does it: every pixel takes the
 * colour of argb, its alpha scaled by argb's alpha. null when the resource can't be read.
 */
public class MyBitmap {

    static Bitmap recolor(Bitmap bitmapOrg, int argb) {
        Bitmap bitmap1 = Bitmap.createBitmap(bitmapOrg.getWidth(), bitmapOrg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap1);
        Paint paint = new Paint();
        float a[] = {0, 0, 0, 0, (argb >> 16) & 0xff, 0, 0, 0, 0, (argb >> 8) & 0xff, 0, 0, 0, 0, argb & 0xff,
                0, 0, 0, ((argb >> 24) & 0xff) / 255.0f, 0};
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(a)));
        canvas.drawBitmap(bitmapOrg, 0, 0, paint);
        return bitmap1;
    }

    // a bitmap resource
    static Bitmap bitmap_from_image(Context context, int id, int argb) {
        Bitmap bitmapOrg = BitmapFactory.decodeResource(context.getResources(), id);
        if (bitmapOrg == null) return null;
        return recolor(bitmapOrg, argb);
    }

    // any drawable resource (also vector and xml drawables), drawn at its own size
    static Bitmap bitmap_from_drawable(Context context, int id, int argb) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return null;
        Bitmap bitmapOrg = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
        drawable.draw(new Canvas(bitmapOrg));
        return recolor(bitmapOrg, argb);
    }
}
