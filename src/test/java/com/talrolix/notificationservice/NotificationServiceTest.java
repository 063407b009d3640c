/*
 * Exercises NotificationService through Fixtures: posting with delays and icon fallbacks, stopping
 * through destroyService, and the restarts after onTaskRemoved or a null start intent. Elapsed
 * time is faked by moving the "TimePoint" preference into the past. The expected data strings set
 * the rule: an entry whose delay is at most the elapsed seconds is dropped, and every other entry
 * loses those seconds.
 */
package com.talrolix.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	@Test
	public void createServicePostsEachNotificationAfterItsDelay() throws Exception {
		String data = "2;" + Fixtures.entry(7, 1, "app_notification", "notification1_64") + Fixtures.entry(8, 2, "", "");
		Fixtures.schedule(data);

		// Both delays are at least 1 s, so nothing is shown right after scheduling.
		assertEquals(0, Fixtures.manager().getActiveNotifications().length);
		assertTrue(Fixtures.waitForShown(2, 4000));

		// Entry 7 carries every option: its icon names resolve in the game's R, and colour, sound,
		// LED, vibration, auto-cancel and the target class all come through.
		Notification first = Fixtures.shown(7);
		assertEquals("Title 7", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text 7", first.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(com.ralrevex.lastday.resources.R.drawable.app_notification, first.getSmallIcon().getResId());
		assertNotNull(first.getLargeIcon());
		assertEquals(-16711936, first.color);
		assertNotNull(first.sound);
		assertEquals(-65536, first.ledARGB);
		assertTrue((first.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertTrue((first.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Tapping the notification must open the class passed to createService.
		assertEquals(Activity.class.getName(),
				shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

		Notification second = Fixtures.shown(8);
		assertEquals("Title 8", second.extras.getString(Notification.EXTRA_TITLE));
		// An empty small icon falls back to this package's app_icon, and an empty large icon
		// leaves none.
		assertEquals(R.drawable.app_icon, second.getSmallIcon().getResId());
		assertNull(second.getLargeIcon());

		// createService saves the raw data, the class name and a TimePoint for later restarts.
		assertEquals(data, Fixtures.prefs().getString("data", null));
		assertEquals(Activity.class.getName(), Fixtures.prefs().getString("className", null));
		assertTrue(Fixtures.prefs().getLong("TimePoint", 0) > 0);
	}

	@Test
	public void smallIconTriesNameNThenTheAppIconAndAnUnknownLargeIconLeavesNone() throws Exception {
		Fixtures.schedule("2;" + Fixtures.entry(1, 0, "app_icon_round", "missing") + Fixtures.entry(2, 0, "missing", ""));
		assertTrue(Fixtures.waitForShown(2, 1000));

		// app_icon_round must resolve to the drawable named app_icon_round_n, while an unknown
		// name falls back to app_icon.
		assertEquals("app_icon_round_n",
				Fixtures.app().getResources().getResourceEntryName(Fixtures.shown(1).getSmallIcon().getResId()));
		assertNull(Fixtures.shown(1).getLargeIcon());
		assertEquals(R.drawable.app_icon, Fixtures.shown(2).getSmallIcon().getResId());
	}

	@Test
	public void destroyServiceCancelsShownAndPendingNotifications() throws Exception {
		ServiceController<NotificationService> service = Fixtures.schedule(
				"3;" + Fixtures.entry(1, 0, "", "") + Fixtures.entry(2, 1, "", "") + Fixtures.entry(3, 1, "", ""));
		assertTrue(Fixtures.waitForShown(1, 1000));

		// destroyService only asks Android to stop the service, and service.destroy plays the
		// system's part.
		NotificationActivity.instance().destroyService(Fixtures.game());
		assertEquals(NotificationService.class.getName(),
				shadowOf(Fixtures.app()).getNextStoppedService().getComponent().getClassName());
		service.destroy();

		assertEquals(0, Fixtures.manager().getActiveNotifications().length);
		// Entries 2 and 3 were due after 1 s, so a 1.5 s wait with nothing shown proves the
		// pending posts were cancelled too.
		assertFalse(Fixtures.waitForShown(1, 1500));
	}

	@Test
	public void taskRemovedAndNullIntentRestartWithTheNotificationsStillAheadAndSaveThem() {
		Fixtures.prefs().edit()
				.putString("data", "3;" + Fixtures.entry(1, 10, "", "") + Fixtures.entry(2, 11, "", "") + Fixtures.entry(3, 100, "", ""))
				.putString("className", Activity.class.getName())
				.putLong("TimePoint", System.currentTimeMillis() - 10_000).commit();
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

		// With 10 s elapsed, delays 10, 11 and 100 become: entry 1 dropped, 11 - 10 = 1 and 100 -
		// 10 = 90, sent to the restart and saved.
		service.onTaskRemoved(null);
		Intent restart = shadowOf(Fixtures.app()).peekNextStartedService();
		String ahead = "2;" + Fixtures.entry(2, 1, "", "") + Fixtures.entry(3, 90, "", "");
		assertEquals(ahead, restart.getStringExtra("data"));
		assertEquals(Activity.class.getName(), restart.getStringExtra("className"));
		assertEquals(ahead, Fixtures.prefs().getString("data", null));
		ServiceController<NotificationService> restarted = Fixtures.startAskedService();

		// Five seconds on, the system restarts the sticky service with a null intent.
		Fixtures.prefs().edit().putLong("TimePoint", Fixtures.prefs().getLong("TimePoint", 0) - 5_000).commit();
		// A null intent must ask for another start from the saved data. Entry 2's 1 s is past and
		// 90 - 5 = 85, so the 5 s count from the TimePoint as it stood after the first restart.
		service.onStartCommand(null, 0, 2);
		assertEquals("1;" + Fixtures.entry(3, 85, "", ""), shadowOf(Fixtures.app()).getNextStartedService().getStringExtra("data"));
		assertEquals("1;" + Fixtures.entry(3, 85, "", ""), Fixtures.prefs().getString("data", null));
		restarted.destroy();
	}

	@Test
	public void taskRemovedWithNothingAheadStartsNothing() {
		Fixtures.prefs().edit().putString("data", "1;" + Fixtures.entry(1, 10, "", ""))
				.putLong("TimePoint", System.currentTimeMillis() - 10_000).commit();

		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		service.onTaskRemoved(null);
		// Delay 10 with 10 s elapsed leaves nothing ahead, so no restart is asked for.
		assertNull(shadowOf(Fixtures.app()).getNextStartedService());

		// Nothing saved at all.
		Fixtures.prefs().edit().clear().commit();
		service.onTaskRemoved(null);
		assertNull(shadowOf(Fixtures.app()).getNextStartedService());
	}
}
