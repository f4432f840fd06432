/*
 * Calls the app's small helpers directly, with no screen, and checks each on ordinary, edge and
 * unparsable input.
 */
package com.zalrerel.hcm.askadoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalrerel.hcm.askadoctor.standard.util.CMValidate;
import com.zalrerel.hcm.askadoctor.standard.util.NoRepeatRandom;
import com.zalrerel.hcm.askadoctor.standard.util.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The small rules the screens rest on: numbers typed in the profile, dates shown, picks, e-mail. */
public class RulesTest extends AppTestBase {

	@Test
	public void stringToIntReadsTheLeadingWholeNumber() {
		// Leading spaces are skipped and reading stops at the first non-digit; text with no
		// digits, empty text and null all give 0.
		assertEquals(3, Utils.stringToInt("3 "));
		assertEquals(10, Utils.stringToInt("10.0"));
		assertEquals(1990, Utils.stringToInt(" 1990"));
		assertEquals(0, Utils.stringToInt(""));
		assertEquals(0, Utils.stringToInt("ft"));
		assertEquals(0, Utils.stringToInt(null));
	}

	@Test
	public void datesShowInEnglishAndUnparsedTextStays() {
		// Text that does not parse as a date comes back unchanged instead of failing.
		assertEquals("Mar 7, 2026 3:04 PM", Utils.getEnStringDateTime("2026-03-07 15:04:05"));
		assertEquals("Mar 7, 2026", Utils.getEnStringDate("2026-03-07"));
		assertEquals("yesterday", Utils.getEnStringDateTime("yesterday"));
		assertEquals("soon", Utils.getEnStringDate("soon"));
		// Only the shape is checked, since the time itself changes from run to run.
		assertTrue(Utils.getDefaultUTCTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void noRepeatRandomGivesEachValueOnceAndMinusOneForNone() {
		// Both bounds are included, so 2 to 6 gives five values; an empty range such as 0 to -1
		// gives -1.
		NoRepeatRandom random = new NoRepeatRandom(2, 6);
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 5; i++)
			assertTrue(seen.add(random.GetRandom()));
		assertEquals(new HashSet<Integer>(Arrays.asList(2, 3, 4, 5, 6)), seen);
		assertEquals(-1, new NoRepeatRandom(0, -1).GetRandom());
	}

	@Test
	public void emailIsCheckedAndMayBeEmptyOnlyWhenOptional() {
		EditText edit = new EditText(context());
		// With false, an empty field passes; with true, the field must hold an address. A domain
		// with no dot fails either way.
		assertTrue(CMValidate.isEmailAddress(edit, false));
		assertFalse(CMValidate.isEmailAddress(edit, true));
		edit.setText("ann.lee@mail.example");
		assertTrue(CMValidate.isEmailAddress(edit, true));
		edit.setText("ann.lee@mail");
		assertFalse(CMValidate.isEmailAddress(edit, false));
	}
}
