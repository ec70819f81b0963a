package net.braterel.percentile.v2.percentile.archie;

import ch.elexis.data.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.braterel.percentile.v2.percentile.data.PercentileReference;
import net.braterel.percentile.v2.percentile.tools.Format;

/**
 * The reference curves of one measure as rows: column 0 the age in months, columns 1 to 7 the 3rd,
 * 10th, 25th, 50th, 75th, 90th and 97th percentile.
 */
public class PercentileReferenceData {
	/**
	 * Its length sets the row width: the age and the seven percentiles.
	 */
	private static final String[] HEADINGS = {
		"Alter (Monate)", "3", "10", "25", "50", "75", "90", "97" //$NON-NLS-1$
	};
	private static final int[] SERIES_INDICES = {
		1, 2, 3, 4, 5, 6, 7
	};

	/**
	 * @param sex "m" or "f"
	 * @param type WEIGHT, LENGTH, HEAD, BMI or GROWTH
	 * @return the rows by age
	 */
	public ArrayList<Comparable<?>[]> getArrayList(final String sex, final String type){
		// The query has no order; the rows are sorted after reading.
		Query<PercentileReference> query = new Query<PercentileReference>(PercentileReference.class);
		query.add(PercentileReference.FLD_SEX, "=", sex); //$NON-NLS-1$
		query.add(PercentileReference.FLD_TYPE, "=", type); //$NON-NLS-1$
		ArrayList<Comparable<?>[]> rows = new ArrayList<Comparable<?>[]>();
		for (PercentileReference reference : query.execute()) {
			Comparable<?>[] row = new Comparable<?>[HEADINGS.length];
			row[0] = Format.getDouble(reference.get(PercentileReference.FLD_AGE_IN_MONTH));
			// Column i + 1 takes the i-th of P3 to P97, in the order of FLD_PERCENTILES.
			for (int i = 0; i < PercentileReference.FLD_PERCENTILES.length; i++) {
				row[i + 1] = Format.getDouble(reference.get(PercentileReference.FLD_PERCENTILES[i]));
			}
			rows.add(row);
		}
		// Sorted by numeric age, since ages are stored as text and a text order would put "12"
		// before "6".
		rows.sort(Comparator.comparing(row -> (Double) row[0]));
		return rows;
	}

	/**
	 * @return the column titles; those of the percentile columns label the curves
	 */
	public List<String> createHeadings(){
		// A fixed-size view of the shared array; callers must not change it.
		return Arrays.asList(HEADINGS);
	}

	/**
	 * @return the indices of the seven percentile columns, from P3 to P97
	 */
	public int[] getSeriesIndices(){
		// The shared array itself; callers must not change it.
		return SERIES_INDICES;
	}
}
