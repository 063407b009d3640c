/*
 * Tests NotificationActivity's two removal calls after Fixtures.schedule has posted notifications
 * with zero delay. removeNotification must cancel one id and rewrite the saved data, and
 * removeAllPreviousNotifications must clear everything shown.
 */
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
		NotificationActivity.instance().removeNotification(Fixtures.game(), 2);
		Fixtures.schedule("3;" + Fixtures.entry(1, 0, "", "") + Fixtures.entry(2, 0, "", "") + Fixtures.entry(3, 0, "", ""));
		// Every delay is zero, so a 1 s wait is enough.
		assertTrue(Fixtures.waitForShown(3, 1000));

		// Removing id 2 of three must leave 2 shown and save "2;" followed only by entries 1 and
		// 3, with entry 2's 14 fields cut out.
		NotificationActivity.instance().removeNotification(Fixtures.game(), 2);

		assertNull(Fixtures.shown(2));
		assertEquals(2, Fixtures.manager().getActiveNotifications().length);
		assertEquals("2;" + Fixtures.entry(1, 0, "", "") + Fixtures.entry(3, 0, "", ""), Fixtures.prefs().getString("data", null));

		// An id no longer in the data leaves the count as it is.
		NotificationActivity.instance().removeNotification(Fixtures.game(), 2);
		assertEquals("2;" + Fixtures.entry(1, 0, "", "") + Fixtures.entry(3, 0, "", ""), Fixtures.prefs().getString("data", null));
	}

	@Test
	public void removeAllPreviousNotificationsClearsWhatIsShown() throws Exception {
		Fixtures.schedule("2;" + Fixtures.entry(1, 0, "", "") + Fixtures.entry(2, 0, "", ""));
		assertTrue(Fixtures.waitForShown(2, 1000));

		// Only the shown notifications are checked here, not the saved data.
		NotificationActivity.instance().removeAllPreviousNotifications(Fixtures.game());

		assertEquals(0, Fixtures.manager().getActiveNotifications().length);
	}
}
