package net.braterel.percentile.v2.percentile.data;

import ch.elexis.data.Patient;
import ch.elexis.data.Query;
import ch.rgw.tools.TimeTool;

import java.util.Date;
import java.util.List;

import net.braterel.percentile.v2.percentile.tools.Calculator;
import net.braterel.percentile.v2.percentile.tools.Format;

/**
 * One measurement of a patient. The BMI follows from weight and length, the growth rate from the
 * length against the patient's previous measurement that has a length; both are stored beside the
 * measured values.
 */
public class Percentile extends PercentilePersistentObject {
	public static final String TABLENAME = "net_braterel_percentile_percentile";

	public static final String FLD_PATIENT_ID = "PATIENT_ID";
	public static final String FLD_DATE       = "DATE";
	public static final String FLD_WEIGHT     = "WEIGHT";
	public static final String FLD_LENGTH     = "LENGTH";
	public static final String FLD_HEAD       = "HEAD";
	public static final String FLD_BMI        = "BMI";
	public static final String FLD_GROWTHRATE = "GROWTHRATE";

	static {
		// Every column named here must also be in the create script below.
		addMapping(TABLENAME, FLD_PATIENT_ID, FLD_DATE + "=S:D:" + FLD_DATE, FLD_WEIGHT, FLD_LENGTH, FLD_HEAD, FLD_BMI,
			FLD_GROWTHRATE);
		// The index on patient and date serves the queries of one patient's measurements by date.
		createTable(TABLENAME, "CREATE TABLE IF NOT EXISTS " + TABLENAME + "(" //$NON-NLS-1$
			+ "ID VARCHAR(25) primary key," + FLD_PATIENT_ID + " VARCHAR(25)," + FLD_DATE + " VARCHAR(8)," //$NON-NLS-1$
			+ FLD_WEIGHT + " VARCHAR(10)," + FLD_LENGTH + " VARCHAR(10)," + FLD_HEAD + " VARCHAR(10)," + FLD_BMI //$NON-NLS-1$
			+ " VARCHAR(10)," + FLD_GROWTHRATE + " VARCHAR(10),lastupdate BIGINT,deleted CHAR(1) default '0');" //$NON-NLS-1$
			+ "CREATE INDEX IF NOT EXISTS " + TABLENAME + "_idx1 on " + TABLENAME + "(" + FLD_PATIENT_ID + "," + FLD_DATE + ");"); //$NON-NLS-1$
	}

	public Percentile(final Patient patient){
		// Makes the row with a new ID before the patient is set.
		create(null);
		set(FLD_PATIENT_ID, patient.getId());
	}

	private Percentile(final String id){
		super(id);
	}

	public static Percentile load(final String id){
		return new Percentile(id);
	}

	public Date getDate(){
		return Format.getDate(get(FLD_DATE));
	}

	/**
	 * Moving a measurement changes which one is previous to which, so all growth rates of the
	 * patient are computed anew.
	 */
	public void setDate(final Date date){
		set(FLD_DATE, new TimeTool(date.getTime()).toString(TimeTool.DATE_GER));
		// Runs after the date is stored, because the search for earlier measurements uses this
		// date.
		calculateGrowthRate(true);
	}

	/**
	 * @return the date as dd.MM.yyyy
	 */
	public String getDateText(){
		return get(FLD_DATE);
	}

	public Double getWeightInKg(){
		return Format.getDouble(get(FLD_WEIGHT));
	}

	/**
	 * Weight does not enter any growth rate, so only the BMI is computed again. Example: 10 kg and
	 * 80 cm give 10 / 0.64.
	 */
	public void setWeightInKg(final Double weightInKg){
		set(FLD_WEIGHT, Format.toString(weightInKg));
		set(FLD_BMI, Format.toString(Calculator.getBMI(getWeightInKg(), getLengthInCm())));
	}

	public Double getLengthInCm(){
		return Format.getDouble(get(FLD_LENGTH));
	}

	/**
	 * Updates the BMI and the growth rates of all the patient's measurements, which may rest on this
	 * length.
	 */
	public void setLengthInCm(final Double lengthInCm){
		set(FLD_LENGTH, Format.toString(lengthInCm));
		set(FLD_BMI, Format.toString(Calculator.getBMI(getWeightInKg(), getLengthInCm())));
		// Also runs when the length becomes null: this measurement's rate becomes empty, and the
		// later ones fall back to an earlier length.
		calculateGrowthRate(true);
	}

	public Double getHeadPerimeterInCm(){
		return Format.getDouble(get(FLD_HEAD));
	}

	public void setHeadPerimeterInCm(final Double headPerimeterInCm){
		set(FLD_HEAD, Format.toString(headPerimeterInCm));
	}

	/**
	 * Computes and stores the growth rate against the previous measurement with a length; empty when
	 * there is none. With all, the growth rates of all the patient's measurements are computed.
	 */
	public void calculateGrowthRate(final boolean all){
		// Each measurement is computed against stored lengths and dates only, so the order of the
		// loop does not matter.
		if (all) {
			for (Percentile percentile : queryPatient().execute()) {
				percentile.calculateGrowthRate(false);
			}
			return;
		}
		Query<Percentile> query = queryPatient();
		// Only strictly earlier dates count; a measurement on the same day is never the previous
		// one.
		query.add(FLD_DATE, "<", getDateText()); //$NON-NLS-1$
		query.add(FLD_LENGTH, "<>", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Descending by date, so the first hit is the nearest earlier measurement. Example: 80 cm
		// and then, a year later, 92 cm give 12.
		query.orderBy(true, FLD_DATE);
		List<Percentile> previous = query.execute();
		Double growthRate = null;
		if (!previous.isEmpty()) {
			growthRate = Calculator.getGrowthRate(getLengthInCm(), previous.get(0).getLengthInCm(), getDate(),
				previous.get(0).getDate());
		}
		set(FLD_GROWTHRATE, Format.toString(growthRate));
	}

	/**
	 * The growth rates that rested on this measurement are computed anew.
	 */
	@Override
	public boolean delete(){
		// Deleted first, so this measurement is no longer found as a previous one when the rates
		// are computed again.
		boolean deleted = super.delete();
		calculateGrowthRate(true);
		return deleted;
	}

	private Query<Percentile> queryPatient(){
		Query<Percentile> query = new Query<Percentile>(Percentile.class);
		query.add(FLD_PATIENT_ID, "=", get(FLD_PATIENT_ID)); //$NON-NLS-1$
		return query;
	}

	@Override
	public String getLabel(){
		return getDateText();
	}

	@Override
	protected String getTableName(){
		return TABLENAME;
	}
}
