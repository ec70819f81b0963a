/*
 * Draws the head-circumference chart on top of AbstractGraphicalView, which calls back into these
 * overrides for axis labels, title, source text, tooltip and data. reloadData pairs the reference
 * curves with the patient's own points. getDomainAxis builds its x-axis through PercentileDefaults
 * from the current month selection.
 */
package net.braterel.percentile.v2.percentile.views;

import java.text.MessageFormat;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.archie.PercentilePatientData;
import net.braterel.percentile.v2.percentile.tools.PercentileDefaults;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.xy.XYSeriesCollection;

public class HeadView extends AbstractGraphicalView {
	public static final String ID = "net.braterel.percentile.v2.percentile.views.HeadView"; //$NON-NLS-1$
	
	@Override
	protected String getRangeAxisLabel() {
		return Messages.HeadView_yaxis;
	}
	
	@Override
	protected String getChartTitle() {
		return Messages.HeadView_title;
	}
	
	@Override
	public String getExportFilename() {
		return Messages.HeadView_filename;
	}
	
	@Override
	protected String getQuellennachweis() {
		return Messages.AbstractGraphicalView_source_left_head;
	}
	
	@Override
	public String getViewID() {
		return ID;
	}
	
	@Override
	protected ValueAxis getDomainAxis() {
		// Unlike the length and weight views, this view builds its own domain axis through
		// PercentileDefaults, and the axis follows the month selection.
		return PercentileDefaults.getDomainAxis(getDomainAxisLabel(), isMonthSelected(), isMonthSelected());
	}
	
	@Override
	protected String getToolTip(String xStr, String yStr) {
		return MessageFormat.format(Messages.HeadView_tooltip, xStr, yStr);
	}
	
	@Override
	public void reloadData() {
		// Reference curves are looked up by the patient's sex and the measure key "HEAD", and the
		// patient points use HEAD_INDEX. Both must name the same measure so that both series share
		// the chart's axes.
		XYSeriesCollection headDataset = getReferenceSeries(getSex(), "HEAD");
		setData(headDataset, getPatientSeries(PercentilePatientData.HEAD_INDEX));
	}
}
