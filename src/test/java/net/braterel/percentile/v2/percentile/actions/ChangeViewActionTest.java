/*
 * Runs two scale actions against each other; every constructed ChangeViewAction joins one static
 * list, so run sets the check marks across them, and with no views added nothing else happens.
 */
package net.braterel.percentile.v2.percentile.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChangeViewActionTest {

	@Test
	public void monthAndYearActAsOneChoice(){
		ChangeViewAction month = new ChangeViewAction("Monate", "", null);
		ChangeViewAction year = new ChangeViewAction("Jahre", "", null);
		month.setChecked(true);
		year.run();
		assertTrue(year.isChecked());
		assertFalse(month.isChecked());
		// a click on the checked one leaves it checked
		year.setChecked(false);
		year.run();
		assertTrue(year.isChecked());
		assertFalse(month.isChecked());
	}
}
