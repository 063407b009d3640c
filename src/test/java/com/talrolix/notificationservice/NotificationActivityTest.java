package com.talrolix.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

	@Test
	public void removeNotificationCancelsItAndDropsItsFieldsFromTheSavedData() throws Exception {
		// Nothing saved yet: nothing to drop.
		NotificationActivity.instance().removeNotification(Jobs.game(), 2);
		Jobs.schedule("3;" + Jobs.entry(1, 0, "", "") + Jobs.entry(2, 0, "", "") + Jobs.entry(3, 0, "", ""));
		assertTrue(Jobs.waitForShown(3, 1000));

		NotificationActivity.instance().removeNotification(Jobs.game(), 2);

		assertNull(Jobs.shown(2));
		assertEquals(2, Jobs.manager().getActiveNotifications().length);
		assertEquals("2;" + Jobs.entry(1, 0, "", "") + Jobs.entry(3, 0, "", ""), Jobs.prefs().getString("data", null));

		// An id no longer in the data leaves the count as it is.
		NotificationActivity.instance().removeNotification(Jobs.game(), 2);
		assertEquals("2;" + Jobs.entry(1, 0, "", "") + Jobs.entry(3, 0, "", ""), Jobs.prefs().getString("data", null));
	}

	@Test
	public void removeAllPreviousNotificationsClearsWhatIsShown() throws Exception {
		Jobs.schedule("2;" + Jobs.entry(1, 0, "", "") + Jobs.entry(2, 0, "", ""));
		assertTrue(Jobs.waitForShown(2, 1000));

		NotificationActivity.instance().removeAllPreviousNotifications(Jobs.game());

		assertEquals(0, Jobs.manager().getActiveNotifications().length);
	}
}
