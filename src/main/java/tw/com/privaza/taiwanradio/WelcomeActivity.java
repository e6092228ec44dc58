/*
 * Launch screen: it applies the day or night theme, seeds the countryCode preference, and sends a
 * fresh install to ChoiceThemeActivity. Otherwise it shows the version, fills the static AppConfig
 * fields, asks for storage permission if needed, and starts a channel sync thread. Sync threads
 * report back through WelcomeHandler messages on the main looper: 301 sets progress, 201 and 202
 * show and hide the dialog, and 302 or 400 open MainActivity. The handler is created in onCreate's
 * finally block, before startChannelUpdate passes it to a thread. On each resume, the code finds
 * the earliest enabled alarm and checks that its PendingIntent still exists; if not, it broadcasts
 * a reset.
 */
package tw.com.privaza.taiwanradio;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import util.ThemeHelper;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import app.sync.ChannelSyncThread;
import app.data.ChannelRepository;
import app.db.HostResolver;
import app.db.AppConfig;
import app.db.AlarmItem;
import app.db.CalendarAlarm;

import app.settings.AppSettings;
import net.grandcentrix.tray.AppPreferences;

import tw.com.privaza.taiwanradio.controller.TimerBroadcastReceiver;

@SuppressWarnings("deprecation")
public class WelcomeActivity extends AppCompatActivity {
	
	/**
	 * Assigned in onCreate's finally block, so it exists even when setup throws. The sync threads
	 * post their 301 and 302 messages to it.
	 */
	public Handler handler = null;
    /**
     * Stays null if onCreate throws before creating it, so every use checks for null. It is built
     * in onCreate but only shown when message 201 arrives.
     */
    public ProgressDialog progressDialog = null;
	public ProgressBar progressBar = null;
	
	/**
	 * Collects the language, country, stored device ID, SDK level, version name and time zone,
	 * then copies them into AppConfig's static fields. If the outer try fails, the AppConfig
	 * assignments that had not run yet are skipped and only a message is printed.
	 */
	public static void updateUserData(Context context) {
		String language, country,  deviceId, appVersion, timezoneText;
    	TimeZone timezone;
    	int apiLevel;
        try {			
			language = Locale.getDefault().getLanguage();
			country = Locale.getDefault().getCountry();
    		AppPreferences ps = AppSettings.getPreferences(context);
    		// A UUID is generated only when none is stored. If the put fails, this run still uses
    		// the new ID, but the next run generates a different one.
    		if((deviceId = ps.getString("deviceUniqueID",null))==null)
    		try{
    			deviceId = UUID.randomUUID().toString();
    			ps.put("deviceUniqueID", deviceId);
        	}
        	catch(Exception e){e.printStackTrace();}
    		apiLevel = android.os.Build.VERSION.SDK_INT;
   			try {
   			    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
   			    appVersion = packageInfo.versionName;
   			} catch (PackageManager.NameNotFoundException e) {
   			    e.printStackTrace();
   			    appVersion = "0.0";
   			}
   			timezone = Calendar.getInstance().getTimeZone();
			
    	        AppConfig.language = language;
    	        AppConfig.country = country;
    	        AppConfig.deviceId = deviceId;
    	        AppConfig.apiLevel = apiLevel;
    	        AppConfig.appVersion = appVersion;
        	    // Gives "ID@display name". For example, zone ID "Asia/Taipei" becomes
        	    // "Asia/Taipei@" followed by that zone's long name in the default locale.
        	    timezoneText = String.format("%s@%s" , timezone.getID() , timezone.getDisplayName());	
    	        AppConfig.timezone = timezoneText;		
		}
		catch(Exception e){System.out.println("update user data fail");}
	}
	
	/**
	 * Bound to the activity's main looper, so messages sent from worker threads are handled on the
	 * UI thread. The weak reference means that once the activity has been collected, messages are
	 * simply ignored.
	 */
	public static class WelcomeHandler extends Handler{
		public WeakReference<WelcomeActivity> activityRef;
    	public WelcomeHandler(WelcomeActivity activity){
    		super(activity.getMainLooper());
    		activityRef = new WeakReference<WelcomeActivity>(activity);	
    	}
    	@Override
		public void handleMessage(Message msg){

    		WelcomeActivity activity = activityRef.get();
    		if(activity == null){
    		        return;
    		    }
    		try{
    			switch(msg.what){
    				// Sets the progress bar to arg1: 1 to 14 from the offline path, or 7 when the
    				// host resolves.
    				case 301:activity.progressBar.setProgress(msg.arg1);break;
    				// Case 302 has no statements and falls through into 400, so both codes start
    				// MainActivity and finish this screen.
    				case 302:
    				
    				case 400:activity.startActivity(new Intent(activity,MainActivity.class));
    						activity.finish();break;
    				case 201:
    					// Shows the dialog only while the activity is not finishing and the dialog
    					// is not already visible; showing a dialog for a finishing activity can
    					// throw.
    					if(!activity.isFinishing())
    						if(activity.progressDialog != null && !activity.progressDialog.isShowing())
    							activity.progressDialog.show();
    					break;
    				case 202:if(activity.progressDialog != null && activity.progressDialog.isShowing())
    					activity.progressDialog.dismiss();break;
    			}			
    	}
    	catch(Exception e){e.printStackTrace();}
    }
   }
	
	@Override
	public AssetManager getAssets(){
		return getResources().getAssets();
	} 
	
	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration) { 
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
	        android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 ) {
	        overrideConfiguration.uiMode = overrideConfiguration.uiMode & 
	            ~Configuration.UI_MODE_NIGHT_MASK;
	    }
	    super.applyOverrideConfiguration(overrideConfiguration);
	} 
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The theme must be set before super.onCreate and setContentView. A theme mode of 1 picks
		// the night style, and any other value picks the day style.
		if(AppSettings.getThemeMode(this) != 1)setTheme(R.style.AppThemeNoActionBarFullScreen);
		else setTheme(R.style.AppThemeNoActionBarFullScreenNight);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_welcome);	
		// Only the following put is governed by this if; the try block below runs in every case.
		if(AppSettings.getCountryCode(getApplicationContext()) == "")
			AppSettings.getPreferences(getApplicationContext()).put("countryCode", getResources().getString(R.string.sharedPreferenceCountryCode));				
			try{		
					// firstChannelUpdate defaults to true, so a fresh install goes to
					// ChoiceThemeActivity. The return skips the permission check and sync below,
					// but the finally still creates the handler.
					if(AppSettings.getPreferences(getApplicationContext()).getBoolean("firstChannelUpdate", true)){
						startActivity(new Intent(this,ChoiceThemeActivity.class));
						finish();
						return;
					}
				    TextView statusText = (TextView) findViewById(R.id.textviewVersion);
				    String version = null;
					try {
						version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						version = "";
					}
				    statusText.setText(version);
					
					updateUserData(this);
					
					// Prepared here and left hidden; message 201 shows it and 202 dismisses it.
					progressDialog = new ProgressDialog(this,ThemeHelper.getDialogTheme(this));
					progressDialog.setTitle(R.string.app_name);
					progressDialog.setIcon(R.mipmap.ic_launcher);
					progressDialog.setMessage(getResources().getString(R.string.first_time_running));
	    	}catch(Exception e){e.printStackTrace();}	finally{handler = new WelcomeHandler(this);}
			
			try{
					// Assigned before startChannelUpdate so that 301 messages find it. When
					// permission has to be asked for, the update starts later from
					// onRequestPermissionsResult.
					this.progressBar = (ProgressBar) findViewById(R.id.progressBar2);												
											if(checkStoragePermission())
												startChannelUpdate();
			}
			catch(Exception e){e.printStackTrace();}
			
	}
	
	@Override
    public void onDestroy() {
 
        // Dismiss the progress dialog when the activity is destroyed
		super.onDestroy();
		try{
	        if (progressDialog != null && progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
		}
		catch(Exception e){e.printStackTrace();}
    }
	
	 @Override
		public void onRequestPermissionsResult(int requestCode,
				String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);			
			// Only logs when request 3 returned at least two results and both were granted. On
			// Android R and later a single permission is requested, so nothing is logged there.
			if(requestCode == 3 && grantResults.length >= 2){
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					for(int i=0;i<permissions.length;i++)
				        System.out.println("Permission: "+permissions[i]+ "was "+grantResults[i]);
				}
			}
			// Runs whatever the outcome or request code, so a denied permission still lets the
			// launch continue to the sync.
			startChannelUpdate();
		}
  
    /**
     * Returns true when no request is needed: below API 23, when the recorder path state is 2, or
     * when the needed permissions are already held. From API 30 only READ_EXTERNAL_STORAGE is
     * checked; below that, READ and WRITE are both checked. Otherwise it shows an explanation
     * dialog and returns false.
     */
    public boolean checkStoragePermission(){
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	
        	if(AppSettings.getRecorderPathState(getApplicationContext()) == 2)return true;
        	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
        	{
        		
        		if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
	        		AlertDialog.Builder dialog = new AlertDialog.Builder(WelcomeActivity.this, ThemeHelper.getDialogTheme(this));
		       	    dialog.setTitle(R.string.app_name);
		       	    dialog.setMessage(R.string.storagePermission_hit);
		       	    dialog.setIcon(R.mipmap.ic_launcher);
		       	    // Not cancelable, so the only way out is OK. OK requests the permission with
		       	    // code 3, and the result callback starts the channel update.
		       	    dialog.setCancelable(false);
		       	    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        			        			     
		        			    	public void onClick(DialogInterface dialog,	int which) {
		        			    		
		        			            ActivityCompat.requestPermissions(WelcomeActivity.this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 3);
		      			    		
		        			    	  }
		        			   });
		        		dialog.show();	
		                return false;                
	        		
	        	}
				else return true;
        	}
        	else if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        			|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
        		
        		AlertDialog.Builder dialog = new AlertDialog.Builder(WelcomeActivity.this, ThemeHelper.getDialogTheme(this));
	       	    dialog.setTitle(R.string.app_name);
	       	    dialog.setMessage(R.string.storagePermission_hit);
	       	    dialog.setIcon(R.mipmap.ic_launcher);
	       	    dialog.setCancelable(false);
	       	    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        			        			     
	        			    	public void onClick(DialogInterface dialog,	int which) {
	        			    		
	        			            ActivityCompat.requestPermissions(WelcomeActivity.this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
	      			    		
	        			    	  }
	        			   });
	        		dialog.show();	
	                return false;                
        		
        	}
        	else return true;
        }
		
		else return true;			  
    
    }
           
	/**
	 * Builds one CalendarAlarm for each day each enabled item would fire next, then checks only
	 * the earliest one in the set's order. It returns false for a null or empty list, and also
	 * when any step throws, such as a non-numeric hour or minute.
	 */
	public boolean setNextAlarm(ArrayList<AlarmItem> items, String[] weekTags){
	    TreeSet<CalendarAlarm> alarms = new TreeSet<>();
	    if(items == null || items.size() == 0) return false;			
	    try{
	    	for(AlarmItem item : items){
	    		
		    	int hour = Integer.parseInt(item.hour);
		    	int minute = Integer.parseInt(item.minute);
		    	
		    	// Only the hour and minute are replaced, so the seconds and milliseconds stay
		    	// those of the current moment. Because now is read after this, an alarm set for
		    	// the current minute counts as already past.
		    	Calendar alarmToday = Calendar.getInstance();
		    	alarmToday.setTimeInMillis(System.currentTimeMillis());
		    	alarmToday.set(Calendar.HOUR_OF_DAY, hour);
		    	alarmToday.set(Calendar.MINUTE, minute);
		
		    	
		    	Calendar now = Calendar.getInstance();
		    	// Maps Calendar's Sunday=1 to Saturday=7 onto Monday=1 to Sunday=7. Wednesday
		    	// gives 4-1=3, and Sunday gives 0, which is then changed to 7.
		    	int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 1; 								    	
				if(dayOfWeek == 0)dayOfWeek = 7;
				
				// A non-empty week string marks a repeating alarm, written as comma-separated day
				// names; an empty or null one marks a one-time alarm.
				if(item.week != null && item.week.trim().length() != 0){ 
					String[] days = item.week.split(",");
					boolean monday = false, tuesday = false, wednesday = false, thursday = false, friday = false, saturday = false, sunday = false;
					// Tokens are compared exactly against weekTags, so surrounding spaces or
					// unknown names make a token count for no day. weekTags must hold at least
					// 7 entries in Monday-to-Sunday order.
					for(String s : days)
					{
						if(s.equals(weekTags[0])){ monday = true;continue;}
						if(s.equals(weekTags[1])){ tuesday = true;continue;}
						if(s.equals(weekTags[2])){ wednesday = true;continue;}
						if(s.equals(weekTags[3])){ thursday = true;continue;}
						if(s.equals(weekTags[4])){ friday = true;continue;}						
						if(s.equals(weekTags[5])){ saturday = true;continue;}
						if(s.equals(weekTags[6])){ sunday = true;continue;}												
					}
					    // This branch runs when the alarm time is still ahead today. It uses >=,
					    // so a selected weekday equal to today gets offset 0 and fires today. The
					    // else branch uses >, so the same weekday gets offset 7. For example, with
					    // dayOfWeek 3 and target 3, this branch gives 0 and the else branch
					    // gives |3-7|+3 = 7.
					    if(alarmToday.getTimeInMillis() > now.getTimeInMillis())
					    {
							// The offset is target minus today when the target is not earlier in
							// the week, and otherwise 7 minus today plus the target. For example,
							// on Friday (5) a Monday target gives |5-7|+1 = 3. In this branch the
							// value stays between 0 and 6.
							if(monday)
					    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,1 >= dayOfWeek ? 1 - dayOfWeek : Math.abs(dayOfWeek - 7) + 1), weekTags[0], false, item));
							
							if(tuesday)
					    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,2 >= dayOfWeek ? 2 - dayOfWeek : Math.abs(dayOfWeek - 7) + 2), weekTags[1], false, item)); 
						
							if(wednesday)
					    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,3 >= dayOfWeek ? 3 - dayOfWeek : Math.abs(dayOfWeek - 7) + 3), weekTags[2], false, item));
					
							if(thursday)
					    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,4 >= dayOfWeek ? 4 - dayOfWeek : Math.abs(dayOfWeek - 7) + 4), weekTags[3], false, item));																				
					
							if(friday)
					    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,5 >= dayOfWeek ? 5 - dayOfWeek : Math.abs(dayOfWeek - 7) + 5), weekTags[4], false, item));
					
							if(saturday)
					    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,6 >= dayOfWeek ? 6 - dayOfWeek : Math.abs(dayOfWeek - 7) + 6), weekTags[5], false, item));
					    	
							if(sunday)
					    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,7 >= dayOfWeek ? 7 - dayOfWeek : Math.abs(dayOfWeek - 7) + 7), weekTags[6], false, item));
					    	
					    }
					    else
					    {
					    	    // The alarm time has passed today. Values here run from 1 to 7, so
					    	    // no day gets 0.
					    	    if(monday)
						    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,1 > dayOfWeek ? 1 - dayOfWeek : Math.abs(dayOfWeek - 7) + 1), weekTags[0], false, item));
					    	    
								if(tuesday)
						    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,2 > dayOfWeek ? 2 - dayOfWeek : Math.abs(dayOfWeek - 7) + 2), weekTags[1], false, item)); 
							
								if(wednesday)
						    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,3 > dayOfWeek ? 3 - dayOfWeek : Math.abs(dayOfWeek - 7) + 3), weekTags[2], false, item));
						
								if(thursday)
						    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,4 > dayOfWeek ? 4 - dayOfWeek : Math.abs(dayOfWeek - 7) + 4), weekTags[3], false, item));																				
						
								if(friday)
						    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,5 > dayOfWeek ? 5 - dayOfWeek : Math.abs(dayOfWeek - 7) + 5), weekTags[4], false, item));
						
								if(saturday)
						    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,6 > dayOfWeek ? 6 - dayOfWeek : Math.abs(dayOfWeek - 7) + 6), weekTags[5], false, item));
						    	
								if(sunday)
						    	alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,7 > dayOfWeek ? 7 - dayOfWeek : Math.abs(dayOfWeek - 7) + 7), weekTags[6], false, item));
					    }
				}
				else{
					if(alarmToday.getTimeInMillis() > now.getTimeInMillis())
					{						
						// A one-time alarm still ahead today gets offset 0 and the tag "once". The
						// continue skips the tomorrow case below.
						alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,0),"once",true,item));
						continue;
					}
					
					// nextDay is always dayOfWeek + 1, so the offset passed is always 1. A one-time
					// alarm whose time has passed today is placed tomorrow.
					int nextDay = dayOfWeek + 1;
					alarms.add(AlarmSettingActivity.createAlarm(AlarmSettingActivity.computeAlarmTime(hour,minute,nextDay > dayOfWeek ? nextDay - dayOfWeek : Math.abs(dayOfWeek - 7) + nextDay),"once",true,item));
				}
					    		
		    	}
		    	
		    	    // first() follows CalendarAlarm's ordering. If the week tokens matched no
		    	    // entry of weekTags, the set is empty and first() throws. The catch then
		    	    // makes the whole call return false.
		    	    CalendarAlarm calendarAlarm = alarms.first();  
		    		// Only this earliest item is checked; later items are not checked here. The
		    		// empty-week test matches the category scheme used when each intent was built.
		    		AlarmItem item = calendarAlarm.alarmItem;
		    		if(item.week == null || item.week.trim().length() == 0)
		  	    		return isOnceAlarmSet(item);
		  	    	else return isRepeatAlarmSet(weekTags,item);
		}
		catch(Exception e){e.printStackTrace();return false;}    	
	}
	
	/**
	 * Rebuilds the intent that a one-time alarm would use: request code 499 and category "once"
	 * plus createDate. With FLAG_NO_CREATE, getBroadcast returns null when no matching
	 * PendingIntent exists, so this checks without registering anything. Intent matching ignores
	 * extras, so the category carries the identity.
	 */
	public boolean isOnceAlarmSet(AlarmItem item){
		Intent intent = new Intent(this, TimerBroadcastReceiver.class);
        intent.putExtra("AlarmFlag", true);
        intent.putExtra("AlarmOnce", true);
        intent.putExtra("_id", item.id);
		intent.addCategory("once"+item.createDate);
		int requestCode = 499;
		PendingIntent pendingIntent =  PendingIntent.getBroadcast(this,  requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE); //關鍵是這裡
		boolean alarmUp = pendingIntent != null; 
		System.out.println("check alarm>>once  , "+item+" , "+alarmUp); 
		return alarmUp;
	}
	
	/**
	 * Tries each week tag as a category prefix with request code 399 and stops at the first
	 * PendingIntent that exists. It returns true if any day of the item is still registered.
	 */
	public boolean isRepeatAlarmSet(String[] weekTags, AlarmItem item){
		boolean alarmUp = false;		
		for(String s : weekTags)
		{
				Intent intent = new Intent(this, TimerBroadcastReceiver.class);
				intent.putExtra("AlarmFlag", true);
		        intent.putExtra("AlarmOnce", false);
		        intent.putExtra("_id",item.id);
				intent.addCategory(s+item.createDate);
				int requestCode = 399;
				PendingIntent pendingIntent =  PendingIntent.getBroadcast(this,  requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE); //關鍵是這裡
				alarmUp = pendingIntent != null;
				if(alarmUp) break;
		} 
		System.out.println("check alarm>>"+item+" , "+alarmUp);
		return alarmUp;
	}
	
	public final void resetAlarm(){
		
    	// setPackage limits the broadcast to receivers in this app, and the action comes from the
    	// custom_boot_receiver_action string.
    	Intent intent = new Intent();
    	intent.setPackage(getApplicationContext().getPackageName());
    	intent.setAction(getString(R.string.custom_boot_receiver_action));
    	sendBroadcast(intent);	  
    	System.out.println("Resetting Alarm to active");	  
	}
	
	@Override
	public void onResume(){
		super.onResume();
		try{
        ArrayList<AlarmItem> items = ChannelRepository.getEnabledAlarms(this);
       
        String[] weekTags = getResources().getStringArray(R.array.alarmCategory);
		if(items == null || items.size() == 0) return;
		
		else if(setNextAlarm(items,weekTags)){ System.out.println("Alarm is already active"); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        
            AlarmManager.AlarmClockInfo alarmClockInfo =
                    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
            if(alarmClockInfo != null){
 
                long alarmTime = alarmClockInfo.getTriggerTime();
     
               
                Calendar calendar = Calendar.getInstance();
        	calendar.setTimeInMillis(alarmTime);
        	System.out.printf("Alarm active time: %tc%n" , calendar);
            }
            else
            	resetAlarm();  	
         
			    }
        }	
    	else resetAlarm();		
		}
        catch (Exception e)
        {
        	e.printStackTrace();
        }		
		
	}
	
	/**
	 * The first run (channelUpdate false in "ChannelSettting") stamps the current UTC minute and
	 * starts a plain ChannelSyncThread. Every later run starts a subclass whose own run method
	 * checks the host and reports progress.
	 */
	public final void startChannelUpdate(){
		
		try{
				SharedPreferences settings = getSharedPreferences(
						"ChannelSettting", Context.MODE_PRIVATE);
				if (!settings.getBoolean("channelUpdate", false)) {				
								ChannelSyncThread channelSyncThread = new ChannelSyncThread(WelcomeActivity.this, handler);
								// Formats UTC time with the seconds fixed at 00, then turns the
								// space into a T. The same value is stored as both
								// channelCheckDate and favoriteCheckDate.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.US);
								sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
								String utcTime = sdf.format(new Date()).replace(" ", "T");			
								AppPreferences ps = AppSettings.getPreferences(getApplicationContext());
								try {
									ps.put("channelCheckDate",
											utcTime);
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									ps.put("favoriteCheckDate",
											utcTime);
								} catch (Exception e) {
									e.printStackTrace();
								}
								System.out.println("----UTCTIME: "+utcTime);
								SharedPreferences.Editor editor = settings.edit();
								// The flag is saved before the thread starts, so the next launch
								// takes the else branch even if this first sync fails.
								editor.putBoolean("channelUpdate", true);
								editor.apply();
								channelSyncThread.start();
				} else {
					// Overrides run entirely, so ChannelSyncThread's own run is not used on this
					// path. checkLastUpdate is inherited from ChannelSyncThread.
					Thread thread = new ChannelSyncThread(getApplicationContext(), handler) {
						@Override
						public void run() {
							// Looper.prepare lets this worker thread own a looper. It is quit just
							// before Looper.loop at the end, which runs what was posted to it and
							// returns, so the thread ends.
							if(Looper.myLooper()==null)
							    Looper.prepare();
							Message msg;
							boolean reachable = false;
							try{									
										try{
											// Resolve the host on a separate thread, waiting at most one second
											HostResolver lookUp = new HostResolver("channel-service.example");
									        Thread thread = new Thread(lookUp);
									        thread.start();
									        // A null address counts as unreachable, whether the
									        // lookup failed or is still running when the
									        // one-second wait ends. The address is read while
									        // holding lookUp's lock.
									        thread.join(1000);
									        InetAddress inetAddress = null;
									        synchronized (lookUp) {
									            inetAddress = lookUp.address;
									        }
									       reachable = inetAddress != null;
										}
										catch(Exception e){reachable = false;}
										
										if(reachable)
										{
											msg = new Message();
											// On the reachable path, progress jumps to 7 and
											// checkLastUpdate takes over. This path sends no 302
											// itself.
											msg.what = 301;
											msg.arg1 = 7;
											WelcomeActivity.this.handler.sendMessage(msg);
											checkLastUpdate();
											
							}
										else{										
								    	try{
								    		// Offline, the bar steps from 1 to 14 at 100 ms each,
								    		// about 1.4 s in all. The finally then sends 302,
								    		// which opens MainActivity even if the loop was
								    		// interrupted.
								    		for(int i=1;i<=14;i++)
								    		{
								    			msg = new Message();
								    		   	msg.what = 301;
								    		   	msg.arg1 = i;
								    		   	WelcomeActivity.this.handler.sendMessage(msg);									    	   
								    		   	Thread.sleep(100);
								    		}
								    	}
								    	catch(Exception e){e.printStackTrace();}
								    	finally{	   	try{
								    	   					WelcomeActivity.this.handler.sendEmptyMessage(302);									    	   
							    	   					}
							    	   					catch(Exception e){e.printStackTrace();}
								    	   			}
										
								    }
								
			    	}
					catch(Exception e){e.printStackTrace();try{
															// Any failure in the outer block also sends 302, so
															// the launch screen still moves on to MainActivity.
															WelcomeActivity.this.handler.sendEmptyMessage(302);									    	   
														}
								    	    			catch(Exception e2){e2.printStackTrace();}}
								Looper.myLooper().quitSafely();
								Looper.loop(); 
						  }
					};

					thread.start();
				}		
	}
	catch(Exception e){e.printStackTrace();}	
	
	}

}
