/*
 * getInstance lazily creates one shared instance under the class lock, and its constructor ignores
 * the context. show is static, needs no instance, and hands each load to Picasso.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class PicassoUtil {

    private static PicassoUtil mPicassoUtil;
    public static synchronized PicassoUtil getInstance(Context con) {
        if (null == mPicassoUtil) {
            mPicassoUtil = new PicassoUtil(con);
        }
        return mPicassoUtil;
    }

    private PicassoUtil(Context context) {
    }
    
    public static void show(Context mContext, String url,ImageView imageView) {
        Picasso.with(mContext).load(url).into(imageView);
    }
    
    

}
