package net.braterel.percentile.v2.percentile.data;

import net.braterel.percentile.v2.percentile.tools.Format;

/**
 * One row of a reference table: the 3rd to 97th percentile of one measure (WEIGHT, LENGTH, HEAD,
 * BMI or GROWTH) for one sex ("m" or "f") at one age in months.
 */
public class PercentileReference extends PercentilePersistentObject {
	public static final String TABLENAME = "net_braterel_percentile_refdata";

	public static final String FLD_SEX          = "SEX";
	public static final String FLD_TYPE         = "TYPE";
	public static final String FLD_AGE_IN_MONTH = "AGE_MONTH";
	/**
	 * Column order of the percentile values; update() and PercentileReferenceData rely on it.
	 */
	public static final String[] FLD_PERCENTILES = {
		"P3", "P10", "P25", "P50", "P75", "P90", "P97"
	};

	static {
		// The percentile names must match FLD_PERCENTILES.
		addMapping(TABLENAME, FLD_SEX, FLD_TYPE, FLD_AGE_IN_MONTH, "P3", "P10", "P25", "P50", "P75", "P90", "P97");
		createTable(TABLENAME, "CREATE TABLE IF NOT EXISTS " + TABLENAME + "(" //$NON-NLS-1$
			+ "ID VARCHAR(25) primary key," + FLD_SEX + " CHAR(1)," + FLD_TYPE + " VARCHAR(10)," //$NON-NLS-1$
			+ FLD_AGE_IN_MONTH + " VARCHAR(10),P3 VARCHAR(10),P10 VARCHAR(10),P25 VARCHAR(10),P50 VARCHAR(10)," //$NON-NLS-1$
			+ "P75 VARCHAR(10),P90 VARCHAR(10),P97 VARCHAR(10),lastupdate BIGINT,deleted CHAR(1) default '0');" //$NON-NLS-1$
			+ "CREATE INDEX IF NOT EXISTS " + TABLENAME + "_idx1 on " + TABLENAME + "(" + FLD_SEX + "," + FLD_TYPE + ");"); //$NON-NLS-1$
	}

	/**
	 * Sets sex, type and age in one call, pairing the names and values by position. The percentile
	 * values are left empty until update().
	 */
	public PercentileReference(final String sex, final String type, final Double ageInMonth){
		create(null);
		set(new String[] {
			FLD_SEX, FLD_TYPE, FLD_AGE_IN_MONTH
		}, new String[] {
			sex, type, Format.toString(ageInMonth)
		});
	}

	private PercentileReference(final String id){
		super(id);
	}

	public static PercentileReference load(final String id){
		return new PercentileReference(id);
	}

	/**
	 * Stores the 3rd, 10th, 25th, 50th, 75th, 90th and 97th percentile; null leaves a value empty.
	 */
	public void update(final Double p3, final Double p10, final Double p25, final Double p50, final Double p75,
		final Double p90, final Double p97){
		Double[] values = {
			p3, p10, p25, p50, p75, p90, p97
		};
		// Each value is turned into text in the same position, so texts[i] goes to
		// FLD_PERCENTILES[i].
		String[] texts = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			texts[i] = Format.toString(values[i]);
		}
		set(FLD_PERCENTILES, texts);
	}

	@Override
	public String getLabel(){
		return get(FLD_TYPE) + " " + get(FLD_SEX) + " " + get(FLD_AGE_IN_MONTH);
	}

	@Override
	protected String getTableName(){
		return TABLENAME;
	}
}
