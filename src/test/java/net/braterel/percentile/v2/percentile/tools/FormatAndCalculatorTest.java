/*
 * Checks how Format parses typed numbers and how Calculator works out BMI and growth rate,
 * including the null results for missing or unusable input.
 */
package net.braterel.percentile.v2.percentile.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.rgw.tools.TimeTool;

import org.junit.Test;

public class FormatAndCalculatorTest {

	@Test
	public void numbersAsTypedAndMeasuresWithoutValues(){
		assertEquals(1234.5, Format.getDouble("1'234,5"), 0);
		assertNull(Format.getDouble("zwölf"));
		assertNull(Format.getDouble(""));
		// The fraction is cut off, so -3.9 gives -3, not -4.
		assertEquals(Integer.valueOf(-3), Format.getInteger("-3.9"));

		assertNull(Calculator.getBMI(null, 110d));
		// A zero length gives 0 rather than a division by zero.
		assertEquals(0d, Calculator.getBMI(20d, 0d), 0);
		// 110 cm is 1.1 m, which squared is 1.21, so 20 kg give 20 / 1.21.
		assertEquals(20 / 1.21, Calculator.getBMI(20d, 110d), 1e-9);
		assertNull(Calculator.getGrowthRate(86d, null, new TimeTool("15.07.2021").getTime(), null));
		// only months count: 6 cm from January to July, whatever the days
		assertEquals(12d, Calculator.getGrowthRate(86d, 80d, new TimeTool("01.07.2021").getTime(),
			new TimeTool("31.01.2021").getTime()), 0);
		// two measurements in one month have no growth rate
		assertNull(Calculator.getGrowthRate(146d, 145.5d, new TimeTool("28.03.2026").getTime(),
			new TimeTool("15.03.2026").getTime()));
	}
}
