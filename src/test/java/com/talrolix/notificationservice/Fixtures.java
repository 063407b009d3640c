package com.talrolix.notificationservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the tests share: the game's Activity, data strings, and Android's part in starting services. */
final class Fixtures {
	private Fixtures() {
	}

	static Activity game() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** One notification's 14 fields: sound, lights and vibration on. */
	static String entry(int id, long delay, String smallIcon, String largeIcon) {
		return id + ";" + delay + ";ticker " + id + ";Title " + id + ";Text " + id + ";true;" + smallIcon + ";"
				+ largeIcon + ";true;true;-65536;500;1000;-16711936;";
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static NotificationManager manager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Delivers the broadcasts sent so far. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android's part: starts the next service that the code asked for. */
	static ServiceController<NotificationService> startAskedService() {
		Intent asked = shadowOf(app()).getNextStartedService();
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, asked);
		service.create().startCommand(0, 1);
		return service;
	}

	/** The game's createService call, then Android's part: the broadcasts delivered and the service started. */
	static ServiceController<NotificationService> schedule(String data) {
		NotificationActivity.instance().createService(game(), data, Activity.class.getName());
		idle();
		return startAskedService();
	}

	static Notification shown(int id) {
		return shadowOf(manager()).getNotification(id);
	}

	/** Waits, at most timeoutMs, until count notifications are shown. */
	static boolean waitForShown(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (shadowOf(manager()).size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return shadowOf(manager()).size() >= count;
	}
}
