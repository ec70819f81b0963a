package net.braterel.percentile.v2.percentile.archie;

import ch.elexis.core.data.events.ElexisEventDispatcher;
import ch.elexis.data.Patient;
import ch.elexis.data.Query;
import ch.rgw.tools.TimeTool;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.data.Percentile;
import net.braterel.percentile.v2.percentile.data.PercentilePatient;
import net.braterel.percentile.v2.percentile.tools.Format;

/**
 * The data of the patient selected when this object is made: ages, age correction and the
 * measurements as rows for the charts.
 */
public class PercentilePatientData {
	/**
	 * Column indices of the rows from getArrayList. Column 0 is the age.
	 */
	public static final int WEIGHT_INDEX = 1;
	public static final int LENGTH_INDEX = 2;
	public static final int HEAD_INDEX   = 3;
	public static final int BMI_INDEX    = 4;
	public static final int GROWTH_INDEX = 5;

	/**
	 * Fixed when the object is made; selecting another patient later does not change this object.
	 */
	private final Patient patient = ElexisEventDispatcher.getSelectedPatient();

	/**
	 * @return the selected patient's record, made if missing; null when no patient is selected
	 */
	public PercentilePatient getPercentilePatient(){
		if (patient == null) {
			return null;
		}
		// Every call queries again. Without a record, a new one is made, so even reading the age
		// correction can create a row.
		Query<PercentilePatient> query = new Query<PercentilePatient>(PercentilePatient.class);
		query.add(PercentilePatient.FLD_PATIENT_ID, "=", patient.getId()); //$NON-NLS-1$
		List<PercentilePatient> list = query.execute();
		return list.isEmpty() ? new PercentilePatient(patient) : list.get(0);
	}

	/**
	 * @return the age correction in days, 0 when none is set
	 */
	public int getAgeCorrectionInDays(){
		PercentilePatient percentilePatient = getPercentilePatient();
		Integer days = percentilePatient == null ? null : percentilePatient.getAgeCorrectionInDays();
		return days == null ? 0 : days;
	}

	public String getAgeInYearMonthDayStr(){
		return getAgeStr(0);
	}

	/**
	 * @return the age less the age correction
	 */
	public String getCorrectedAgeInYearMonthDayStr(){
		return getAgeStr(getAgeCorrectionInDays());
	}

	/**
	 * A correction moves the birth date later by that many days, which makes the age smaller.
	 */
	private String getAgeStr(final int correctionInDays){
		if (patient == null) {
			return null;
		}
		// TimeTool months count from 0, hence the +1. Example: birth 3 years and 10 days ago with
		// a 10-day correction gives 3 years, 0 months, 0 days.
		TimeTool birth = new TimeTool(patient.getGeburtsdatum());
		Period age = Period.between(
			LocalDate.of(birth.get(TimeTool.YEAR), birth.get(TimeTool.MONTH) + 1, birth.get(TimeTool.DAY_OF_MONTH))
				.plusDays(correctionInDays), LocalDate.now());
		return MessageFormat.format(Messages.PercentilePatientData_AlterskorrekturInJahrMonatTag, age.getYears(),
			age.getMonths(), age.getDays());
	}

	/**
	 * @return a row per measurement by date: column 0 the age in years (of 365 days) at the
	 *         measurement, then the values at the *_INDEX columns, null where missing
	 */
	public ArrayList<Comparable<?>[]> getArrayList(){
		ArrayList<Comparable<?>[]> rows = new ArrayList<Comparable<?>[]>();
		if (patient == null) {
			return rows;
		}
		TimeTool birth = new TimeTool(patient.getGeburtsdatum());
		Query<Percentile> query = new Query<Percentile>(Percentile.class);
		query.add(Percentile.FLD_PATIENT_ID, "=", patient.getId()); //$NON-NLS-1$
		// Ascending by date, so the rows run from the oldest measurement.
		query.orderBy(false, Percentile.FLD_DATE);
		for (Percentile percentile : query.execute()) {
			// Six columns: the age and the five values.
			Comparable<?>[] row = new Comparable<?>[GROWTH_INDEX + 1];
			// Days divided by 365. A measurement 365 days after birth gives 1.0, and 730 days
			// gives 2.0 even across a leap day.
			row[0] = birth.daysTo(new TimeTool(percentile.getDateText())) / 365d;
			row[WEIGHT_INDEX] = percentile.getWeightInKg();
			row[LENGTH_INDEX] = percentile.getLengthInCm();
			row[HEAD_INDEX] = percentile.getHeadPerimeterInCm();
			row[BMI_INDEX] = Format.getDouble(percentile.get(Percentile.FLD_BMI));
			row[GROWTH_INDEX] = Format.getDouble(percentile.get(Percentile.FLD_GROWTHRATE));
			rows.add(row);
		}
		return rows;
	}
}
