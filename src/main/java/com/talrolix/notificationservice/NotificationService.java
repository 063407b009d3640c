/*
 * Schedules a batch of Android notifications from a semicolon-separated "data" extra, each posted
 * after its own delay in seconds. onStartCommand resolves the tap target from the "className"
 * extra and parses the data with parse. It then queues one task per notification on a
 * single-thread scheduler. Each task builds its notification with the builder or the legacy
 * constructor depending on SDK level, applies sound, lights, vibration and auto-cancel, and posts
 * it under its ID. The scheduling moment is saved as TimePoint, so restartFromSavedData can later
 * drop notifications already due and shorten the rest.
 */
package com.talrolix.notificationservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi") public class NotificationService extends Service {

	/**
	 * Assigned in onStartCommand before any task is queued, so the tasks can use it; onDestroy
	 * uses it to clear every posted notification.
	 */
	NotificationManager nm;
	/**
	 * One worker thread, so tasks that fall due together are posted one after another; shutdownNow
	 * in onDestroy drops the ones still waiting.
	 */
	ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Holds only the most recently scheduled future; earlier ones are not kept.
	 */
	ScheduledFuture<?> lastTask;
	/**
	 * Field count per notification in the "data" string. It must match the 14 fields read in parse
	 * and copied in updateData; the receivers and NotificationActivity use it too.
	 */
	static final int paramCount = 14;
	private String TAG_WARNING = "File not found";
	private String TAG_ERROR = "Class not found";




	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent myIntent, final int flags, int startId) {
		super.onCreate();

		if(myIntent != null){

			final Context context = this.getApplicationContext();
			final Resources res = context.getResources();

			Class<?> c = null;
			// If the class can't be loaded, c stays null and taps use an empty Intent instead.
			try {
				c = Class.forName(myIntent.getStringExtra("className"));
			} catch (ClassNotFoundException e) {
				Log.e(TAG_ERROR,"Class "+myIntent.getStringExtra("className")+" not found");
				e.printStackTrace();
			}

			final Intent tapIntent = c != null ? new Intent(context,c) : new Intent();
			String data = myIntent.getStringExtra("data");

			if(data != null){

				final NotificationParams[] notificationParams = parse(data);


				nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

				for(int i =0; i < notificationParams.length; i++){

					// Copied into a final local because the anonymous Runnable can capture only
					// final or effectively final values, not the loop counter.
					final int index = i;
					lastTask = scheduler.schedule(new Runnable() {

						@Override
						public void run() {



							// Read when the task runs, so each notification's timestamp is its
							// posting time, not its scheduling time.
							long currentTime = System.currentTimeMillis();
							PendingIntent pi = PendingIntent.getActivity(context, 0,tapIntent, 0 );
							Notification notification;

							// API 15 and below use the legacy constructor; API 16 and above use
							// Notification.Builder.
							if(ifBuildSdkVersionLowerThan16()){
								notification = CreateNotificationForSdkVersionLowerThan16(context, notificationParams[index], pi,  res, currentTime);
							}
							else{
								notification = CreateNotificationForSdkVersionHigherThan15(context, notificationParams[index], pi,  res, currentTime);
							}

							notification = setNotificationOptions(notification, notificationParams[index]);
							nm.notify(notificationParams[index].notificationID, notification);

						}
					}, notificationParams[i].delayInSeconds,  TimeUnit.SECONDS);

				}

				// Written after all tasks are queued; updateData measures elapsed time from this
				// value, so delays in the saved data count from here.
				setTimePoint();
			}
		}
		else{
			// A null intent means the system restarted this sticky service, so the schedule is
			// rebuilt from the saved "data" preference, with only the notifications still ahead.
			restartFromSavedData();
		}
		// START_STICKY lets the system recreate the service after it is killed and call
		// onStartCommand with a null intent, which the else branch handles.
		return START_STICKY;
	}

	private Notification CreateNotificationForSdkVersionHigherThan15(Context context,
			NotificationParams notificationParams, PendingIntent pi, Resources res, long currentTime) {

		Notification.Builder builder = new Notification.Builder(context);

		builder.setContentIntent(pi);
		builder.setContentTitle(notificationParams.contentTitle);
		builder.setContentText(notificationParams.contentText);
		builder.setWhen(currentTime);
		builder.setSmallIcon(findSmallIcon(context, notificationParams, res));
		builder.setLargeIcon(findLargeIcon(context, notificationParams, res));

		// setColor is applied only from API 21 (LOLLIPOP).
		if(ifBuildSdkVersionHigherThan20()){
			builder.setColor(notificationParams.color);
		}

		return builder.build();

	}


	@SuppressWarnings("deprecation")
	private Notification CreateNotificationForSdkVersionLowerThan16(
			Context context, NotificationParams notificationParams, PendingIntent pi,
			Resources res, long currentTime) {

		// Ticker text is used only on this legacy path; the builder path never sets it.
		Notification notification =  new Notification(findSmallIcon(context, notificationParams, res), notificationParams.tickerText, currentTime);
		notification.setLatestEventInfo(this,notificationParams.contentTitle, notificationParams.contentText, pi);

		return notification;
	}

	// if there no file for smallIcon app icon will be set
	private int findSmallIcon(Context context, NotificationParams params, Resources res) {

		int smallIconID = 0;
		int appIconID = R.drawable.app_icon;

		if(ifSmallIconSet(params)){


			// On API 21 and above a name with an "_n" suffix is tried first, e.g. smallIcon "star"
			// looks up "star_n" and then "star"; below API 21 smallIconID is still 0 here, so the
			// plain name is looked up directly.
			if(ifBuildSdkVersionHigherThan20()){
				smallIconID = res.getIdentifier(params.smallIcon + "_n", "drawable", context.getPackageName());
			}


			// getIdentifier returns 0 for a name with no drawable, which is what ifImageFileFound
			// tests.
			if(!ifImageFileFound(smallIconID)){
				
				smallIconID = res.getIdentifier(params.smallIcon, "drawable", context.getPackageName());

			}



			if(!ifImageFileFound(smallIconID)){

				if(ifBuildSdkVersionHigherThan20()){
					Log.w(TAG_WARNING,"File " + params.smallIcon + "_n for small icon not found , set default icon");
				}
				else{
					Log.w(TAG_WARNING,"File " + params.smallIcon + " for small icon not found , set default icon");
				}

				return appIconID;
			}

			return smallIconID;

		}
		else{

			return R.drawable.app_icon;
		}
	}

	private Bitmap findLargeIcon(Context context, NotificationParams params,	Resources res) {

		Bitmap bm = null;

		// An empty largeIcon name skips the lookup, leaving bm null so no large icon is set.
		if(ifLargeIconSet(params)){


			int largeIconID = res.getIdentifier(params.largeIcon, "drawable", context.getPackageName());
			// decodeResource gives null when nothing could be decoded, which ifBitmapFileFound
			// tests.
			bm = BitmapFactory.decodeResource(res, largeIconID);
			if(!ifBitmapFileFound(bm)){
				bm=null;
				Log.w(TAG_WARNING,"File " + params.largeIcon + " for bitmap not found, no larege image will be set");
			}
		}
		return bm;
	}


	/** is needed to set all the notification options that are supposed to be common for all notifications	 */
	private Notification setNotificationOptions(Notification n, NotificationParams notificationParams) {

		// Cleared first so that only DEFAULT_VIBRATE, when requested, comes from system defaults;
		// sound and lights are set explicitly.
		n.defaults = 0;

		if(ifSetSound(notificationParams)){
			n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		if(ifSetLights(notificationParams)){
			setLights(n, notificationParams);
		}
		if(ifSetVibration(notificationParams)){
			n.defaults |= Notification.DEFAULT_VIBRATE;
		}

		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		return n;
	}

	private void setLights(Notification n, NotificationParams notificationParams) {
		// FLAG_SHOW_LIGHTS is needed for the LED colour and timings below to take effect.
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.ledARGB = notificationParams.ledARGB;
		n.ledOffMS = notificationParams.ledOffMS;
		n.ledOnMS = notificationParams.ledOnMS;
	}

	private void setTimePoint() {
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sPref.edit();
		editor.remove("TimePoint");
		editor.putLong("TimePoint", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Reads "n;" then n groups of paramCount fields, e.g.
	 * "1;7;60;Tick;Title;Text;true;star;;false;false;0;0;0;0" gives one notification with ID 7, a
	 * 60 second delay and an empty largeIcon. split keeps empty fields between separators, so an
	 * empty icon name survives as ""; a count larger than the groups present throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private NotificationParams[] parse(String data) {

		NotificationParams[] result;
		String[] s = data.split(";");
		int n = Integer.parseInt(s[0]);

		result = new NotificationParams[n];

		for(int i = 0, j = 1; i<n; i++, j+=paramCount){
			result[i] = new NotificationParams();
			result[i].notificationID = Integer.parseInt(s[j]); 
			result[i].delayInSeconds = Integer.parseInt(s[j+1]);
			result[i].tickerText = s[j+2];
			result[i].contentTitle = s[j+3];
			result[i].contentText = s[j+4];
			// Boolean.valueOf yields true only for "true" in any case; any other text is false.
			result[i].vibration = Boolean.valueOf(s[j+5]);
			result[i].smallIcon = s[j+6]; 
			result[i].largeIcon = s[j+7]; 
			result[i].sound = Boolean.valueOf(s[j+8]);
			result[i].lights = Boolean.valueOf(s[j+9]);
			result[i].ledARGB = Integer.parseInt(s[j+10]);
			result[i].ledOffMS = Integer.parseInt(s[j+11]);
			result[i].ledOnMS = Integer.parseInt(s[j+12]);
			result[i].color = Integer.parseInt(s[j+13]);
		}


		return result;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// nm stays null if no data was ever scheduled.
		if(nm != null){
			nm.cancelAll();
		}
		// shutdownNow stops queued tasks from running; lastTask is also cancelled, interrupting it
		// if it is running.
		scheduler.shutdownNow();
		if(lastTask != null){
			lastTask.cancel(true);
		}

	}

	private boolean ifSetSound(NotificationParams params) {
		return params.sound;
	}

	private boolean ifSetLights(NotificationParams params) {
		return params.lights;
	}

	private boolean ifSetVibration(NotificationParams params) {
		return params.vibration;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private boolean ifSmallIconSet(NotificationParams params) {
		if(params.smallIcon.length()>0)
			return true;
		else 
			return false;
	}

	private boolean ifLargeIconSet(NotificationParams params) {
		if(params.largeIcon.length() > 0)
			return true;
		else 
			return false;
	}

	private boolean ifImageFileFound(int smallIconID) {
		if(smallIconID!=0){
			return true;
		}else{
			return false;
		}
	}

	private boolean ifBitmapFileFound(Bitmap bitmap) {
		if(bitmap==null)
			return false;
		return true;
	}


	/**
	 * Runs when the app's task is removed from recents; the schedule is rebuilt from the saved
	 * preferences.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {

		restartFromSavedData();
	}
	
	/**
	 * Keeps only notifications whose delay has not passed since timePoint, each delay cut by whole
	 * elapsed seconds. Example: 30.5 s after timePoint, a 100 s delay becomes 70 (30500 / 1000
	 * truncates to 30) and a 20 s delay is dropped. Returns null when none remain, which
	 * restartFromSavedData treats as nothing to restart.
	 */
	private String updateData(String data, long timePoint) {
		
		String[] oldData = data.split(";");
		int n = Integer.parseInt(oldData[0]);
		int j = 1;
		int k = 0;
		String newData = "";
		
		
		for(int i = 0; i<n; i++, j+=paramCount){

			// Compared in milliseconds; a delay exactly equal to the elapsed time is dropped.
			if(System.currentTimeMillis() - timePoint < Long.parseLong(oldData[j+1])  * 1000)
			{
				newData += oldData[j] + ";";
								
				long delayInSeconds = Long.parseLong(oldData[j+1]) - ((System.currentTimeMillis() - timePoint) / 1000);
				newData += Long.toString(delayInSeconds) + ";";
			
				newData += oldData[j+2] + ";";
				newData += oldData[j+3] + ";";
				newData += oldData[j+4] + ";";
				newData += oldData[j+5] + ";";
				newData += oldData[j+6] + ";";
				newData += oldData[j+7] + ";";
				newData += oldData[j+8] + ";";
				newData += oldData[j+9] + ";";
				newData += oldData[j+10] + ";";
				newData += oldData[j+11] + ";";
				newData += oldData[j+12] + ";";
				newData += oldData[j+13] + ";";
			
				k++;
				
			}
		}
		

		// The count prefix is added last because k is known only after filtering.
		if(k==0)
			newData = null;
		else
			newData = Integer.toString(k) + ";" + newData;
		


		return newData;
	}


	private boolean ifBuildSdkVersionHigherThan20() {
		// True on API 21 (LOLLIPOP) and above.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			return true;
		} else{
			return false;
		}
	}

	private boolean ifBuildSdkVersionLowerThan16() {
		// ICE_CREAM_SANDWICH_MR1 is API 15, so this is true on 15 and below.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			return true;
		} else{
			return false;
		}
	}
	

	/**
	 * Restarts the service with the saved notifications still ahead, their delays shortened by the
	 * time since TimePoint, and saves them, as the restart counts from a new TimePoint.
	 */
	private void restartFromSavedData() {
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
		String data = sPref.getString("data", "");
		// Empty saved data skips updateData and, like a null result, ends without starting
		// anything.
		if(data.length() > 0){
			data = updateData(data, sPref.getLong("TimePoint", 0));
		}
		if(data!=null && data.length() > 0){
			sPref.edit().putString("data", data).commit();
			Intent serviceIntent = new Intent(this, NotificationService.class);
			serviceIntent.putExtra("data", data);
			// With no saved class name, Class.forName("") fails in onStartCommand and taps use an
			// empty Intent.
			serviceIntent.putExtra("className",sPref.getString("className",""));
			startService(serviceIntent);
		}
	}

}
