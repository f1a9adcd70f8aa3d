/*
 * Checks that a server error code, looked up as the GroupActivityErrorCodes constant named ERROR
 * plus the number, leads to its string resource's text.
 */
package se.talmevia.api.json;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupActivityErrorCodesTest {

	private String message(int code) {
		Context context = RuntimeEnvironment.getApplication();
		return context.getString(GroupActivityErrorCodes.valueOf("ERROR" + code).getResourceId());
	}

	@Test
	public void errorCodeGivesItsMessage() {
		assertEquals("The booking clashes with another booking", message(1007));
		// Codes 1006 and 1018 share one message.
		assertEquals(message(1006), message(1018));
	}
}
