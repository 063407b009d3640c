/*
 * Tests the shutdown and boot-completed broadcasts against saved preferences set up by hand.
 * Shutdown must rewrite the data with the elapsed time taken off and record a RebootTime. Boot
 * must then take off the time spent switched off, start the service, and save only what is still
 * ahead.
 */
package com.talrolix.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RebootTest {

	@Test
	public void shutdownThenBootShortensTheDelaysAndPostsOverdueOnesAtOnce() throws Exception {
		long now = System.currentTimeMillis();
		Fixtures.prefs().edit().putString("data", "2;" + Fixtures.entry(1, 12, "", "") + Fixtures.entry(2, 100, "", ""))
				.putString("className", Activity.class.getName()).putLong("TimePoint", now - 10_000).commit();

		Fixtures.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Fixtures.idle();
		// 10 s elapsed: 12 - 10 = 2 and 100 - 10 = 90.
		assertEquals("2;" + Fixtures.entry(1, 2, "", "") + Fixtures.entry(2, 90, "", ""), Fixtures.prefs().getString("data", null));
		long rebootTime = Fixtures.prefs().getLong("RebootTime", 0);
		assertTrue(rebootTime >= now);

		// The device stays off for five seconds.
		Fixtures.prefs().edit().putLong("RebootTime", rebootTime - 5_000).commit();
		Fixtures.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Fixtures.idle();

		// Entry 1's 2 s is overdue after 5 s off, so the service gets it with delay 0 to post at
		// once. The saved data keeps only entry 2, at 90 - 5 = 85.
		assertEquals("1;" + Fixtures.entry(2, 85, "", ""), Fixtures.prefs().getString("data", null));
		assertEquals("2;" + Fixtures.entry(1, 0, "", "") + Fixtures.entry(2, 85, "", ""),
				shadowOf(Fixtures.app()).peekNextStartedService().getStringExtra("data"));
		ServiceController<NotificationService> service = Fixtures.startAskedService();
		assertTrue(Fixtures.waitForShown(1, 1000));
		assertNotNull(Fixtures.shown(1));
		service.destroy();
	}

	@Test
	public void shutdownWithNothingAheadSavesAnEmptyList() {
		Fixtures.prefs().edit().putString("data", "1;" + Fixtures.entry(1, 10, "", ""))
				.putLong("TimePoint", System.currentTimeMillis() - 10_000).commit();

		Fixtures.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Fixtures.idle();

		// Delay 10 with 10 s elapsed is dropped, leaving a count of 0 and no entries.
		assertEquals("0;", Fixtures.prefs().getString("data", null));
	}

	@Test
	public void shutdownAndBootWithNothingSavedKeepTheRebootTimeAndStartNothing() {
		Fixtures.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Fixtures.idle();
		assertTrue(Fixtures.prefs().getLong("RebootTime", 0) > 0);

		Fixtures.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Fixtures.idle();
		// Boot with no saved data asks for no service.
		assertNull(shadowOf(Fixtures.app()).getNextStartedService());
	}
}
