/*
 * Reflects over every public field of the game's R.drawable and checks that each id's resource
 * entry name matches the field name and that the drawable loads.
 */
package com.talrolix.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameDrawablesTest {

	@Test
	public void eachDrawableOfTheGamesRResolvesToItsNumber() throws Exception {
		Resources res = Fixtures.app().getResources();
		for (Field drawable : com.ralrevex.lastday.resources.R.drawable.class.getFields()) {
			// The fields are static, so getInt takes null.
			int id = drawable.getInt(null);
			assertEquals(drawable.getName(), res.getResourceEntryName(id));
			assertNotNull(res.getDrawable(id, null));
		}
	}
}
