/*
 * Home-screen widget provider that draws its instances through
 * SettingsAppWidgetProvider.buildUpdate with a fixed seven-slot button array and turns button taps
 * into device-setting changes through StateChanger. A tap arrives in onReceive as a broadcast with
 * CATEGORY_ALTERNATIVE and a numeric URI. Before the action runs, a static click counter shared
 * with the base provider decides whether to consult a stored flag and call Tools.update. Media
 * broadcasts update StateChecker.mountIntermediate. Every non-null broadcast ends by rebuilding
 * the widgets of this provider and of SettingsAppWidgetProvider, _1, _3 and _5. onDeleted clears
 * per-widget preferences, and onDisabled resets the component and stops BatteryService.
 */
package at.talterio.powerwidget.free;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;

public class SettingsAppWidgetProvider_2 extends AppWidgetProvider {
    static final String TAG = "PowerWidget";
    /**
     * Lets getAppWidgetIds in updateWidget return only the instances placed from this provider.
     */
    static final ComponentName THIS_APPWIDGET = new ComponentName("at.talterio.powerwidget.free",
            "at.talterio.powerwidget.free.SettingsAppWidgetProvider_2");
    
    /**
     * Seven slots: five buttons then two empty ones. The array is handed to buildUpdate for every
     * instance of this provider.
     */
    static int[] buttons = {SettingsAppWidgetProvider.BUTTON_WIFI, SettingsAppWidgetProvider.BUTTON_BLUETOOTH,
            SettingsAppWidgetProvider.BUTTON_BATTERY, SettingsAppWidgetProvider.BUTTON_SILENT,
            SettingsAppWidgetProvider.BUTTON_BRIGHTNESS, SettingsAppWidgetProvider.BUTTON_EMPTY,
            SettingsAppWidgetProvider.BUTTON_EMPTY};
    
    /**
     * Static so that other providers can refresh these widgets without an id list. The ids come
     * from AppWidgetManager; an empty result pushes nothing.
     */
    public static void updateWidget(Context context)
    {
    	// Get all ids
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(THIS_APPWIDGET);
        
        // Build the widget update
        for (int j = 0; j < appWidgetIds.length; j++) {
        	// Building with this class and this provider's button array yields the views for this
        	// provider's instances.
        	RemoteViews updateViews = SettingsAppWidgetProvider.buildUpdate(context, appWidgetIds[j], SettingsAppWidgetProvider_2.class, buttons);
	        // Push update for this widget to the home screen
	        appWidgetManager.updateAppWidget(appWidgetIds[j], updateViews);
        }
    }

    /**
     * The host supplies the ids here. Views are built the same way as in updateWidget, so both
     * refresh paths agree.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Update each of the widgets with the remote adapter
        for (int i = 0; i < appWidgetIds.length; ++i) {
        	RemoteViews updateViews = SettingsAppWidgetProvider.buildUpdate(context, appWidgetIds[i], SettingsAppWidgetProvider_2.class, buttons);
	        // Push update for this widget to the home screen
	        appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);
        }

    }

    @Override
    public void onEnabled(Context context) {
        // Enable this widget's receiver component
    	PackageManager pm = context.getPackageManager();
        // Runs when the first instance is placed. DONT_KILL_APP keeps the process running through
        // the state change.
        pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(),
        		context.getPackageName() + ".SettingsAppWidgetProvider_2"), 
        		PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }


    @Override
    public void onDisabled(Context context) {
        // Return this widget's receiver component to its manifest state, so it stays in the picker
    	PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(),
        		context.getPackageName() + ".SettingsAppWidgetProvider_2"), 
        		PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        
        // SDK is the API level as a string, so it is parsed before comparing. Only below level 8
        // is the lock-pattern setting cleared to 0.
        if (Integer.parseInt(Build.VERSION.SDK) < 8)
        {
        	Settings.System.putInt(context.getContentResolver(), Settings.System.LOCK_PATTERN_ENABLED, 0);
        }
        
        // When the last instance goes, BatteryService is stopped. stopService on a service that is
        // not running does nothing.
        Intent serviceIntent = new Intent(context, BatteryService.class);
		context.stopService(serviceIntent);
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	// Each key is a prefix plus the widget id. For example, widget 7 loses btn17 through
    	// btn77, ind_color7 and background7. Removals for every id are queued on one editor.
    	final SharedPreferences prefs
                = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor ed = prefs.edit();
        // For each widget that is being deleted
        for (int appWidgetId : appWidgetIds) {
            // Remove the preference entries for that widget
            ed.remove("btn1"+appWidgetId);
            ed.remove("btn2"+appWidgetId);
            ed.remove("btn3"+appWidgetId);
            ed.remove("btn4"+appWidgetId);
            ed.remove("btn5"+appWidgetId);
            ed.remove("btn6"+appWidgetId);
            ed.remove("btn7"+appWidgetId);
            
            ed.remove("ind_color"+appWidgetId);
            ed.remove("background"+appWidgetId);
        }
        // commit saves all queued removals synchronously. If it were skipped, the entries would
        // remain.
        ed.commit();

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Takes the URI's scheme-specific part as the button number, so a part of "12" gives 12. A
     * null URI or non-numeric text yields -1 instead of throwing.
     */
    private static int parseButtonId(Uri data) {
        if (data == null) {
            return -1;
        }
        try {
            return Integer.parseInt(data.getSchemeSpecificPart());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Handles button clicks and media state broadcasts, then refreshes all widgets.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to the callbacks above before tap
        // handling.
        super.onReceive(context, intent);

        if (intent != null)
        {
	        // Broadcasts without this category skip tap handling but still reach the media check
	        // and refresh.
	        if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE))
	        {
	        	Uri data = intent.getData(); // carries the clicked button id
	        	
	        	// SettingsAppWidgetProvider.count is static and shared between providers. It is
	        	// tested before it increments, so the check passes at counts 10, 46, 82 and so on.
	        	// It counts every broadcast with this category, even those whose id fails to
	        	// parse.
	        	if (SettingsAppWidgetProvider.count++%36 == 10) // only on every 36th click
	        	{
	        		final SharedPreferences prefs
	                	= PreferenceManager.getDefaultSharedPreferences(context);
		        	// The key is a String built from the characters in Consts.c. When that flag is
		        	// absent or false, Tools.update runs. Either way, the tap is handled normally
		        	// afterwards.
		        	boolean checked = prefs.getBoolean(new String(Consts.c), false);
	        		
	        		if (!checked)
	        		{
	        			Tools.update(context);
	        		}
	        	}
	        	
	            int button_id = parseButtonId(data);
	            
	            // Ids outside 0 to 18, including the -1 from a bad URI, are not vibrated for.
	            if (button_id >= 0 && button_id <= 18) //valid button id
	            {
	        		SharedPreferences pref 
	        			= PreferenceManager.getDefaultSharedPreferences(context);
	        		// Defaults to true, so vibration is on until the preference is stored as
	        		// false.
	        		boolean vibrateEnable = pref.getBoolean("vibration", true);
	        		
	        		if (vibrateEnable)
	        		{
	        			Vibrator vib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	        			vib.vibrate(SettingsAppWidgetProvider.VIB_LENGTH);
	        		}
	            }
	            
	            // Handle click
	        	if (button_id == SettingsAppWidgetProvider.BUTTON_WIFI)
	        	{
	            	// Exactly one StateChanger action runs per matching id. An unmatched id does
	            	// nothing here, but the refresh below still runs.
	            	StateChanger.toggleWifi(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_LOCK){ 
	            	StateChanger.toggleLock(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_USB){
	            	StateChanger.toggleUsb(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_SILENT){
	            	StateChanger.toggleSilent(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_BLUETOOTH){
	            	StateChanger.toggleBluetooth(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_AIRPLANE){
	            	StateChanger.toggleAirplane(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_BRIGHTNESS){
	            	StateChanger.showBrightnessDialog(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_BRIGHTNESS_TOGGLE){
	            	StateChanger.toggleBrightness(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_ORIENTATION){
	            	StateChanger.toggleOrientation(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_AUTO_SYNC){
	            	StateChanger.toggleAutoSync(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_3G){
	            	StateChanger.toggle3G(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_GPS){
	            	// Chosen from the running API level at tap time: below 9 the insecure GPS
	            	// toggle is used.
	            	if (Build.VERSION.SDK_INT < 9) 
	        		{
	            		StateChanger.toggleGpsInsecure(context);
	        		} else {
	        			StateChanger.toggleGps(context);
	        		}
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_BATTERY){
	            	StateChanger.showPowerUsage(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_TIMEOUT){
	            	StateChanger.setTimeOut(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_STAY_AWAKE){
	            	StateChanger.toggleStayAwake(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_ALWAYS_ON){
	            	StateChanger.toggleAlwaysOn(context);
	            } else if (button_id == SettingsAppWidgetProvider.BUTTON_WIFI_POLICY){
	            	StateChanger.toggleWifiPolicy(context);
	            }
	        }
        
	        String action = intent.getAction();
	        if (action != null)
	        {            
	        	// mountIntermediate is a static StateChecker flag shared with the other providers.
	        	// Eject or checking sets it, mounted or unmounted clears it, and other actions
	        	// leave it as it was.
	        	if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_CHECKING))
	            {
	            	StateChecker.mountIntermediate = true;
	            }

	            if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
	            {
	            	StateChecker.mountIntermediate = false;
	            }
            
	        }
        
	        // Runs after any state change above so that every listed provider's widgets show the
	        // new state. This happens for each non-null broadcast, tap or not.
	        updateWidget(context);
	        SettingsAppWidgetProvider.updateWidget(context);
	        SettingsAppWidgetProvider_1.updateWidget(context);
	        SettingsAppWidgetProvider_3.updateWidget(context);
	        SettingsAppWidgetProvider_5.updateWidget(context);
        } //intent is not null
    }
}
