/*
 * Stand-in for the vendor ROM's com.vivo.content.IconRedrawManger (a framework class that redraws
 * app icons in the ROM's style, not in this build): it draws the given icon unchanged into a
 * bitmap of the launcher icon size.
 */
package com.vivo.content;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class IconRedrawManger {
    private static IconRedrawManger sInstance;
    private final int mIconSize;

    private IconRedrawManger(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mIconSize = am.getLauncherLargeIconSize();
    }

    public static synchronized IconRedrawManger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IconRedrawManger(context.getApplicationContext());
        }
        return sInstance;
    }

    public Bitmap createIconBitmap(Context context, Drawable icon, String packageName,
            String className, boolean redraw) {
        Bitmap bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, mIconSize, mIconSize);
        icon.draw(canvas);
        return bitmap;
    }
}
