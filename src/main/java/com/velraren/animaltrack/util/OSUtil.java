/*
 * Static Android helpers for resources, display units, input, streams and device identity. Each
 * takes the Context, Activity or view it needs, and none keeps state beyond a log tag. Several
 * catch and log exceptions instead of throwing, so callers get no failure signal. bitmapWithColor
 * relies on dpToPixels to size its bitmap.
 */
package com.velraren.animaltrack.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Allows the older getDrawable and getDeviceId calls without warnings.
 */
@SuppressWarnings("deprecation")
public class OSUtil {

    private static final String TAG ="OSUtil";

    /**
     * NewApi is suppressed because the two-argument getDrawable runs only behind the SDK check, at
     * API 22 and above.
     */
    @SuppressLint("NewApi")
    public static Drawable loadDrawable(Context ctx,int id) {
        Resources res = ctx.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return res.getDrawable(id, null);
        }
        else {
            return res.getDrawable(id);
        }
    }

    /**
     * Example: 24 dp at density 2.0 gives a 48 by 48 bitmap filled by 2304 setPixel calls. A size
     * that truncates to 0 pixels makes createBitmap throw.
     */
    public static BitmapDrawable bitmapWithColor(Context ctx, int color, int sizeInDp) {
        int size = dpToPixels(ctx, sizeInDp);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap b = Bitmap.createBitmap(size, size, conf);
        int w, h;
        w = b.getWidth();
        h = b.getHeight();
        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++) {
                b.setPixel(i, j, color);
            }
        return new BitmapDrawable(ctx.getResources(), b);
    }

    /**
     * Uses the telephony device id and falls back to ANDROID_ID when it is null. getDeviceId needs
     * the READ_PHONE_STATE permission; where the platform refuses it, ANDROID_ID is used as well.
     */
    public static String getUniqueID(Context ctx) {
        TelephonyManager mTelephony = (TelephonyManager) ctx.getSystemService(
                Context.TELEPHONY_SERVICE);
        String myAndroidDeviceId;
        try {
            myAndroidDeviceId = mTelephony.getDeviceId();
        } catch (SecurityException e) {
            myAndroidDeviceId = null;
        }
        if (myAndroidDeviceId == null) {
            myAndroidDeviceId = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return myAndroidDeviceId;
    }

    /**
     * Does nothing when act is null or no view has focus, and any exception is logged rather than
     * thrown.
     */
    public static void hideKeyboard(Activity act) {
        try {
            if (act != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        act.getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = act.getCurrentFocus();
                if (view != null) {
                    IBinder token = view.getWindowToken();
                    inputManager.hideSoftInputFromWindow(token, 0);
                }
            }
        }
        catch (Exception e) {
            // Logs under the tag BaseFragment, not TAG.
            Log.e("BaseFragment", "", e);
        }
    }

    /**
     * Accepts null and only logs close errors, so it can be called from finally blocks.
     */
    public static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    /**
     * Output counterpart of the input close: null is ignored and close errors are only logged.
     */
    public static void close(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    public static void scrollListViewToBottom(final ListView listView) {
        // Posting defers the selection until the view's message queue runs it. With no rows the
        // index passed is -1.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                listView.setSelection(listView.getCount() - 1);
            }
        });
    }

    /**
     * The cast truncates: 1.5 dp at density 2.0 gives 3, and 1 dp at density 1.5 gives 1.
     */
    public static int dpToPixels(Context ctx, float dps) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps,
                ctx.getResources().getDisplayMetrics());
    }

    public static int pixelsToDp(Context ctx, int px) {
        // Also truncates: 50 px at density 3.0 gives 16, not 16.67.
        return (int) (px / ctx.getResources().getDisplayMetrics().density);
    }

    public static final boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the pattern runs. matches needs the whole
        // sequence to fit, so surrounding spaces fail.
        return target != null && target.length() != 0 &&
                !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isPortrait(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Square and undefined orientations count as not portrait.
        return (orientation == Configuration.ORIENTATION_PORTRAIT);
    }
}
