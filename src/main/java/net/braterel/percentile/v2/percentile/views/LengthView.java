/*
 * Draws the body-length chart by filling in the AbstractGraphicalView hooks: labels, title, export
 * filename, tooltip and data loading. The source note changes with the month/year selection, so
 * each age range shows its own source text.
 */
package net.braterel.percentile.v2.percentile.views;

import java.text.MessageFormat;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.archie.PercentilePatientData;

import org.jfree.data.xy.XYDataset;

public class LengthView extends AbstractGraphicalView {
	public static final String ID = "net.braterel.percentile.v2.percentile.views.LengthView"; //$NON-NLS-1$
	
	@Override
	protected String getRangeAxisLabel() {
		return Messages.LengthView_yaxis;
	}
	
	@Override
	protected String getChartTitle() {
		return Messages.LengthView_title;
	}
	
	@Override
	public String getExportFilename() {
		return Messages.LengthView_filename;
	}
	
	@Override
	protected String getQuellennachweis() {
		// The month scale gets the 0–5 source text. Every other case falls through to the 5–18
		// text, so exactly one of the two is always returned.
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
		// Formats the hovered point with the x value as argument 0 and the y value as argument 1
		// of the LengthView_tooltip pattern.
		return MessageFormat.format(Messages.LengthView_tooltip, xStr, yStr);
	}
	
	/**
	 * Reference curves and patient points must use the same measure, so "LENGTH" goes with
	 * LENGTH_INDEX.
	 */
	@Override
	public void reloadData() {
		XYDataset series = getReferenceSeries(getSex(), "LENGTH");
		setData(series, getPatientSeries(PercentilePatientData.LENGTH_INDEX));
	}
}
