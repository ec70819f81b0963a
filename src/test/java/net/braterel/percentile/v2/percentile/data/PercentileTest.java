/*
 * Follows the stored BMI and growth rates of one patient's measurements through adding, editing,
 * clearing a length, deleting and moving a date; the expected rates are centimetres gained per
 * year against the previous measurement with a length.
 */
package net.braterel.percentile.v2.percentile.data;

import static org.junit.Assert.assertEquals;

import ch.elexis.data.Patient;
import ch.rgw.tools.TimeTool;

import net.braterel.percentile.v2.percentile.tools.Format;

import org.junit.Test;

public class PercentileTest {

	/** As EditPercentileDialog stores a measurement. */
	static Percentile measure(Patient patient, String date, Double lengthInCm, Double weightInKg){
		// setLengthInCm recomputes all the patient's growth rates and setWeightInKg sets the BMI
		// last, so both end up from the final values.
		Percentile percentile = new Percentile(patient);
		percentile.setDate(new TimeTool(date).getTime());
		percentile.setLengthInCm(lengthInCm);
		percentile.setWeightInKg(weightInKg);
		return percentile;
	}

	@Test
	public void bmiAndGrowthRatesFollowNewEditedAndDeletedMeasurements(){
		Patient patient = new Patient("Wachs", "Tum", "01.01.2020", "m");
		Percentile first = measure(patient, "15.01.2021", 80d, 10d);
		Percentile last = measure(patient, "15.01.2022", 92d, 13d);
		assertEquals(Format.toString(10 / 0.64), first.get(Percentile.FLD_BMI));
		assertEquals("", first.get(Percentile.FLD_GROWTHRATE));
		// 92 - 80 = 12 cm over one year; the first has no earlier measurement, so its rate is
		// empty.
		assertEquals("12", last.get(Percentile.FLD_GROWTHRATE));

		Percentile between = measure(patient, "15.07.2021", 83d, 11d);
		assertEquals("6", between.get(Percentile.FLD_GROWTHRATE));
		assertEquals("18", last.get(Percentile.FLD_GROWTHRATE));

		first.setLengthInCm(81d);
		assertEquals(Format.toString(10 / (0.81 * 0.81)), first.get(Percentile.FLD_BMI));
		assertEquals("4", between.get(Percentile.FLD_GROWTHRATE));

		// a measurement without length is passed over
		between.setLengthInCm(null);
		assertEquals("", between.get(Percentile.FLD_BMI));
		assertEquals("11", last.get(Percentile.FLD_GROWTHRATE));
		between.setLengthInCm(83d);

		between.delete();
		assertEquals("11", last.get(Percentile.FLD_GROWTHRATE));
		last.setDate(new TimeTool("15.01.2020").getTime());
		assertEquals("", last.get(Percentile.FLD_GROWTHRATE));
		// last now comes first with no earlier length; first measures 81 against 92 a year before,
		// giving -11.
		assertEquals(Format.toString(-11d), first.get(Percentile.FLD_GROWTHRATE));
	}
}
