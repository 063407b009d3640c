/*
 * Entry point for starting and stopping NotificationService and for cancelling shown
 * notifications. createService starts the service with the encoded list and class name, then
 * broadcasts the same extras to MyRebootReceiver, which saves them for use after a reboot, and to
 * ShutdownReceiver. removeNotification cancels one notification and removes its entry from the
 * saved list so it is not restored after a reboot. Every public method first replaces the shared
 * context field, which the private helpers read.
 */
package com.talrolix.notificationservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationActivity {
	/**
	 * Set by every constructor call, so the most recently constructed object wins; instance()
	 * builds one only when none exists.
	 */
	static NotificationActivity INSTANCE;

	static NotificationParams nParam;

	private int id;

	/**
	 * Only valid after a public method has stored it; the private helpers use it without checks.
	 */
	Context context;

	public NotificationActivity() {
		INSTANCE = this;
	}

	public static NotificationActivity instance() {
		if (INSTANCE == null) {
			INSTANCE = new NotificationActivity();
		}
		return INSTANCE;
	}

	/**
	 * Keeps every entry whose first field differs from id, so all entries with that id are
	 * dropped. For example, "2;5;…;7;…" with id 5 becomes "1;7;…". An unmatched id rewrites the
	 * list unchanged.
	 */
	private void removeNotificationFromSharedPreferences(int id) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String notificationsData = sharedPref.getString("data", "");
		// An empty stored list is left untouched rather than rewritten as "0;".
		if (notificationsData.length() == 0)
			return;
		String[] splitedData = notificationsData.split(";");
		int numberOfNotifications = Integer.parseInt(splitedData[0]);
		String newDataSaved = "";
		int k = 1;
		int count = 0;
		for (int i = 0; i < numberOfNotifications; ++i) {
			if (id != Integer.parseInt(splitedData[k])) {
				newDataSaved += splitedData[k] + ";";
				newDataSaved += splitedData[k + 1] + ";";
				newDataSaved += splitedData[k + 2] + ";";
				newDataSaved += splitedData[k + 3] + ";";
				newDataSaved += splitedData[k + 4] + ";";
				newDataSaved += splitedData[k + 5] + ";";
				newDataSaved += splitedData[k + 6] + ";";
				newDataSaved += splitedData[k + 7] + ";";
				newDataSaved += splitedData[k + 8] + ";";
				newDataSaved += splitedData[k + 9] + ";";
				newDataSaved += splitedData[k + 10] + ";";
				newDataSaved += splitedData[k + 11] + ";";
				newDataSaved += splitedData[k + 12] + ";";
				newDataSaved += splitedData[k + 13] + ";";
				count += 1;
			}
			k += NotificationService.paramCount;
		}

		// If every entry is removed this saves "0;", not an empty string.
		saveData(Integer.toString(count) + ";" + newDataSaved, sharedPref);
	}

	private void saveData(String newDataSaved, SharedPreferences sharedPref) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("data");
		editor.putString("data", newDataSaved);
		editor.commit();
	}

	/**
	 * create and start NotificationService
	 * @param context
	 * @param data
	 * @param className
     */
	public void createService(Context context, String data, String className) {
		this.context = context;

		Intent intent = new Intent(this.context, NotificationService.class)
				.putExtra("data", data);
		intent.putExtra("className", className);
		this.context.startService(intent);

 		// The "data" extra makes MyRebootReceiver store the list; its action is not the boot
 		// action, so no restart happens.
 		Intent rebootReceiver = new Intent(this.context, MyRebootReceiver.class);
 		rebootReceiver.putExtra("data", data);
 		rebootReceiver.putExtra("className", className);
 		rebootReceiver.setAction("com.talrolix.notificationservice.MyRebootReceiver");
 		this.context.sendBroadcast(rebootReceiver);

 		Intent shutdownReceiver = new Intent(this.context, ShutdownReceiver.class);
 		shutdownReceiver.putExtra("data", data);
 		shutdownReceiver.putExtra("className", className);
 		shutdownReceiver.setAction("com.talrolix.notificationservice.ShutdownReceiver");
 		this.context.sendBroadcast(shutdownReceiver);
	}

	/**
	 * destroy NotificationService
	 * @param context
     */
	public void destroyService(Context context) {
		this.context = context;
		// Only stops the service; the saved list in preferences is kept.
		this.context.stopService(new Intent(this.context, NotificationService.class));
	}

	/**
	 * remove all previous notifications
	 * @param context
     */
	public void removeAllPreviousNotifications(Context context) {
		this.context = context;
		NotificationManager notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the app's shown notifications but leaves the saved list, so they can still
		// return after a reboot.
		notificationManager.cancelAll();
	}

	/**
	 * remove one notification by id
	 * @param context
	 * @param id
     */
	public void removeNotification(Context context, int id) {
		this.context = context;
		this.id = id;
		NotificationManager notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(this.id);

		// Must follow the context assignment above, since the helper reads preferences through the
		// field.
		removeNotificationFromSharedPreferences(this.id);
	}
}
