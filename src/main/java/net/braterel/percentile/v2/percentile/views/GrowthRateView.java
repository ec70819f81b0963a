/*
 * Shows the patient's growth-rate values over the "GROWTH" reference curves in year units only.
 * isMonthSelected always returns false, so the reference cut-off, the patient x values and the
 * age-correction band all use years. The domain is fixed to 2–19 years.
 */
package net.braterel.percentile.v2.percentile.views;

import java.text.MessageFormat;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.archie.PercentilePatientData;
import net.braterel.percentile.v2.percentile.tools.PercentileDefaults;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.xy.XYSeriesCollection;

public class GrowthRateView extends AbstractGraphicalView  { 
	
	/**
	 * View identifier returned by getViewID.
	 */
	public static final String ID = "net.braterel.percentile.v2.percentile.views.GrowthRateView"; //$NON-NLS-1$

	protected String getChartTitle() {
		return Messages.GrowthRateView_title;
	}

	public String getExportFilename() {
		return Messages.GrowthRateView_filename;
	}

	@Override
	protected String getToolTip(String datum, String percentil) {
		return MessageFormat.format(Messages.GrowthRateView_tooltip, datum, percentil);
	}

	// the ID of this view
	public String getViewID() {
		return GrowthRateView.ID;
	}
	

	protected String getQuellennachweis() {
		return Messages.AbstractGraphicalView_source_left_head;
	}
	
	@Override
	protected String getRangeAxisLabel() {
		return Messages.GrowthRateView_yaxis; 
	}

	@Override
	protected ValueAxis getDomainAxis() {
		// isMonthSelected is false here, so the axis is built in years and the range is always
		// 2–19; the month branch is not reached in this class.
		ValueAxis retval = PercentileDefaults.getDomainAxis(getDomainAxisLabel(), isMonthSelected(), isMonthSelected());
		if(isMonthSelected()){
			retval.setRange(24,62);
		}
		else{
			retval.setRange(2,19);
		}
		return retval;
	}

	@Override
	protected boolean isMonthSelected() {
		return false;
	}

	protected void reloadData(){
		// Pairs the "GROWTH" reference table with the patient's growth column and hands both to
		// setData.
		XYSeriesCollection scr = getReferenceSeries(getSex(),"GROWTH");
		XYSeriesCollection scp = getPatientSeries(PercentilePatientData.GROWTH_INDEX);
		setData(scr, scp);

	}
}
