/*
 * Static helpers for Android screens. They look up views by id on an Activity or a root View to
 * read or set text, font, background or visibility. They shape bitmaps into a circular crop or a
 * fixed-width rescale, walk up the view tree to an ancestor with a given id, read a cached device
 * location, and hex-encode an MD5 digest. The methods share no state and need no call order.
 */
package com.quavinor.digicode.user;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * The returned object is the wrapped drawable itself, not the ScaleDrawable. So the caller
     * gets the loaded drawable with bounds set to half its intrinsic size, truncated by the int
     * cast: 65x48 gives 32x24.
     */
    public static Drawable getResizedDrawable(Context context, int resource) {
        Drawable markerBack = ContextCompat.getDrawable(context, resource);
        markerBack.setBounds(0, 0, (int) (markerBack.getIntrinsicWidth() * 0.5), (int) (markerBack.getIntrinsicHeight() * 0.5));

        ScaleDrawable sd = new ScaleDrawable(markerBack, 0, 20, 20);
        return sd.getDrawable();
    }

    public static void setDisplayUltralightFont(Activity context, int textviewId) {
        // The typeface is created from assets on every call. It is applied only when the id
        // resolves to a view in this activity.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/display_ultralight.ttf");
        TextView tvTitle1 = (TextView) context.findViewById(textviewId);
        if (tvTitle1 != null) {
            tvTitle1.setTypeface(myTypeface);
        }
    }

    /**
     * The background is first reset to the normal border, so a field flagged on an earlier check
     * clears once it has text. Empty text swaps in the "missing" border and returns false.
     * Whitespace counts as filled. A missing view returns false and changes nothing.
     */
    public static boolean fieldIsValid(Activity context, int edittextId) {
        boolean result = false;
        EditText edittext = (EditText) context.findViewById(edittextId);
        if (edittext != null) {
            edittext.setBackgroundResource(R.drawable.edittext_lower_border);
            if (edittext.getText().toString().length() == 0) {
                edittext.setBackgroundResource(R.drawable.edittext_lower_border_missing);
            } else {
                result = true;
            }
        }
        return result;
    }

    public static boolean stringIsNotEmpty(String str2check) {
        return str2check != null && str2check.length() > 0;
    }

    /**
     * A missing view and an empty field both give "", so callers cannot tell them apart.
     */
    public static String getEdittextString(Activity context, int editetextId) {
        EditText edittext = (EditText) context.findViewById(editetextId);
        if (edittext == null) {
            return "";
        } else {
            return edittext.getText().toString();
        }
    }

    public static void setEdittextString(Activity context, int editetextId, String text) {
        EditText edittext = (EditText) context.findViewById(editetextId);
        if (edittext != null) {
            edittext.setText(text);
        }
    }

    /**
     * In these overloads, an int argument is resolved as a string resource. The String overloads
     * ignore null and leave the current text in place.
     */
    public static void setTextviewString(Activity context, int textviewId, int stringId) {
        TextView textview = (TextView) context.findViewById(textviewId);
        if (textview != null) {
            textview.setText(stringId);
        }
    }

    public static void setTextviewString(Activity context, int textviewId, String text) {
        if (text != null) {
            TextView textview = (TextView) context.findViewById(textviewId);
            if (textview != null) {
                textview.setText(text);
            }
        }
    }

    public static void setTextviewString(View root, int textviewId, int stringId) {
        TextView textview = (TextView) root.findViewById(textviewId);
        if (textview != null) {
            textview.setText(stringId);
        }
    }

    public static void setTextviewString(View root, int textviewId, String text) {
        if (text != null) {
            TextView textview = (TextView) root.findViewById(textviewId);
            if (textview != null) {
                textview.setText(text);
            }
        }
    }


    /**
     * Defaults to GONE, which frees the view's layout space. Passing keepInPlace true uses
     * INVISIBLE, which keeps the space.
     */
    public static void hideView(View root, int viewId) {
        hideView(root, viewId, false);
    }

    public static void hideView(View root, int viewId, boolean keepInPlace) {
        View view = root.findViewById(viewId);
        if (view != null) {
            if (keepInPlace) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The Activity variant always uses GONE.
     */
    public static void hideView(Activity context, int viewId) {
        View view = context.findViewById(viewId);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void displayView(View root, int viewId) {
        View view = root.findViewById(viewId);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Center-crops to a square, then masks it to a circle. For a 400x300 input, the shortest side
     * is 300, offsetX is (400-300)/2 = 50 and offsetY is 0, so the square is x 50..349 and the
     * full height.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        int shortestSide = 0;
        int offsetX = 0;
        int offsetY = 0;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            shortestSide = bitmap.getWidth();
        } else {
            shortestSide = bitmap.getHeight();
        }
        offsetX = (bitmap.getWidth() - shortestSide) / 2;
        offsetY = (bitmap.getHeight() - shortestSide) / 2;

        Bitmap squareBm = Bitmap.createBitmap(bitmap, offsetX, offsetY, shortestSide, shortestSide);

        Bitmap output = Bitmap.createBitmap(squareBm.getWidth(),
                squareBm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the opaque alpha of this color matters: SRC_IN keeps the bitmap's own pixels
        // wherever the circle was drawn.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, squareBm.getWidth(), squareBm.getHeight());
        paint.setAntiAlias(true);
        // Clears the ARGB_8888 canvas to fully transparent, so the corners outside the circle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(squareBm.getWidth()/2,squareBm.getHeight()/2, squareBm.getWidth()/2, paint);
        // The circle must already be on the canvas when this mode is set. The next draw then keeps
        // source pixels only inside the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(squareBm, rect, rect, paint);
        return output;
    }

    /**
     * There is no square crop here. The circle is centered with radius width/2, so on a tall
     * bitmap the regions above and below the circle come out transparent.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * The width is fixed at 500 and the height keeps the aspect ratio. Multiplying before dividing
     * keeps integer precision: 1000x750 gives 500x375, and 200x100 is scaled up to 500x250. A zero
     * width throws ArithmeticException.
     */
    public static Bitmap getResizedBitmap(Bitmap bm) {
        int width = 500;
        int height = bm.getHeight() * width / bm.getWidth();
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    /**
     * Checks the view itself before its ancestors and returns null when nothing up the tree
     * matches. The walk stops at the first parent that is not a View, such as a window's root.
     */
    public static View findParentRecursively(View view, int resourceId){
        if (view.getId() == resourceId)
            return view;
        else {
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) return null;
            else return findParentRecursively((View) parent, resourceId);
        }
    }

    /**
     * Returns null without fine-location permission, or when no provider holds a cached fix. No
     * updates are requested, so the fix may be old.
     */
    public static Location getMyLocation(Activity activity) {
        Location myLocation = null;
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            myLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // fall back to the best enabled provider when gps has no last known location
            if (myLocation == null) {
                Criteria criteria = new Criteria();
                // Asks only for coarse accuracy and passes enabledOnly=true, so any enabled
                // provider qualifies. getBestProvider may still return null.
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                String provider = lm.getBestProvider(criteria, true);
                if (provider != null) {
                    myLocation = lm.getLastKnownLocation(provider);
                }
            }
        }
        return myLocation;
    }

    /**
     * Returns 32 lowercase hex characters, or "" if MD5 is unavailable. getBytes() uses the
     * platform default charset.
     */
    public static final String md5(final String toEncrypt) {
        String digestMD5 = "";
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xff turns the signed byte into 0..255, so byte -1 gives "ff"
                // rather than "ffffffff".
                String hexStr = Integer.toHexString(aByte & 0xff);
                // Left-pads single-digit values, so 0x0a becomes "0a" and every byte yields
                // exactly two characters.
                while (hexStr.length() < 2) {
                    hexStr = "0" + hexStr;
                }
                sb.append(hexStr);
            }
            digestMD5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digestMD5;
    }
}
