package net.braterel.percentile.v2.percentile.data;

import ch.elexis.data.Patient;

import net.braterel.percentile.v2.percentile.tools.Format;

/**
 * What the charts need of a patient beyond the measurements: the age correction in days (for
 * children born early) and the heights of mother and father.
 */
public class PercentilePatient extends PercentilePersistentObject {
	/**
	 * One row per patient, found by PATIENT_ID.
	 */
	public static final String TABLENAME = "net_braterel_percentile_patient";

	public static final String FLD_PATIENT_ID     = "PATIENT_ID";
	public static final String FLD_AGE_CORRECTION = "AGE_CORRECTION";
	public static final String FLD_LEN_MOTHER     = "LEN_MOTHER";
	public static final String FLD_LEN_FATHER     = "LEN_FATHER";

	static {
		addMapping(TABLENAME, FLD_PATIENT_ID, FLD_AGE_CORRECTION, FLD_LEN_MOTHER, FLD_LEN_FATHER);
		// VARCHAR(11) holds any int as text; -2147483648 has 11 characters.
		createTable(TABLENAME, "CREATE TABLE IF NOT EXISTS " + TABLENAME + "(" //$NON-NLS-1$
			+ "ID VARCHAR(25) primary key," + FLD_PATIENT_ID + " VARCHAR(25)," + FLD_AGE_CORRECTION + " VARCHAR(11)," //$NON-NLS-1$
			+ FLD_LEN_MOTHER + " VARCHAR(11)," + FLD_LEN_FATHER + " VARCHAR(11),lastupdate BIGINT,deleted CHAR(1) default '0');" //$NON-NLS-1$
			+ "CREATE INDEX IF NOT EXISTS " + TABLENAME + "_idx1 on " + TABLENAME + "(" + FLD_PATIENT_ID + ");"); //$NON-NLS-1$
	}

	public PercentilePatient(final Patient patient){
		// Makes the row with a new ID before the patient is set.
		create(null);
		set(FLD_PATIENT_ID, patient.getId());
	}

	private PercentilePatient(final String id){
		super(id);
	}

	public static PercentilePatient load(final String id){
		return new PercentilePatient(id);
	}

	/**
	 * @return the correction in days, null when none is set
	 */
	public Integer getAgeCorrectionInDays(){
		return Format.getInteger(get(FLD_AGE_CORRECTION));
	}

	/**
	 * Stored as decimal text; getAgeCorrectionInDays reads it back as an Integer.
	 */
	public void setAgeCorrectionInDays(final int days){
		set(FLD_AGE_CORRECTION, Integer.toString(days));
	}

	/**
	 * @return the correction in years of 365 days, null when none is set
	 */
	public Double getAgeCorrectionInYears(){
		// Example: 73 days give 0.2 years.
		Integer days = getAgeCorrectionInDays();
		return days == null ? null : days / 365d;
	}

	public Integer getLenMotherInCm(){
		return Format.getInteger(get(FLD_LEN_MOTHER));
	}

	/**
	 * Whole centimetres.
	 */
	public void setLenMotherInCm(final int lenInCm){
		set(FLD_LEN_MOTHER, Integer.toString(lenInCm));
	}

	public Integer getLenFatherInCm(){
		return Format.getInteger(get(FLD_LEN_FATHER));
	}

	public void setLenFatherInCm(final int lenInCm){
		set(FLD_LEN_FATHER, Integer.toString(lenInCm));
	}

	@Override
	public String getLabel(){
		return get(FLD_PATIENT_ID);
	}

	@Override
	protected String getTableName(){
		return TABLENAME;
	}
}
