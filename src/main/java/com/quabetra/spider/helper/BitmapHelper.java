package com.quabetra.spider.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.data.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Bitmap helper
 *
 */
public class BitmapHelper
{
    // Logger tag
    private static final String TAG = "BitmapHelper";
    // Singleton instance of this helper
    private static BitmapHelper _instance;
    
    // User defined backs for photo cards, by card back type
    private static HashMap<Integer, Bitmap> mPhotoCardBacks = new HashMap<Integer, Bitmap>();
    // A user defined app background
    private static Bitmap mAppBackground = null;
    
    /**
     * Set a user defined bitmap as photo card back
     * @param type Type of this card back
     * @param bitmap Bitmap
     */
    public static void setPhotoCardBack(int type, Bitmap bitmap)
    {
        // Replaces any earlier bitmap for the same type. The map is static, so every instance of
        // the helper sees it.
        mPhotoCardBacks.put(type, bitmap);
    }
    
    /**
     * Retrieve a user defined photo card back
     * @param type Type of this card back
     * @return The user defined bitmap or null if not yet defined
     */
    public static Bitmap getPhotoCardBack(int type)
    {
        // An absent type yields null, which makes getBackImage fall back to the bundled back.
        Bitmap photo = null;
        if (mPhotoCardBacks.containsKey(type))
            photo = mPhotoCardBacks.get(type);
        return photo;
    }
    
    /**
     * Set a user defined bitmap as app background
     * @param bitmap Bitmap
     */
    public static void setPhotoAppBackground(Bitmap bitmap)
    {
        mAppBackground = bitmap;
    }
    
    /**
     * Retrieve a user defined app background
     * @return The user defined bitmap or null if not yet defined
     */
    public static Bitmap getPhotoAppBackground()
    {
        return mAppBackground;
    }
    
    /**
     * Helper for a card image with available border flags
     */
    static class CardRef
    {
        /**
         * May hold null when decoding produced no bitmap, and that null is cached like any other
         * value.
         */
        Bitmap front;
        boolean border;
        CardRef(Bitmap bitmap)
        {
            front = bitmap;
            border = true;
        }
    };
    
    // Cached card fronts, placeholders and back
    private HashMap<Integer, CardRef> mFronts = new HashMap<Integer, CardRef>();
    /**
     * Both maps take asset filename hash codes and resource ids as keys in the same key space.
     */
    private HashMap<Integer, CardRef> mPlaceholder = new HashMap<Integer, CardRef>();
    /**
     * Built once from the preferences and reused until clearBackImage sets it back to null.
     */
    private Bitmap mBack;
    
    /**
     * Corner radius in pixels. Only the constructor and the two clear methods read it from the
     * preferences, so a changed preference takes effect after a clear.
     */
    private int mCornerRadius;
    
    /**
     * Constructor
     */
    private BitmapHelper()
    {
        mCornerRadius = Preferences.getCardCornerRadius();
    }
    
    /**
     * Singleton instance of this helper
     * @return Instance of the bitmap helper
     */
    public static BitmapHelper getInstance()
    {
        // Created lazily on the first call. Later calls return the same instance and its caches.
        if (_instance == null)
        {
            _instance = new BitmapHelper();
        }
        return _instance;
    }
    
    /**
     * Retrieve an asset as placeholder card image
     * @param context Android context
     * @param filename Filename of the asset
     * @return Bitmap of the image
     * @throws IOException If the asset can't be opened
     */
    public Bitmap getPlaceholder(Context context, String filename) throws IOException
    {
        Bitmap bitmap = null;
        // The cache key is the filename's hash code, so two names with equal hash codes share one
        // entry.
        int key = filename.hashCode();
        if (mPlaceholder.containsKey(key))
        {
            bitmap = mPlaceholder.get(key).front;
        }
        else
        {
            // Opened outside the try, so an asset that can't be opened throws IOException to the
            // caller instead of being reported.
            InputStream stream = context.getAssets().open(filename);
            try
            {
                // Placeholders are cached as decoded, with no rounded corners or border.
                bitmap = BitmapFactory.decodeStream(stream, null, null);
                mPlaceholder.put(key, new CardRef(bitmap));
            }
            catch (Throwable error)
            {
                // Decode errors are reported, not rethrown. The method then returns null and
                // caches nothing.
                Debugging.reportError(error);
            }
            finally
            {
                stream.close();
            }
        }
        
        return bitmap;
    }
    
    /**
     * Retrieve an asset as card image
     * @param context Android context
     * @param filename Filename of the asset
     * @return Bitmap of the image
     * @throws IOException If the asset can't be opened
     */
    public Bitmap getFrontImage(Context context, String filename) throws IOException
    {
        Bitmap bitmap = null;
        int key = filename.hashCode();
        if (mFronts.containsKey(key))
        {
            bitmap = mFronts.get(key).front;
        }
        else
        {
            InputStream stream = context.getAssets().open(filename);
            try
            {
                bitmap = BitmapFactory.decodeStream(stream, null, null);
                // Asset fronts get an opaque grey 2 px border and resource fronts a translucent 3
                // px one. getRoundedCornerBitmap recycles the decoded bitmap and returns a new
                // one.
                bitmap = getRoundedCornerBitmap(bitmap, Color.argb(255, 146, 146, 146),
                                                mCornerRadius, 2, context);
                // A null decode is cached too, so later calls return null without reopening the
                // asset.
                mFronts.put(key, new CardRef(bitmap));
            }
            catch (Throwable error)
            {
                Debugging.reportError(error);
            }
            finally
            {
                stream.close();
            }
        }
        
        return bitmap;
    }
    
    /**
     * Retrieve a resource as placeholder card image
     * @param context Android context
     * @param res Id of the resource
     * @return Bitmap of the image
     */
    public Bitmap getPlaceholder(Context context, int res)
    {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Check if already cached.
        if (mPlaceholder.containsKey(res))
        {
            bitmap = mPlaceholder.get(res).front;
        }
        else
        {
            try
            {
                // Default options let the system scale the image to the screen density.
                bitmap = BitmapFactory.decodeResource(context.getResources(), res, options);
                mPlaceholder.put(res, new CardRef(bitmap));
            }
            catch(Throwable error)
            {
                // Errors are reported and null is returned. Nothing is cached for this id, so the
                // next call decodes again.
                Debugging.reportError(error);
            }
        }

        return bitmap;
    }
    
    /**
     * Retrieve a resource as card image
     * @param context Android context
     * @param res Id of the resource
     * @return Bitmap of the image
     */
    public Bitmap getFrontImage(Context context, int res)
    {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Check if already cached.
        if (mFronts.containsKey(res))
        {
            bitmap = mFronts.get(res).front;
        }
        else
        {
            try
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), res, options);
                bitmap = getRoundedCornerBitmap(bitmap, Color.argb(32, 0, 0, 0),
                                                mCornerRadius, 3, context);
                mFronts.put(res, new CardRef(bitmap));
            }
            catch(Throwable error)
            {
                Debugging.reportError(error);
            }
        }

        return bitmap;
    }
    
    /**
     * Retrieve an asset for the card back
     * @param context Android context
     * @param assetPath Folder of the assets
     * @return Bitmap of the picture
     */
    public Bitmap getBackImage(Context context, String assetPath)
    {
        try
        {
            // Built only while no back is cached. clearBackImage forces a rebuild with the current
            // preferences and radius.
            if (mBack == null)
            {
                // Get card back from preferences.
                Bitmap bitmap = null;
                int back = Preferences.getCardBack();
                // A user photo for the selected back type takes precedence over the bundled image.
                if (mPhotoCardBacks.containsKey(back))
                    bitmap = mPhotoCardBacks.get(back);
                
                // The photo is copied first because getRoundedCornerPhoto recycles its input. The
                // copy keeps the stored photo usable for later rebuilds.
                if (bitmap != null)
                {
                    // Copy the bitmap.
                    mBack = bitmap.copy(bitmap.getConfig(), true);
                    
                    // Create the image for the card back.
                    mBack = getRoundedCornerPhoto(mBack, Color.WHITE, mCornerRadius, 3, context);
                }
                else
                {
                    // Get resource ID and name of resource to transform.
                    int resId = Preferences.getCardBackResourceId();
                    // The asset shares the resource's entry name. For example, assetPath "backs/"
                    // and entry "card_back" give "backs/card_back.png", so assetPath needs its
                    // trailing separator.
                    String resName = context.getResources().getResourceEntryName(resId);
                    resName = assetPath + resName + ".png";

                    // Decode the asset and transform the bitmap to rounded corners.
                    InputStream stream = context.getAssets().open(resName);
                    // A stream decode with no options keeps the file's pixel size, with no density
                    // scaling.
                    mBack = BitmapFactory.decodeStream(stream, null, null);
                    stream.close();
                    // Card backs 2 and 3 get a colored heart drawn on top.
                    if (back == 2 || back == 3)
                    {
                        // Create an empty bitmap and canvas to draw the back.
                        Bitmap temp = Bitmap.createBitmap(mBack.getWidth(), mBack.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(temp);
                        // Both the back and the heart are stretched to this rect, so the heart
                        // image's own size does not matter.
                        Rect rect = new Rect(0, 0, mBack.getWidth(), mBack.getHeight());

                        // Draw card back.
                        canvas.drawBitmap(mBack, null, rect, null);

                        // Get color for heart.
                        int id = 0;
                        // Indices 0 to 5 select the six heart colors.
                        int color = Preferences.getCardBackColorIndex();
                        switch (color)
                        {
                            case 0:
                                id = R.drawable.heart_green;
                                break;
                            case 1:
                                id = R.drawable.heart_blue;
                                break;
                            case 2:
                                id = R.drawable.heart_purple;
                                break;
                            case 3:
                                id = R.drawable.heart_red;
                                break;
                            case 4:
                                id = R.drawable.heart_brown;
                                break;
                            case 5:
                                id = R.drawable.heart_charcoal;
                                break;
                            default:
                                break;
                        }

                        // Draw the heart.
                        bitmap = BitmapFactory.decodeResource(context.getResources(), id);
                        canvas.drawBitmap(bitmap, null, rect, null);

                        // Set output.
                        temp = getRoundedCornerBitmap(temp, Color.argb(32, 0, 0, 0),
                                                      mCornerRadius, 0, context);
                        // temp is null only when its input was null. Otherwise it replaces mBack,
                        // and margin 0 leaves this back without a border stroke.
                        if (temp != null)
                            mBack = temp;
                    }
                    else
                    {
                        // Normal transformation.
                        Bitmap temp = getRoundedCornerBitmap(mBack, Color.argb(32, 0, 0, 0),
                                                             mCornerRadius, 0, context);
                        // The old mBack has just been recycled by getRoundedCornerBitmap, so it
                        // has to be replaced by temp here.
                        if (temp != null)
                            mBack = temp;
                    }
                }
            }
        }
        catch(Throwable error)
        {
            // Any failure is reported, and whatever mBack holds at that point is returned,
            // possibly null.
            Debugging.reportError(error);
        }
        
        return mBack;
    }
    
    /**
     * Retrieve a resource for the card back
     * @param context Android context
     * @return Bitmap of the image
     */
    public Bitmap getBackImage(Context context)
    {
        try
        {
            if (mBack == null)
            {
                // Get card back from preferences.
                Bitmap bitmap = null;
                int back = Preferences.getCardBack();
                if (mPhotoCardBacks.containsKey(back))
                    bitmap = mPhotoCardBacks.get(back);
                
                // Same flow as the asset overload, but the photo border is 10 dp and bundled backs
                // come from resources with a 3 px border.
                if (bitmap != null)
                {
                    // Copy the bitmap.
                    mBack = bitmap.copy(bitmap.getConfig(), true);
                    
                    // Create the image for the card back.
                    mBack = getRoundedCornerPhoto(mBack, Color.WHITE, mCornerRadius, 10, context);
                }
                else
                {
                    // Decode the resource and transform the bitmap to rounded corners.
                    mBack = BitmapFactory.decodeResource(context.getResources(), Preferences.getCardBackResourceId());
                    // Card backs 2 and 3 get a colored heart drawn on top.
                    if (back == 2 || back == 3)
                    {
                        // Create an empty bitmap and canvas to draw the back.
                        Bitmap temp = Bitmap.createBitmap(mBack.getWidth(), mBack.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(temp);
                        Rect rect = new Rect(0, 0, mBack.getWidth(), mBack.getHeight());

                        // Draw card back.
                        canvas.drawBitmap(mBack, null, rect, null);

                        // Get color for heart.
                        int id = 0;
                        int color = Preferences.getCardBackColorIndex();
                        switch (color)
                        {
                            case 0:
                                id = R.drawable.heart_green;
                                break;
                            case 1:
                                id = R.drawable.heart_blue;
                                break;
                            case 2:
                                id = R.drawable.heart_purple;
                                break;
                            case 3:
                                id = R.drawable.heart_red;
                                break;
                            case 4:
                                id = R.drawable.heart_brown;
                                break;
                            case 5:
                                id = R.drawable.heart_charcoal;
                                break;
                            default:
                                break;
                        }

                        // Draw the heart.
                        bitmap = BitmapFactory.decodeResource(context.getResources(), id);
                        canvas.drawBitmap(bitmap, null, rect, null);

                        // Set output.
                        temp = getRoundedCornerBitmap(temp, Color.argb(32, 0, 0, 0),
                                                      mCornerRadius, 3, context);
                        if (temp != null)
                            mBack = temp;
                    }
                    else
                    {
                        // Normal transformation.
                        Bitmap temp = getRoundedCornerBitmap(mBack, Color.argb(32, 0, 0, 0),
                                                             mCornerRadius, 3, context);
                        if (temp != null)
                            mBack = temp;
                    }
                }
            }
        }
        catch(Throwable error)
        {
            Debugging.reportError(error);
        }
        
        return mBack;
    }
    
    /**
     * Clear the card back image cache
     */
    public void clearBackImage()
    {
        Debugging.d(TAG, "clearBackImage");
        // The radius is re-read so the rebuilt back uses the current preference. Cached fronts
        // keep the old radius until clearFrontImageCache.
        mCornerRadius = Preferences.getCardCornerRadius();
        mBack = null;
    }
    
    /**
     * Clear the front image cache
     */
    public void clearFrontImageCache()
    {
        Debugging.d(TAG, "clearFrontImageCache");
        mCornerRadius = Preferences.getCardCornerRadius();
        // Entries are dropped, not recycled, so bitmaps already handed out are left alone.
        mFronts.clear();
        mPlaceholder.clear();
    }
    
    /**
     * Create a rounded bitmap from a photo
     * @param bitmap Bitmap of the photo
     * @param color Color of the border
     * @param cornerRadiusDp Radius of the rounded corner in dp (0 = no rounded corner)
     * @param margin Width of the border in dp
     * @param context Android context
     * @return Bitmap of the image with rounded corners
     */
    private Bitmap getRoundedCornerPhoto(Bitmap bitmap, int color,
                                         int cornerRadiusDp, int margin, Context context)
    {
        // Create an empty bitmap and canvas to draw our stuff on.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Get the border width and the shadow line width.
        int borderWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                         margin, context.getResources().getDisplayMetrics());
        // Both widths are converted from dp and truncated. For example, at density 1.5 a 3 dp
        // border is 4.5 and becomes 4 px, and the 2 dp shadow becomes 3 px.
        int shadowWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                         2, context.getResources().getDisplayMetrics());

        // Calculate the absolute radius of the corners.
        int cornerRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                         cornerRadiusDp, context.getResources().getDisplayMetrics());
        
        // Define the paint object to draw.
        final Paint paint = new Paint();
        
        // Define the size and shape of the photo.
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        
        // Draw the background with rounded corner.
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // Clears to transparent so the pixels outside the rounded rect stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        // SRC_IN keeps the photo only where the white rounded rect was painted, which cuts off the
        // corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        
        // Draw the photo into the canvas.
        canvas.drawBitmap(bitmap, rect, rect, paint);        
        // The input is recycled here, so callers must pass a bitmap they no longer need, as
        // getBackImage does with its copy.
        bitmap.recycle();
        
        // Draw the outer and inner border around the card.
        paint.setColor(color);
        // The xfermode is still SRC_IN, so the strokes land only where the rounded shape already
        // has pixels. A stroke is centered on the rect's edge, so only about half its width falls
        // inside the bitmap.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        // A thin translucent line is drawn along the same edge, over the colored border.
        paint.setColor(Color.argb(32, 0, 0, 0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(shadowWidth);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        
        return output;
    }
    
    /**
     * Create the bitmap with rounded corner
     * @param bitmap Bitmap of the photo
     * @param color Color of the border
     * @param cornerRadiusPixels Radius of the rounded corner in pixels (0 = no rounded corner)
     * @param margin Width of the border in pixels (0 = no border)
     * @param context Android context
     * @return Bitmap of the image with rounded corners, or null if the input is null
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color,
                                          int cornerRadiusPixels, int margin, Context context)
    {
        // Null input is passed back as null so callers can keep their current bitmap.
        if (bitmap == null)
            return null;
        // Create an empty bitmap and canvas to draw our stuff on.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The radius of the corners is taken in pixels directly.
        int cornerRadius = cornerRadiusPixels;
        
        // Define the paint object to draw.
        final Paint paint = new Paint();
        
        // Define the size and shape of the photo.
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        
        // Draw the background with rounded corner.
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawARGB(0, 0, 0, 0);
        // With radius 0 this is a plain rectangle and the image keeps square corners.
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        
        // Draw the photo into the canvas.
        canvas.drawBitmap(bitmap, rect, rect, paint);        
        // The input is recycled, so callers must not use it after this call.
        bitmap.recycle();
        
        // Draw the outer border around the card.
        if (margin > 0) {
            // margin is the stroke width in pixels, with no dp conversion, and 0 skips the border.
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(margin);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        }
        
        return output;
    }
}
