/*
 * Drives PercentiledatenView in the test host. One test adds, edits and deletes measurements
 * through the toolbar, a double click and the delete action, and checks the BMI and growth-rate
 * columns against the texts that Format and Calculator give for the same values. The other stores
 * an age correction, checks the corrected age, the shaded band in a length chart and the view
 * without a patient, and that a closed view stops following the selection.
 */
package net.braterel.percentile.v2.percentile.views;

import static net.braterel.percentile.v2.percentile.TestHost.YES;
import static net.braterel.percentile.v2.percentile.TestHost.answer;
import static net.braterel.percentile.v2.percentile.TestHost.find;
import static net.braterel.percentile.v2.percentile.TestHost.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ch.elexis.core.data.events.ElexisEventDispatcher;
import ch.elexis.data.Patient;
import ch.rgw.tools.TimeTool;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.TestHost;
import net.braterel.percentile.v2.percentile.archie.PercentilePatientData;
import net.braterel.percentile.v2.percentile.data.Percentile;
import net.braterel.percentile.v2.percentile.tools.Calculator;
import net.braterel.percentile.v2.percentile.tools.Format;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.jfree.ui.Layer;
import org.junit.Test;

public class PercentiledatenViewTest {
	/**
	 * Column indices of the measurement table used by the assertions.
	 */
	private static final int WEIGHT = 1, LENGTH = 2, BMI = 4, GROWTH = 5;

	private static void select(Table table, int row){
		// setSelection alone sends no Selection event in SWT, so the listener is notified by hand
		// with the item set.
		table.setSelection(row);
		Event event = new Event();
		event.item = table.getItem(row);
		table.notifyListeners(SWT.Selection, event);
		pump();
	}

	@Test
	public void newEditedAndDeletedMeasurementsShowTheirBmiAndGrowthRate() throws Exception{
		TestHost.activate();
		Patient patient = new Patient("Mess", "Ung", "01.01.2020", "w");
		Percentile first = new Percentile(patient);
		first.setDate(new TimeTool("15.01.2021").getTime());
		first.setLengthInCm(80d);
		first.setWeightInKg(10d);
		TestHost.select(patient);
		PercentiledatenView view = TestHost.open(new PercentiledatenView());
		Table table = find(view.getViewSite().getShell(), Table.class).get(0);

		// new: the dialog starts from the last measurement; the length is changed
		answer(shell -> {
			// Only the length field is changed; the weight keeps the last measurement's 10, as the
			// assertion below shows.
			find(shell, Text.class).get(1).setText("86");
			YES.accept(shell);
		});
		TestHost.toolbarAction(view, 0).run();
		pump();
		assertEquals(2, table.getItemCount());
		// Formatting today as a date and parsing it back drops the time of day, giving the date
		// used for the new measurement in the growth-rate expectation.
		Date today = new TimeTool(new TimeTool().toString(TimeTool.DATE_GER)).getTime();
		// The new measurement is row 0 and the first one row 1, so the newest is listed first.
		assertEquals("10", table.getItem(0).getText(WEIGHT));
		assertEquals("86", table.getItem(0).getText(LENGTH));
		// Expected texts come from the same Calculator and Format calls, about 13.52 for 10 kg at
		// 0.86 m, so the test checks that the view uses them.
		assertEquals(Format.toString(Calculator.getBMI(10d, 86d)), table.getItem(0).getText(BMI));
		assertEquals(Calculator.getGrowthRateAsText(86d, 80d, today, first.getDate()), table.getItem(0).getText(GROWTH));

		// edit the first one by double click
		select(table, 1);
		answer(shell -> {
			find(shell, Text.class).get(1).setText("74");
			YES.accept(shell);
		});
		// DefaultSelection is the table's double-click event; it edits the row selected just
		// before.
		table.notifyListeners(SWT.DefaultSelection, new Event());
		pump();
		assertEquals("74", table.getItem(1).getText(LENGTH));
		assertEquals(Format.toString(Calculator.getBMI(10d, 74d)), table.getItem(1).getText(BMI));
		// The newer row's growth rate is computed again against the edited length, 86 against 74.
		assertEquals(Calculator.getGrowthRateAsText(86d, 74d, today, first.getDate()), table.getItem(0).getText(GROWTH));

		// delete the first one
		view.deletePercentileAction.run();
		pump();
		assertEquals(1, table.getItemCount());
		// With a single measurement left, nothing can be compared, so the growth rate is empty.
		assertEquals("", table.getItem(0).getText(GROWTH));
	}

	@Test
	public void ageCorrectionIsStoredAndCorrectsTheAge() throws Exception{
		TestHost.activate();
		TestHost.select(new Patient("Früh", "Chen", "01.03.2024", "m"));
		PercentiledatenView view = TestHost.open(new PercentiledatenView());
		List<Text> fields = find(view.getViewSite().getShell(), Text.class);
		fields.get(0).setText("42");
		// Enter in the correction field stores the value, which a new PercentilePatientData reads
		// back as 42 days.
		TestHost.key(fields.get(0), SWT.KeyDown, 0, '\r');
		assertEquals(42, new PercentilePatientData().getAgeCorrectionInDays());
		assertEquals(new PercentilePatientData().getCorrectedAgeInYearMonthDayStr(), fields.get(2).getText());
		// The corrected age differs from the plain age in field 1.
		assertNotEquals(fields.get(1).getText(), fields.get(2).getText());
		// the charts shade the corrected span, 42 days before birth, once panned into view
		// (the chart views' print action needs the workbench: their chart is given as they make it)
		LengthView chart = new LengthView();
		Field composite = AbstractGraphicalView.class.getDeclaredField("chartComposite");
		composite.setAccessible(true);
		composite.set(chart, new ChartComposite(fields.get(0).getShell(), SWT.NONE, new JFreeChart(new XYPlot())));
		chart.reloadData();
		XYPlot plot = chart.getChartComposite().getChart().getXYPlot();
		// 42 days before birth is -42 / 365 * 12, about -1.38, which this range of -6 to 56
		// includes.
		plot.getDomainAxis().setRange(-6, 56);
		// The first background marker on the domain axis is taken to be the correction band.
		IntervalMarker band = (IntervalMarker) plot.getDomainMarkers(Layer.BACKGROUND).iterator().next();
		assertEquals(-42 / 365d * 12, band.getStartValue(), 1e-9);
		assertTrue(plot.getDomainAxis().getRange().intersects(band.getStartValue(), band.getEndValue()));

		ElexisEventDispatcher.clearSelection(Patient.class);
		pump();
		assertEquals(Messages.PercentiledatenView_keinPatientMessage, find(view.getViewSite().getShell(), Label.class).get(0)
			.getText());
		// Without a patient the view shows its message and hides the correction field.
		assertFalse(fields.get(0).isVisible());

		// a closed view no longer follows the selection
		view.getViewSite().getShell().dispose();
		view.dispose();
		// There is no assertion: selecting a patient after disposing the view must run without an
		// exception.
		TestHost.select(new Patient("Nach", "Her", "01.01.2024", "w"));
	}
}
