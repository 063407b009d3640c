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
		Jobs.prefs().edit().putString("data", "2;" + Jobs.entry(1, 12, "", "") + Jobs.entry(2, 100, "", ""))
				.putString("className", Activity.class.getName()).putLong("TimePoint", now - 10_000).commit();

		Jobs.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Jobs.idle();
		assertEquals("2;" + Jobs.entry(1, 2, "", "") + Jobs.entry(2, 90, "", ""), Jobs.prefs().getString("data", null));
		long rebootTime = Jobs.prefs().getLong("RebootTime", 0);
		assertTrue(rebootTime >= now);

		// The device stays off for five seconds.
		Jobs.prefs().edit().putLong("RebootTime", rebootTime - 5_000).commit();
		Jobs.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Jobs.idle();

		assertEquals("1;" + Jobs.entry(2, 85, "", ""), Jobs.prefs().getString("data", null));
		assertEquals("2;" + Jobs.entry(1, 0, "", "") + Jobs.entry(2, 85, "", ""),
				shadowOf(Jobs.app()).peekNextStartedService().getStringExtra("data"));
		ServiceController<NotificationService> service = Jobs.startAskedService();
		assertTrue(Jobs.waitForShown(1, 1000));
		assertNotNull(Jobs.shown(1));
		service.destroy();
	}

	@Test
	public void shutdownWithNothingAheadSavesAnEmptyList() {
		Jobs.prefs().edit().putString("data", "1;" + Jobs.entry(1, 10, "", ""))
				.putLong("TimePoint", System.currentTimeMillis() - 10_000).commit();

		Jobs.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Jobs.idle();

		assertEquals("0;", Jobs.prefs().getString("data", null));
	}

	@Test
	public void shutdownAndBootWithNothingSavedKeepTheRebootTimeAndStartNothing() {
		Jobs.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Jobs.idle();
		assertTrue(Jobs.prefs().getLong("RebootTime", 0) > 0);

		Jobs.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Jobs.idle();
		assertNull(shadowOf(Jobs.app()).getNextStartedService());
	}
}
