/*
 * Expects validateIdCard18 to accept an ID only when it has 17 digits and a last character that
 * matches their check, with X in either case. The birth date in those digits must exist and fall
 * between 1900 and today. Other lengths, a letter among the digits and empty text are refused.
 */
package cn.galvomex.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 18-digit ID check the registration and bind-ID screens rest on. */
public class IdcardUtilsTest {

	@Test
	public void acceptsRealDatesWithTheirCheckCharacter() {
		assertTrue(IdcardUtils.validateIdCard18("110105199003071239"));
		assertTrue(IdcardUtils.validateIdCard18("11010519491231002X"));
		assertTrue(IdcardUtils.validateIdCard18("11010519491231002x"));
		assertTrue(IdcardUtils.validateIdCard18("440301200002291237")); // leap day
		assertTrue(IdcardUtils.validateIdCard18("11010519000101001X")); // first accepted year
	}

	@Test
	public void rejectsAWrongCheckCharacter() {
		// Each ID is an accepted one from the test above with only its last character changed (9
		// to 0, X to 1), so only the check character can refuse it.
		assertFalse(IdcardUtils.validateIdCard18("110105199003071230"));
		assertFalse(IdcardUtils.validateIdCard18("110105194912310021"));
	}

	@Test
	public void rejectsDatesThatAreNotRealOrOutOfRange() {
		// 2001 is not a leap year, so its 29 February does not exist, while 2000's, accepted
		// above, does.
		assertFalse(IdcardUtils.validateIdCard18("110105200102290010")); // 2001-02-29
		assertFalse(IdcardUtils.validateIdCard18("110105199013010018")); // month 13
		assertFalse(IdcardUtils.validateIdCard18("110105189912310015")); // before 1900
		assertFalse(IdcardUtils.validateIdCard18("110105209901010012")); // in the future
	}

	@Test
	public void rejectsOtherShapes() {
		assertFalse(IdcardUtils.validateIdCard18("11010519900307123"));
		assertFalse(IdcardUtils.validateIdCard18("1101051990030712390"));
		assertFalse(IdcardUtils.validateIdCard18("11010519900307A239"));
		assertFalse(IdcardUtils.validateIdCard18(""));
	}
}
