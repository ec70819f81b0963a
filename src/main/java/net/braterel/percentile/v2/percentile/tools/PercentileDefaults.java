package net.braterel.percentile.v2.percentile.tools;

import java.text.DecimalFormat;

import net.braterel.percentile.v2.percentile.test.PercentileLogAxis;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;

/**
 * Axis and tick-unit settings shared by the percentile charts.
 */
public class PercentileDefaults {

	/**
	 * Returns a range axis with integer tick units, without axis line and
	 * without forcing zero into the auto range.
	 * 
	 * @param axisLabel
	 * @return
	 */
	public static NumberAxis getRangeAxis(String axisLabel){
		NumberAxis axis = new NumberAxis(axisLabel);
		axis.setAutoRangeIncludesZero(false);
		axis.setAxisLineVisible(false);
		axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		return axis;
	}
	
	/**
	 * Returns an age (domain) axis without axis line.
	 * 
	 * @param axisLabel
	 * @param isMonth - age axis in months (0 - 62) instead of years (1 - 19)
	 * @param isLogarithmic - currently ignored, the axis is always linear
	 * @return
	 */	
	public static ValueAxis getDomainAxis(String axisLabel, boolean isMonth, boolean isLogarithmic){
		
		ValueAxis ageaxis = new NumberAxis(axisLabel);
		isLogarithmic = false;
		if (isLogarithmic) {
			ageaxis = new PercentileLogAxis(axisLabel);
			((PercentileLogAxis) ageaxis).setBase(1.2);
		} else {
			((NumberAxis) ageaxis).setAutoRangeIncludesZero(false);
		}
		// Leaves 10% of the range as empty space above the upper bound.
		ageaxis.setUpperMargin(.1);
		ageaxis.setAxisLineVisible(false);	
		
		if (isMonth) {
			// 62 months, just past the largest 60-month tick, so that tick stays inside the range.
			ageaxis.setRange(0, 62);
			ageaxis.setStandardTickUnits(PercentileDefaults.getMonthTickUnits());
		} else {
			// 19, so the 18-year tick lies inside the range.
			ageaxis.setRange(1, 19);
			ageaxis.setStandardTickUnits(PercentileDefaults.getYearTickUnits());
		}
		
		return ageaxis;
	}	
	
	public static TickUnitSource getMonthTickUnits() {
		TickUnits units = new TickUnits();
		DecimalFormat df0 = new DecimalFormat("0");  //$NON-NLS-1$
		
		// Whole years expressed in months, 12 to 60; the axis picks the smallest unit whose labels
		// fit. Each unit has a minor tick count of 3.
		units.add(new NumberTickUnit(12, df0, 3));
		units.add(new NumberTickUnit(24, df0, 3));		
		units.add(new NumberTickUnit(36, df0, 3));
		units.add(new NumberTickUnit(48, df0, 3));
		units.add(new NumberTickUnit(60, df0, 3));
		return units;
	}
	
	private static TickUnitSource getYearTickUnits() {
		TickUnits units = new TickUnits();
		DecimalFormat df0 = new DecimalFormat("0");  //$NON-NLS-1$
		
		// Every whole-year step from 1 to 18; the axis chooses the smallest step whose labels fit.
		units.add(new NumberTickUnit(1, df0, 1));
		units.add(new NumberTickUnit(2, df0, 1));		
		units.add(new NumberTickUnit(3, df0, 1));
		units.add(new NumberTickUnit(4, df0, 1));
		units.add(new NumberTickUnit(5, df0, 1));
		units.add(new NumberTickUnit(6, df0, 1));
		units.add(new NumberTickUnit(7, df0, 1));
		units.add(new NumberTickUnit(8, df0, 1));		
		units.add(new NumberTickUnit(9, df0, 1));
		units.add(new NumberTickUnit(10, df0, 1));
		units.add(new NumberTickUnit(11, df0, 1));
		units.add(new NumberTickUnit(12, df0, 1));
		units.add(new NumberTickUnit(13, df0, 1));
		units.add(new NumberTickUnit(14, df0, 1));		
		units.add(new NumberTickUnit(15, df0, 1));
		units.add(new NumberTickUnit(16, df0, 1));
		units.add(new NumberTickUnit(17, df0, 1));
		units.add(new NumberTickUnit(18, df0, 1));		
		return units;
	}	
	
}
