/*
 * Shows the selected patient's BMI values over the BMI reference curves for the patient's sex. The
 * source text and the fixed y range both follow the shared month/year toggle.
 */
package net.braterel.percentile.v2.percentile.views;

import java.text.MessageFormat;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.archie.PercentilePatientData;
import net.braterel.percentile.v2.percentile.tools.PercentileDefaults;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Body-Mass-Index Plot
 */
public class BMIView extends AbstractGraphicalView {

	/**
	 * View identifier returned by getViewID.
	 */
	public static final String ID = "net.braterel.percentile.v2.percentile.views.BMIView"; //$NON-NLS-1$

	@Override
	protected String getRangeAxisLabel() {
		return Messages.BMIView_yaxis;
	}

	@Override
	protected String getChartTitle() {
		return Messages.BMIView_title;
	}

	@Override
	public String getExportFilename() {
		return Messages.BMIView_filename;
	}

	@Override
	protected String getQuellennachweis() {
		// Month view uses the source text for ages 0–5 and year view uses the one for ages 5–18.
		if (isMonthSelected()) {
			return Messages.AbstractGraphicalView_source_left_0_5;
		} else {
			return Messages.AbstractGraphicalView_source_left_5_18;
		}
	}
	
	//override for limits
	protected NumberAxis getRangeAxis(){
		// Fixes the y range to 11–20.5 only in month view; year view keeps the range from
		// PercentileDefaults.
		NumberAxis retval = PercentileDefaults.getRangeAxis(getRangeAxisLabel()); 
		if(isMonthSelected()){
			retval.setRange(11,20.5);
		}
		return retval;
	}
	
	// the ID of this view
	public String getViewID() {
		return BMIView.ID;
	}

	@Override
	protected String getToolTip(String datumx, String datumy) {
		return MessageFormat.format(Messages.BMIView_tooltip, datumx, datumy);
	}

	public void reloadData() {
		// Pairs the "BMI" reference table with the patient's BMI column and hands both to setData.
		XYSeriesCollection scr = getReferenceSeries(getSex(),"BMI");
		XYSeriesCollection scp = getPatientSeries(PercentilePatientData.BMI_INDEX);
		setData(scr, scp);

	}
}
