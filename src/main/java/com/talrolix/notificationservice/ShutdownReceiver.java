/*
 * On device shutdown, rewrites the saved notification "data" preference so it keeps only
 * notifications not yet due, with delays shortened by the time since TimePoint, and records the
 * shutdown moment as RebootTime. It shares the preference keys and the paramCount field layout
 * with NotificationService, whose restart path reads the same "data" string.
 */
package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ShutdownReceiver extends BroadcastReceiver {
	
	public Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		// Only ACTION_SHUTDOWN is handled; any other broadcast leaves preferences unchanged.
		if(ifDeviceShutdown(intent)){
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
			long timePoint = sPref.getLong("TimePoint", 0);
			String data = sPref.getString("data", "");
			String newData = data.length() > 0 ? updateData(data, timePoint) : null;
			SharedPreferences.Editor editor = sPref.edit();
			// newData is null only when no "data" was saved; updateData never returns null, so saved
			// "data" is always replaced. If no notifications remain it becomes "0;", which schedules nothing.
			if(ifnewData(newData)){
				editor.remove("data");
				editor.putString("data", newData);
			}
			// Written on every shutdown, even when no data was saved.
			editor.remove("RebootTime");
			editor.putLong("RebootTime", System.currentTimeMillis());
			editor.commit();
		}
		
	}
	
	private boolean ifDeviceShutdown(Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean ifnewData(String newData) {
		if(newData!=null){
			return true;
		}else{
			return false;
		}
	}


	
	/**
	 * Same filtering and shortening of delays as in NotificationService.updateData.
	 */
	private String updateData(String data, long timePoint) {
		
		String[] oldData = data.split(";");
		int n = Integer.parseInt(oldData[0]);
		
		int j = 1;
		int k = 0;
		String newData = "";
		
		
		for(int i = 0; i<n; i++, j+=NotificationService.paramCount){

			// Example: shutting down 45 s after TimePoint keeps a 50 s delay as 5 and drops a 45 s
			// one, since 45000 is not below 45000.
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
		
				
		newData = Integer.toString(k) + ";" + newData;

		return newData;
	}
}
