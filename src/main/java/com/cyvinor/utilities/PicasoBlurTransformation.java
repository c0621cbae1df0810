/*
 * Blurs each image Picasso loads by drawing the source through Blurry at radius 25 and sampling 4
 * into a throwaway ImageView, then returning that view's bitmap.
 */
package com.cyvinor.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;

import jp.wasabeef.blurry.Blurry;

public class PicasoBlurTransformation implements Transformation {
    private final int mRadius = 25;
    private Context mContext;

    public PicasoBlurTransformation(Context context) {
        super();
        mContext = context;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Initiate Blurry
        ImageView view = new ImageView(mContext);
        Blurry.with(mContext)
                .radius(mRadius)
                .sampling(4)
                .from(source)
                .into(view);

        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();

        // Picasso requires a transformation that returns a new bitmap to recycle the source; when
        // Blurry hands back the same bitmap, it must stay alive.
        if (bitmap != source) {
            source.recycle();
        }

        return bitmap;
    }

    @Override
    public String key() {
        return "square()";
    }
}
