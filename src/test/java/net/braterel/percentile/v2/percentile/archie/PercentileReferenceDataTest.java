/*
 * Stores reference rows of two sexes and two measures, then checks that only the f LENGTH rows
 * come back, ordered by age, and that the series indices lead from headings to percentile columns.
 */
package net.braterel.percentile.v2.percentile.archie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import net.braterel.percentile.v2.percentile.data.PercentileReference;

import org.junit.Test;

public class PercentileReferenceDataTest {

	@Test
	public void rowsOfOneSexAndTypeByAge(){
		new PercentileReference("f", "LENGTH", 24d).update(80d, 82d, 84d, 86d, 88d, 90d, 92d);
		// Stored after the 24-month row, so row 0 being this one rests on the sort by age.
		new PercentileReference("f", "LENGTH", 12d).update(70d, 71d, 72.5, 74d, 75.5, 77d, 78d);
		new PercentileReference("m", "LENGTH", 12d).update(71d, 72d, 73d, 75d, 77d, 78d, 79d);
		new PercentileReference("f", "WEIGHT", 12d).update(7d, 7.5, 8d, 9d, 10d, 10.5, 11d);

		PercentileReferenceData data = new PercentileReferenceData();
		List<Comparable<?>[]> rows = data.getArrayList("f", "LENGTH");
		assertEquals(2, rows.size());
		assertArrayEquals(new Comparable<?>[] {
			12d, 70d, 71d, 72.5, 74d, 75.5, 77d, 78d
		}, rows.get(0));
		assertEquals(24d, rows.get(1)[0]);

		int[] series = data.getSeriesIndices();
		assertEquals(7, series.length);
		assertEquals("3", data.createHeadings().get(series[0]));
		assertEquals("50", data.createHeadings().get(series[3]));
		// series[3] is column 4, the P50 of the 24-month row.
		assertEquals(86d, rows.get(1)[series[3]]);
	}
}
