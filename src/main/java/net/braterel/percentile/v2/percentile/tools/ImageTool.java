/*
 * Renders the chart of a graphical view as PNG bytes, framed with print-only captions. getPngData
 * runs beforeExport, then draws the chart at the size of the composite's client area, then runs
 * afterExport in a finally block. beforeExport maximizes the view and adds subtitles. These are
 * the selected patient's name and birth date, an optional age-correction line, and today's date.
 * afterExport removes those subtitles and returns the view to its earlier state. The two steps
 * share the title fields and oldState, so they must run as a pair.
 */
package net.braterel.percentile.v2.percentile.tools;

import ch.elexis.core.data.events.ElexisEventDispatcher;
import ch.elexis.core.ui.util.Log;
import ch.elexis.data.Patient;
import ch.rgw.tools.TimeTool;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.archie.PercentilePatientData;
import net.braterel.percentile.v2.percentile.data.PercentilePatient;
import net.braterel.percentile.v2.percentile.views.AbstractGraphicalView;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPage;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.title.TextTitle;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;

public class ImageTool {

	public static final Log LOG = Log.get("ImageTool");

	private TextTitle title;
	private TextTitle subTitle;
	private TextTitle dateTitle;
	/**
	 * Holds -1 when no part state has been saved; restoreZoom sets it back to -1 after use.
	 */
	private int oldState = -1;
	private AbstractGraphicalView view;
	
	public ImageTool(AbstractGraphicalView graphicalView) {
		this.view = graphicalView;
	}

	private void doZoom(){
		WorkbenchPage page = (WorkbenchPage) view.getSite()
				.getWorkbenchWindow().getActivePage();
		IViewReference viewReference = view.getSite().getPage()
				.findViewReference(view.getViewID());
		// Saves the state from before the zoom so that restoreZoom can tell whether doZoom changed
		// anything.
		oldState = page.getPartState(viewReference);
		// toggleZoom switches between maximized and restored, so calling it on an already
		// maximized view would shrink that view.
		if (oldState != IWorkbenchPage.STATE_MAXIMIZED) {
			page.toggleZoom(viewReference);
		}		
	}
	
	private void restoreZoom(){
		WorkbenchPage page = (WorkbenchPage) view.getSite()
				.getWorkbenchWindow().getActivePage();
		IViewReference viewReference = view.getSite().getPage()
				.findViewReference(view.getViewID());
		int state = page.getPartState(viewReference);
		// A changed state means doZoom toggled the view, so it is toggled back. If the view was
		// already maximized, both states match and it is left alone.
		if (oldState != state) {
			page.toggleZoom(viewReference);
		}
		oldState = -1;
	}
	
	private ChartComposite getChartComposite(){
		return view.getChartComposite();
	}
	
	private void beforeExport(){
		this.doZoom();
		Patient patient = ElexisEventDispatcher.getSelectedPatient();
		// Patient captions are added only when a patient is selected; the date footer below is
		// added in every case.
		if (patient != null) {
			Font font = new Font("SansSerif", Font.PLAIN, 22);
			String name = patient.getName();
			if (name != null) {
				name = name.trim();
			}
			String vorname = patient.getVorname();
			if (vorname != null) {
				vorname = vorname.trim();
			}
			title = new TextTitle(name + " " + vorname + " - " //$NON-NLS-1$//$NON-NLS-2$
					+ patient.getGeburtsdatum(), font);
			title.setPosition(RectangleEdge.TOP);
			title.setHorizontalAlignment(HorizontalAlignment.CENTER);
			getChartComposite().getChart().addSubtitle(title);

			// 22 - 6 gives a 16-point subtitle font.
			Font fontSubtitle = new Font("SansSerif", Font.PLAIN,
					font.getSize() - 6);
			PercentilePatient percentilePatient = new PercentilePatientData()
					.getPercentilePatient();
			// The age-correction line appears only for a positive number of days, e.g. 14 days is
			// formatted into the message as "14".
			if (percentilePatient != null
					&& percentilePatient.getAgeCorrectionInDays() != null
					&& percentilePatient.getAgeCorrectionInDays() > 0) {
				subTitle = new TextTitle(MessageFormat.format(
						Messages.PrintChartAction_Alterskorrektur,
						percentilePatient.getAgeCorrectionInDays().toString()),
						fontSubtitle);
				subTitle.setPosition(RectangleEdge.TOP);
				subTitle.setHorizontalAlignment(HorizontalAlignment.CENTER);
				getChartComposite().getChart().addSubtitle(subTitle);
			}
		}

		// Today's date goes at the bottom left in 11-point type.
		dateTitle = new TextTitle(new TimeTool().toString(TimeTool.DATE_GER));
		dateTitle.setFont(new Font("SansSerif", Font.PLAIN, 11)); //$NON-NLS-1$
		dateTitle.setPosition(RectangleEdge.BOTTOM);
		dateTitle.setHorizontalAlignment(HorizontalAlignment.LEFT);
		getChartComposite().getChart().addSubtitle(dateTitle);		
	}
	
	private void afterExport(){
		// Each subtitle is removed through the object reference that beforeExport stored in its
		// field.
		if (title != null) {
			getChartComposite().getChart().removeSubtitle(title);
		}
		if (subTitle != null) {
			getChartComposite().getChart().removeSubtitle(subTitle);
		}
		if (dateTitle != null) {
			getChartComposite().getChart().removeSubtitle(dateTitle);
		}
		this.restoreZoom();
	}
	
	public byte[] getPngData() throws IOException{
		this.beforeExport();
		
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Uses the client area while the view is maximized, so the PNG matches the chart's
			// on-screen pixel size at that moment.
			Rectangle size = this.getChartComposite().getClientArea();
			ChartUtilities.writeChartAsPNG(outputStream, this.getChartComposite().getChart(),
					 size.width,
					 size.height);			
			return outputStream.toByteArray();
		}  finally {
			// Runs even when writing the PNG throws, so the captions never remain on the on-screen
			// chart and the zoom is undone.
			this.afterExport();
		}
	}
	
}
