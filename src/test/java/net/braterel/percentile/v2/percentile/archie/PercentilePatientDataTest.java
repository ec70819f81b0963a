/*
 * Checks PercentilePatientData with a patient selected through TestHost and with the selection
 * cleared: ages with and without the correction, the record made on demand, and the measurement
 * rows.
 */
package net.braterel.percentile.v2.percentile.archie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.elexis.core.data.events.ElexisEventDispatcher;
import ch.elexis.data.Patient;
import ch.rgw.tools.TimeTool;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.TestHost;
import net.braterel.percentile.v2.percentile.data.Percentile;

import org.junit.Test;

public class PercentilePatientDataTest {

	private static Date date(LocalDate date){
		return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	@Test
	public void agesCorrectionAndMeasurementsOfTheSelectedPatient(){
		LocalDate birth = LocalDate.now().minusYears(3).minusDays(10);
		Patient patient = new Patient("Alt", "Er", new TimeTool(date(birth).getTime()).toString(TimeTool.DATE_GER), "w");
		TestHost.select(patient);
		// The selected patient is read when the object is constructed, so it must be made after
		// select.
		PercentilePatientData data = new PercentilePatientData();
		assertEquals(0, data.getAgeCorrectionInDays());
		// No record exists yet, so a new one with no correction is made; days read 0 but years
		// stay null.
		assertNull(data.getPercentilePatient().getAgeCorrectionInYears());
		String age = Messages.PercentilePatientData_AlterskorrekturInJahrMonatTag;
		assertEquals(MessageFormat.format(age, 3, 0, 10), data.getAgeInYearMonthDayStr());

		data.getPercentilePatient().setAgeCorrectionInDays(10);
		assertEquals(10, new PercentilePatientData().getAgeCorrectionInDays());
		// The ten correction days move the birth date forward by ten days, taking them off the
		// corrected age only.
		assertEquals(MessageFormat.format(age, 3, 0, 0), data.getCorrectedAgeInYearMonthDayStr());
		assertEquals(MessageFormat.format(age, 3, 0, 10), data.getAgeInYearMonthDayStr());

		Percentile percentile = new Percentile(patient);
		// Exactly 365 days after birth, so column 0 is 365 / 365 = 1.0.
		percentile.setDate(date(birth.plusDays(365)));
		percentile.setWeightInKg(9.5);
		List<Comparable<?>[]> rows = data.getArrayList();
		assertEquals(1, rows.size());
		assertEquals(1d, rows.get(0)[0]);
		assertEquals(9.5, rows.get(0)[PercentilePatientData.WEIGHT_INDEX]);
		assertNull(rows.get(0)[PercentilePatientData.LENGTH_INDEX]);
	}

	@Test
	public void noPatientSelected(){
		// With no selected patient each method takes its null branch.
		ElexisEventDispatcher.clearSelection(Patient.class);
		PercentilePatientData data = new PercentilePatientData();
		assertNull(data.getPercentilePatient());
		assertEquals(0, data.getAgeCorrectionInDays());
		assertNull(data.getAgeInYearMonthDayStr());
		assertTrue(data.getArrayList().isEmpty());
	}
}
