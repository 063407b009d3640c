/*
 * Checks that SimpleVibro rejects a null Activity and passes its calls through to the system
 * vibrator, using Robolectric's ShadowVibrator to set capabilities and read back what was played.
 */
package com.velnonia.simplevibrolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SimpleVibroTest {

	@Test
	public void simpleVibroRefusesNoActivityAndDrivesTheVibrator() throws Exception {
		try {
			new SimpleVibro(null);
			fail();
		} catch (Exception e) {
			assertEquals("Activity must be not null!", e.getMessage());
		}

		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		SimpleVibro vibro = new SimpleVibro(game);
		ShadowVibrator vibrator = shadowOf((Vibrator) game.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
		// HasVibro and HasAmplitudeControl must report what the vibrator service says, here no
		// vibrator but amplitude control.
		vibrator.setHasVibrator(false);
		vibrator.setHasAmplitudeControl(true);
		assertFalse(vibro.HasVibro());
		assertTrue(vibro.HasAmplitudeControl());

		// OneShot must still vibrate even though hasVibrator is false.
		vibro.OneShot(300, 128);
		assertTrue(vibrator.isVibrating());
		assertEquals(300, vibrator.getMilliseconds());

		// Timings and amplitudes have the same length, one amplitude per segment.
		vibro.Sequence(new long[] {0, 200, 100, 400}, new int[] {0, 255, 0, 128});
		assertArrayEquals(new long[] {0, 200, 100, 400}, vibrator.getPattern());
		// A repeat of -1 means the pattern plays once, and the amplitudes are not checked here.
		assertEquals(-1, vibrator.getRepeat());

		vibro.Cancel();
		assertTrue(vibrator.isCancelled());
		assertFalse(vibrator.isVibrating());
	}
}
