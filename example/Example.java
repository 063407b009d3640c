/*
 * Runs one end-to-end scenario under Robolectric. The game's createService call schedules two
 * notifications, then the main looper and a built service play Android's part, and a polling loop
 * waits for both notifications to appear. It then removes one notification and prints what is
 * still shown and the saved "data" preference. Last, it drives SimpleVibro through a one-shot, a
 * sequence and a cancel, and prints what the shadow vibrator recorded.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.talrolix.notificationservice.NotificationActivity;
import com.talrolix.notificationservice.NotificationService;
import com.velnonia.simplevibrolibrary.SimpleVibro;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Stands in for the game, which is not part of this project, and plays Android's part, with
 * Robolectric standing in for the device. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// A count, then 14 fields per notification in NotificationParams order: entry 1 waits 1 s
		// with icons, sound, lights and vibration, and entry 2 waits 2 s with empty icons and
		// everything off.
		String data = "2;"
				+ "1;1;Supplies ready;Supplies;Your supplies are ready;true;app_notification;notification1_64;true;true;-65536;500;1000;-16711936;"
				+ "2;2;Raid soon;Raid;The raid starts soon;false;;;false;false;0;0;0;0;";

		// The game's call.
		NotificationActivity.instance().createService(game, data, game.getClass().getName());

		// Android's part: deliver the broadcasts, start the service that was asked for, wait for the delays.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the Intent that createService asked Android to start and runs it through create
		// and startCommand, with flags 0 and start id 1.
		Robolectric.buildService(NotificationService.class, shadowOf(game.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// The delays run in real time, so this polls every 50 ms until both notifications show or
		// 5 s pass.
		for (long end = System.currentTimeMillis() + 5000; manager.getActiveNotifications().length < 2
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		System.out.println("Shown:");
		print(game, manager);

		// After this, print should list only id 2, and the saved data should no longer hold entry
		// 1.
		NotificationActivity.instance().removeNotification(game, 1);
		System.out.println("After removeNotification(1), shown:");
		print(game, manager);
		System.out.println("Saved data: " + PreferenceManager.getDefaultSharedPreferences(game).getString("data", ""));

		// The game's other call.
		SimpleVibro vibro = new SimpleVibro(game);
		ShadowVibrator vibrator = shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE));
		vibro.OneShot(300, 128);
		System.out.println("OneShot(300, 128): vibrating " + vibrator.isVibrating() + " for " + vibrator.getMilliseconds() + " ms");
		vibro.Sequence(new long[] {0, 200, 100, 400}, new int[] {0, 255, 0, 128});
		System.out.println("Sequence: vibrating " + vibrator.isVibrating() + " with timings " + Arrays.toString(vibrator.getPattern())
				+ ", repeat " + vibrator.getRepeat());
		vibro.Cancel();
		System.out.println("Cancel: cancelled " + vibrator.isCancelled() + ", vibrating " + vibrator.isVibrating());
	}

	private static void print(Activity game, NotificationManager manager) {
		for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications()) {
			Notification n = shown.getNotification();
			// Prints the small icon's resource entry name rather than its number.
			System.out.println("  id " + shown.getId() + ": title \"" + n.extras.getString(Notification.EXTRA_TITLE)
					+ "\", text \"" + n.extras.getString(Notification.EXTRA_TEXT) + "\", small icon "
					+ game.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
		}
	}
}
