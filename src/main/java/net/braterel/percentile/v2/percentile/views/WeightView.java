/*
 * Draws the body-weight chart by supplying AbstractGraphicalView with its labels, title, export
 * filename, tooltip text and data. The source note switches between the 0–5 and 5–18 texts with
 * the month selection.
 */
package net.braterel.percentile.v2.percentile.views;

import java.text.MessageFormat;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.archie.PercentilePatientData;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeriesCollection;

public class WeightView extends AbstractGraphicalView {
	public static final String ID = "net.braterel.percentile.v2.percentile.views.WeightView"; //$NON-NLS-1$
	
	JFreeChart chart;
	
	@Override
	protected String getRangeAxisLabel() {
		return Messages.WeightView_yaxis;
	}
	
	@Override
	protected String getChartTitle() {
		return Messages.WeightView_title;
	}
	
	@Override
	public String getExportFilename() {
		return Messages.WeightView_filename;
	}
	
	@Override
	protected String getQuellennachweis() {
		// The month scale takes the 0–5 source text; otherwise the 5–18 text is returned.
		if( isMonthSelected() ){
			return Messages.AbstractGraphicalView_source_left_0_5;
		}
		return Messages.AbstractGraphicalView_source_left_5_18;
	}
	
	@Override
	public String getViewID() {
		return ID;
	}
	
	@Override
	protected String getToolTip(String xStr, String yStr) {
		return MessageFormat.format(Messages.WeightView_tooltip, xStr, yStr);
	}
	
	@Override
	public void reloadData() {
		// Reference curves come from the key "WEIGHT" for the patient's sex, paired with
		// WEIGHT_INDEX so that both series describe the same measure.
		XYSeriesCollection weightDataset = getReferenceSeries(getSex(), "WEIGHT");
		setData(weightDataset, getPatientSeries(PercentilePatientData.WEIGHT_INDEX));
	}
}
