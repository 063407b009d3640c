package com.talrolix.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	@Test
	public void createServicePostsEachNotificationAfterItsDelay() throws Exception {
		String data = "2;" + Jobs.entry(7, 1, "app_notification", "notification1_64") + Jobs.entry(8, 2, "", "");
		NotificationActivity.instance().createService(Jobs.game(), data, Activity.class.getName());
		Jobs.idle();
		Jobs.startAskedService();

		assertEquals(0, Jobs.manager().getActiveNotifications().length);
		assertTrue(Jobs.waitForShown(2, 4000));

		Notification first = org.robolectric.Shadows.shadowOf(Jobs.manager()).getNotification(7);
		assertEquals("Title 7", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text 7", first.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(com.ralrevex.lastday.resources.R.drawable.app_notification, first.getSmallIcon().getResId());
		assertNotNull(first.getLargeIcon());
		assertEquals(-16711936, first.color);
		assertNotNull(first.sound);
		assertEquals(-65536, first.ledARGB);
		assertTrue((first.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertTrue((first.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Activity.class.getName(),
				org.robolectric.Shadows.shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

		Notification second = org.robolectric.Shadows.shadowOf(Jobs.manager()).getNotification(8);
		assertEquals("Title 8", second.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.app_icon, second.getSmallIcon().getResId());
		assertNull(second.getLargeIcon());

		assertEquals(data, Jobs.prefs().getString("data", null));
		assertEquals(Activity.class.getName(), Jobs.prefs().getString("className", null));
		assertTrue(Jobs.prefs().getLong("TimePoint", 0) > 0);
	}
}
