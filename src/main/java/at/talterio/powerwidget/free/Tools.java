/*
 * Builds what a home-screen widget needs: broadcast PendingIntents for its buttons, indicator and
 * background bitmaps tinted with per-widget colors read from the default shared preferences, a
 * status notification that opens PurchaseActivity, and a char-wise XOR transform. Tinted
 * indicators are cached in two static maps keyed "resource:widgetId", so repeat calls reuse and
 * repaint the same Bitmap objects, while backgrounds are decoded fresh on each call. Color
 * preference keys carry the widget id as a suffix, and the bare key is read when the id is
 * AppWidgetManager.INVALID_APPWIDGET_ID.
 */
package at.talterio.powerwidget.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class Tools 
{
    /**
     * Used as a multiplier by the tint filter: a white pixel (255,255,255) becomes (0,150,0), and
     * a pure red pixel becomes black because its red channel is multiplied by 0.
     */
    public static final int DEFAULT_IND_COLOR = Color.rgb(0,150,0);
    /**
     * Full white leaves background pixels unchanged under the multiply filter, since every channel
     * is scaled by 255/255.
     */
    public static final int DEFAULT_BACKGROUND_COLOR = Color.rgb(255,255,255);
    
    /**
     * builds the broadcast intent for a widget button; the empty button gets an empty intent
     */
    static PendingIntent getLaunchPendingIntent(Context context, 
                                                int appWidgetId, 
                                                int buttonId,
                                                Class<?> clazz) 
    {
        PendingIntent broadcastPendingIntent;
        Intent launchIntent = new Intent();
        
        // The empty button gets a bare intent with no target class, so tapping it delivers nothing
        // to the widget receiver.
        if(buttonId == SettingsAppWidgetProvider.BUTTON_EMPTY)
        {
            // Request code 0 with flags 0 means an existing equal PendingIntent is returned as it
            // is rather than replaced.
            broadcastPendingIntent = PendingIntent.getBroadcast(context, 0, launchIntent, 0);
        }
        else
        {
            launchIntent.setClass(context, clazz);
            launchIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            // The data URI makes each button's intent distinct under Intent.filterEquals, so
            // buttons that share request code 0 still get separate PendingIntents; button 3 yields
            // "custom:3".
            launchIntent.setData(Uri.parse("custom:" + buttonId));
            broadcastPendingIntent = PendingIntent.getBroadcast(context, 0 , launchIntent, 0);
        }
        return broadcastPendingIntent;
    }
    
    /**
     * Both caches are keyed by resource id and widget id and live for the process, so each widget
     * keeps one bitmap per indicator resource.
     */
    public static HashMap<String, Bitmap> coloredIndicatorMap = new HashMap<String, Bitmap>();
    public static HashMap<String, Bitmap> indicatorMap = new HashMap<String, Bitmap>();
    
    /**
     * colors the indicator with the color selected for the widget
     * 
     * @return the colored bitmap
     */
    static Bitmap getColoredIndicator(Context context, int ind, int appWidgetId)
    {
        // Both maps share this key, so the same resource used by widgets 5 and 7 is held twice,
        // once under "<ind>:5" and once under "<ind>:7".
        String key = ind + ":" + appWidgetId;
        Bitmap indicator = indicatorMap.get(key);
        if(indicator == null)
        {
            indicator = BitmapFactory.decodeResource(context.getResources(), ind);
            indicatorMap.put(key, indicator);
        }
        Bitmap coloredIndicator = coloredIndicatorMap.get(key);
        if(coloredIndicator == null)
        {
            // Created once per key with the source's size and config, then reused, so a caller
            // still holding an earlier return sees it repainted by the next call for the same key.
            coloredIndicator = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), indicator.getConfig());
            coloredIndicatorMap.put(key, coloredIndicator);
        }
        Canvas canvas = new Canvas(coloredIndicator);
        Paint paint = new Paint();
        
        int indColor;
        
        // Widget 12 reads "ind_color12"; an invalid id falls back to the shared "ind_color" key,
        // and a missing entry gives DEFAULT_IND_COLOR.
        if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            indColor = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("ind_color"+appWidgetId, Tools.DEFAULT_IND_COLOR);
        }
        else
        {
            indColor = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("ind_color", Tools.DEFAULT_IND_COLOR);
        }
        
        // Multiply-only filter: each RGB channel is scaled by the matching channel of indColor
        // divided by 255, with nothing added, and alpha is kept, so transparent areas stay
        // transparent.
        paint.setColorFilter(new LightingColorFilter(indColor, 0));
        // The earlier drawing is cleared first, so transparent pixels don't keep the previous color.
        coloredIndicator.eraseColor(Color.TRANSPARENT);
        canvas.drawBitmap(indicator, 0, 0, paint);
        
        return coloredIndicator;
    }
    
    /**
     * Calculates the selected background color
     * 
     * @return the colored bitmap
     */
    static Bitmap getColoredBackground(Context context, int background, int appWidgetId)
    {
        Bitmap backgrnd = BitmapFactory.decodeResource(context.getResources(), background);
       
        // A fresh mutable bitmap is made on every call; nothing is cached here, unlike
        // getColoredIndicator.
        Bitmap coloredBackground = Bitmap.createBitmap(backgrnd.getWidth(), backgrnd.getHeight(), backgrnd.getConfig());
        Canvas canvas = new Canvas(coloredBackground);
        Paint paint = new Paint();
        
        int bkgColor;
        
        // Same key rule as the indicator: "background_color" plus the widget id, or the bare key
        // for an invalid id, defaulting to white.
        if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            bkgColor = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("background_color"+appWidgetId, Tools.DEFAULT_BACKGROUND_COLOR);
        }
        else
        {
            bkgColor = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("background_color", Tools.DEFAULT_BACKGROUND_COLOR);
        }
        
        paint.setColorFilter(new LightingColorFilter(bkgColor, 0));
        canvas.drawBitmap(backgrnd, 0, 0, paint);
        
        return coloredBackground;
    }
    
    /**
     * Replaces this app's notifications with one that shows R.string.notify and opens
     * PurchaseActivity when tapped.
     */
    static void update(Context context)
    {
        NotificationManager nM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the one with the id
        // used below.
        nM.cancelAll();
        
        CharSequence text = context.getString(R.string.notify);
        Notification notification = new Notification(R.drawable.icon_small, text, System.currentTimeMillis());
        
        // SINGLE_TOP reuses a PurchaseActivity already at the top of its task instead of stacking
        // another one.
        Intent notificationIntent = new Intent(context, PurchaseActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        notification.setLatestEventInfo(context, context.getString(R.string.app_name), text, contentIntent);
        
        // A fixed id, so a later call with the same id overwrites this notification in place.
        nM.notify(1654811, notification);
    }
    
    // XORs each char with a key derived from a generated sequence and Consts.c
    static String de(String s)
    {
        char[] erg = new char[s.length()];
        char[] dec = s.toCharArray();
        char[] num = new char[30];
        
        int i;
        // Thirty generated chars, each ((i+1)*7)%24+66: i=0 gives 7+66 = 73 and i=3 gives 28%24+66
        // = 70, so all values lie in 66..89.
        for(i=0; i < 30; i++)
            num[i] = (char)(((i+1)*7)%24+66);
        
        // The key is those 30 chars followed by Consts.c; through i%pas.length it repeats when s
        // is longer than the key.
        char[] pas = new String(num).concat(new String(Consts.c)).toCharArray();
        
        // Each key char is reduced mod 20, so only values 0..19 are XORed in; because XOR undoes
        // itself, passing a result of de back into de returns the original, and an empty s gives
        // an empty string.
        for(i=0; i < s.length(); i++)
            erg[i] = (char) (dec[i] ^ ((char)(pas[i%pas.length]%20)));
        
        return new String(erg); 
    }
}
