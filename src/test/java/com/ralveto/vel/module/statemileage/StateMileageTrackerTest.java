/*
 * Checks that StateMileageTracker.getState picks the state or province code, ON or VA here, out of
 * a multi-line address and returns null when none matches.
 */
package com.ralveto.vel.module.statemileage;

import com.ralveto.vel.domain.State;

import org.junit.Assert;
import org.junit.Test;

public class StateMileageTrackerTest {

	@Test
	public void testGetState() {
		Assert.assertSame(State.ON, StateMileageTracker.getState(" 100 Example Ave\nSampletown, ON A1A 1A1, Canada"));
		Assert.assertSame(State.VA, StateMileageTracker.getState("\n200 Sample Way\nExampleville, VA 20000"));
		Assert.assertNull(StateMileageTracker.getState(" Calle Ejemplo 100-200\nMuestra, Ejemplo, Ciudad de M\u00e9xico, D.F., Mexico"));
	}

}
