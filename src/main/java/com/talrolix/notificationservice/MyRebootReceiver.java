/*
 * Keeps a saved list of scheduled notifications alive across device restarts. When a broadcast
 * carries a "data" extra, the list and its "className" are written to default shared preferences.
 * On a boot-completed broadcast the saved list is read back, and each remaining time is reduced by
 * the time elapsed since the stored "RebootTime". The list, keeping only entries with time left,
 * is saved again and NotificationService is started with the updated list. The list is a
 * ";"-separated string: a count, then a fixed-size group of fields for each notification.
 */
package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyRebootReceiver extends BroadcastReceiver {

	/**
	 * Set on each onReceive so that restartNotificationService can build and start the service
	 * intent.
	 */
	public Context context;

	public MyRebootReceiver() {
	}

	/**
	 * Compares milliseconds elapsed with the delay in seconds, e.g. 10,000 ms since reboot against
	 * "5" (5,000 ms) is true, so the entry is overdue.
	 */
	private boolean ShouldBeShownAfterReboot(long rebootTime, String delayInSeconds) {
		long currentTime = System.currentTimeMillis();
		return (currentTime - rebootTime) > Long.parseLong(delayInSeconds) * 1000;
	}

	private boolean ifDeviceReboot(Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
			return true;
		return false;
	}

	private boolean ifReciverRealData(Intent intent) {
		if (intent.getStringExtra("data") != null)
			return true;
		return false;
	}

	private boolean ifnewData(String newData) {
		if (newData != null)
			return true;
		return false;
	}

	/**
	 * Does nothing when no list was saved, so a boot before any schedule starts no service.
	 */
	private void restartNotificationService(SharedPreferences sharedPref) {
		long rebootTime = sharedPref.getLong("RebootTime", 0);
		String oldData = sharedPref.getString("data", "");
		if (oldData.length() == 0)
			return;
		// If "RebootTime" was never stored, the default 0 makes the elapsed time the full epoch
		// time, so every entry comes back as 0.
		String updatedData = updateData(oldData, rebootTime);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("TimePoint");
		// Records when the times were recalculated.
		editor.putLong("TimePoint", System.currentTimeMillis());
		// The stored copy drops entries at 0, while the service below gets updatedData with those
		// entries still in it.
		editor.putString("data", saveWithoutZeroTimeNotifications(updatedData));
		editor.commit();

		// updateData always returns a string, so this branch runs whenever a list was saved.
		if (ifnewData(updatedData)) {
			Intent serviceIntent = new Intent(context, NotificationService.class);
			serviceIntent.putExtra("data", updatedData);
			String className = sharedPref.getString("className", "");
			serviceIntent.putExtra("className", className);
			context.startService(serviceIntent);
		}
	}

	// Each notification takes 14 fields; the second one is its remaining time in seconds
	private String saveWithoutZeroTimeNotifications(String updatedData) {
		String[] splitedData = updatedData.split(";");
		int numberOfNotifications = Integer.parseInt(splitedData[0]);
		int count = 0;
		String newDataSaved = "";
		int k = 1;
		for (int i = 0; i < numberOfNotifications; ++i) {
			// Field k+1 is the remaining seconds; entries at exactly 0 or below are dropped.
			if (Long.parseLong(splitedData[k + 1]) > 0) {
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
		// With nothing left this returns null rather than "0;".
		if (count == 0)
			return null;
		return Integer.toString(count) + ";" + newDataSaved;
	}


	/**
	 * Overwrites any earlier list and class name; it is called before the reboot check, so one
	 * intent can both store and restart.
	 */
	private void storeNotificationData(Intent intent, SharedPreferences sharedPref) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("data", intent.getStringExtra("data")); // put notification data in pref
		String className = intent.getStringExtra("className");
		editor.putString("className", className);
		editor.commit();
	}

	// Shortens each remaining time by the time passed since the reboot time; overdue ones become 0
	private String updateData(String oldData, long rebootTime) {
		String[] splitedData = oldData.split(";");
		int numberOfNotifications = Integer.parseInt(splitedData[0]);
		int count = 0;
		String newDataSaved = "";
		int k = 1;
		for (int i = 0; i < numberOfNotifications; ++i) {
			newDataSaved += splitedData[k] + ";";
			// Overdue entries are clamped to 0 instead of going negative.
			if (ShouldBeShownAfterReboot(rebootTime, splitedData[k + 1])) {
				newDataSaved += Long.toString(0) + ";";
			} else {
				// Whole seconds elapsed are subtracted, with integer division truncating, e.g. 60
				// s left and 10,500 ms elapsed gives 60 - 10 = 50.
				long time = Long.parseLong(splitedData[k + 1])
						- (System.currentTimeMillis() - rebootTime) / 1000;
				newDataSaved += Long.toString(time) + ";";
			}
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
			k += NotificationService.paramCount;
		}

		return Integer.toString(count) + ";" + newDataSaved;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this.context);

		// The broadcasts sent by NotificationActivity.createService carry "data" and reach this
		// branch.
		if (ifReciverRealData(intent)) {
			storeNotificationData(intent, sharedPref);
		}

		// Only the system boot action triggers the restart; the app's own broadcasts use a
		// different action.
		if(ifDeviceReboot(intent)) {
			restartNotificationService(sharedPref);
		}
	}
}
