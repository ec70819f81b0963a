/*
 * Draws percentile growth charts with JFreeChart inside an SWT Eclipse view, and subclasses supply
 * the measurement, labels and source text. createPartControl builds the chart with a spline
 * renderer at index 1 for reference curves and a marker-only renderer at index 2 for patient
 * points. It then adds the toolbar actions, loads data once and registers for data-change events.
 * A subclass's reloadData usually calls getReferenceSeries and getPatientSeries and passes both to
 * setData, which rebuilds annotations, markers, subtitles, axes and datasets. The month/year
 * switch lives in two static actions shared by every open view, and isMonthSelected decides
 * whether x values are months or years.
 */
package net.braterel.percentile.v2.percentile.views;

import ch.elexis.core.data.events.ElexisEventDispatcher;
import ch.elexis.data.Patient;
import ch.rgw.tools.TimeTool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.braterel.percentile.v2.percentile.IDataChangedListener;
import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.PercentileActivator;
import net.braterel.percentile.v2.percentile.actions.ChangeViewAction;
import net.braterel.percentile.v2.percentile.actions.ExportChartAction;
import net.braterel.percentile.v2.percentile.actions.PrintChartPdfAction;
import net.braterel.percentile.v2.percentile.archie.PercentilePatientData;
import net.braterel.percentile.v2.percentile.archie.PercentileReferenceData;
import net.braterel.percentile.v2.percentile.data.PercentilePatient;
import net.braterel.percentile.v2.percentile.tools.Format;
import net.braterel.percentile.v2.percentile.tools.PercentileDefaults;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.block.EmptyBlock;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;
import org.jfree.util.ShapeUtilities;

/**
 * Abstract super class for all graphical views.
 */
public abstract class AbstractGraphicalView extends ViewPart implements IDataChangedListener {
	private ChartComposite chartComposite;
	private Action pdfChartAction;
	private ExportChartAction exportChartAction;
	/**
	 * Both toggle actions are static, so all views share one month/year state; the first view to
	 * run addActions creates them and every view then registers itself with them.
	 */
	private static ChangeViewAction viewMonthAction;
	private static ChangeViewAction viewYearsAction;
	
	protected abstract String getRangeAxisLabel();
	protected abstract String getToolTip(String x, String y);
	

	public abstract String getExportFilename();
	protected abstract void reloadData();
	protected abstract String getQuellennachweis();

	protected abstract String getChartTitle();
	
	/**
	 * Returns null when no patient is selected or the sex is neither "m" nor "w"; dataChanged then
	 * leaves the bracketed suffix off the part name.
	 */
	protected String getChartSubtitle() {
		Patient pat = ElexisEventDispatcher.getSelectedPatient();
		if(pat!=null){
	        if ("m".equals(pat.getGeschlecht())) {
	            return Messages.AbstractGraphicalView_boy;
	        } else if ("w".equals(pat.getGeschlecht())) {
	            return Messages.AbstractGraphicalView_girl;
	        }
		}
		return null;
	}


	/**
	 * Acts only on a ChartComposite, and the month action starts checked. Each call creates new
	 * PDF and export actions bound to this view and adds all four actions to this view's own
	 * toolbar.
	 */
	protected void addActions(Composite comp){
		if(comp instanceof ChartComposite){
			if(viewMonthAction==null){
				viewMonthAction =
					new ChangeViewAction(Messages.AbstractGraphicalView_monthActionLabel, 
							Messages.AbstractGraphicalView_monthTooltip, 
									PercentileActivator.getIconDescriptor("month"));
				viewMonthAction.setChecked(true);
			}
			viewMonthAction.addView(this);
			if(viewYearsAction==null){
				viewYearsAction =
					new ChangeViewAction(Messages.AbstractGraphicalView_yearActionLabel, Messages.AbstractGraphicalView_yearToolTip,
											PercentileActivator.getIconDescriptor("year"));
				viewYearsAction.setChecked(false);
			}
			viewYearsAction.addView(this);
			pdfChartAction = new PrintChartPdfAction(this);
			exportChartAction = new ExportChartAction(this);
			IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
			tbm.add(viewMonthAction);
			tbm.add(viewYearsAction);
			tbm.add(new Separator());
			tbm.add(pdfChartAction);
			tbm.add(exportChartAction);
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		// The chart starts with an empty dataset at index 0, and real data goes in later at
		// indices 1 and 2 through setData; legend and tooltips are on, URLs off.
		JFreeChart chart =
			ChartFactory.createXYLineChart(null,
											getDomainAxisLabel(),
											getRangeAxisLabel(),
											getDefaultSeries(),
											PlotOrientation.VERTICAL,
											true, true, false);
		chart.setBackgroundPaint(new java.awt.Color(parent.getBackground().getRed(), parent
				.getBackground().getGreen(), parent.getBackground().getBlue()));

		XYPlot plot = chart.getXYPlot();

		// Styles reference series by position: indices 0, 3, 6, 7, 10 and 13 are thicker black
		// lines and the others are gray. The colours therefore depend on the order
		// getReferenceSeries adds its series.
		XYSplineRenderer refRenderer = new XYSplineRenderer(10);
		refRenderer.setBaseShapesVisible(false);
		refRenderer.setSeriesStroke(0, new BasicStroke(1.5f));
		refRenderer.setSeriesPaint(0, Color.black);
		refRenderer.setSeriesPaint(1, Color.gray);
		refRenderer.setSeriesPaint(2, Color.gray);
		refRenderer.setSeriesStroke(3, new BasicStroke(1.5f));
		refRenderer.setSeriesPaint(3, Color.black);
		refRenderer.setSeriesPaint(4, Color.gray);
		refRenderer.setSeriesPaint(5, Color.gray);
		refRenderer.setSeriesStroke(6, new BasicStroke(1.5f));
		refRenderer.setSeriesPaint(6, Color.black);
		refRenderer.setSeriesStroke(7, new BasicStroke(1.5f));
		refRenderer.setSeriesPaint(7, Color.black);
		refRenderer.setSeriesPaint(8, Color.gray);
		refRenderer.setSeriesPaint(9, Color.gray);
		refRenderer.setSeriesStroke(10, new BasicStroke(1.5f));
		refRenderer.setSeriesPaint(10, Color.black);
		refRenderer.setSeriesPaint(11, Color.gray);
		refRenderer.setSeriesPaint(12, Color.gray);
		refRenderer.setSeriesStroke(13, new BasicStroke(1.5f));
		refRenderer.setSeriesPaint(13, Color.black);
		refRenderer.setBaseSeriesVisibleInLegend(false);

		// Index 1 must match plot.setDataset(1, ...) in setData, otherwise the reference curves
		// would be drawn with the default renderer.
		plot.setRenderer(1, refRenderer); // ReferenceData

		// Formats the hovered point's x and y with Format.toString and lets the subclass word the
		// tooltip.
		XYToolTipGenerator toolTipGenerator = new XYToolTipGenerator() {
			@Override
			public String generateToolTip(XYDataset dataset, int series, int item) {
				Number xx = dataset.getX(series, item);
				Number yy = dataset.getY(series, item);
				return getToolTip(Format.toString(xx),
						Format.toString(yy));
			}
		};

		// Patient values are drawn as separate red diamonds with no connecting lines; this
		// renderer pairs with dataset index 2.
		XYLineAndShapeRenderer patientRenderer = new XYLineAndShapeRenderer();
		patientRenderer.setBaseLinesVisible(false);
		patientRenderer.setBasePaint(Color.red);
		patientRenderer.setBaseShape(ShapeUtilities.createDiamond(10f));
		patientRenderer.setBaseOutlinePaint(Color.black);
		patientRenderer.setBaseToolTipGenerator(toolTipGenerator);
		patientRenderer.setBaseSeriesVisibleInLegend(false);
		
		plot.setRenderer(2, patientRenderer); // PatientData
		
		plot.setBackgroundPaint(new Color(250, 250, 250));
		plot.setRangeGridlinePaint(Color.gray);
		plot.setRangeMinorGridlinePaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.gray);
		plot.setDomainMinorGridlinePaint(Color.lightGray);
		plot.setRangeMinorGridlinesVisible(true);
		plot.setDomainMinorGridlinesVisible(true);
        plot.setDomainPannable(true);
		chartComposite = new ChartComposite(parent, SWT.NONE, chart, false, false, false, true, true);
		chartComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The order matters: chartComposite must be assigned before reloadData, because setData
		// reads the chart through it.
		addActions(chartComposite);
		reloadData();
		// Registers only after the first load, so later data changes trigger dataChanged on this
		// view.
		PercentileActivator.getInstance().addDataChangedListener(this);
	}

	protected NumberAxis getRangeAxis(){
		return PercentileDefaults.getRangeAxis(getRangeAxisLabel());
	}
	
	protected ValueAxis getDomainAxis(){
		return PercentileDefaults.getDomainAxis(getDomainAxisLabel(), isMonthSelected(), false);
	}
	
	protected String getDomainAxisLabel(){
		return Messages.AbstractGraphicalView_xaxis;
	}
	
	/**
	 * Installs fresh axes on every setData so that a month/year switch or a subclass's fixed range
	 * takes effect.
	 */
	private void setAxis(XYPlot plot){
		plot.setDomainAxis(getDomainAxis());
		plot.setRangeAxis(getRangeAxis());
	}
	
	@Override
	public void dispose() {
		// Unregisters from the activator and the shared toggle actions so that they stop calling
		// back into a disposed view.
		PercentileActivator.getInstance().removeDataChangedListener(this);
		viewMonthAction.removeView(this);
		viewYearsAction.removeView(this);
		super.dispose();
	}

	public abstract String getViewID();

	public ChartComposite getChartComposite() {
		return chartComposite;
	}

	/**
	 * Maps "w" to "f" and any other stored value to "m"; with no patient it returns an empty
	 * string, which getReferenceSeries treats as "m".
	 */
	protected String getSex() {
		Patient patient = ElexisEventDispatcher.getSelectedPatient();
		if (patient != null){
			if(patient.getGeschlecht().equals("w")){
				return "f";
			} else {
				return "m";
			}
		}
		return "";
	}
	
	/**
	 * Null stays null and a Double is returned as is; anything else is parsed from its toString
	 * through Format.getDouble.
	 */
	private Double getDouble(Object obj){
		if(obj==null)
			return null;
		else if (obj instanceof Double)
			return (Double)obj;
		else 
			return Format.getDouble(obj.toString());
	}

	/**
	 * Builds one XYSeries per entry of getSeriesIndices, each named by the heading of that column,
	 * while column 0 holds the age in months. Rows over 60 months in month view or over 216 months
	 * in year view are skipped, and year view divides by 12, so 30 months becomes 2.5. Series sort
	 * by x and allow duplicate x values.
	 */
	protected XYSeriesCollection getReferenceSeries(String sex, String source) {
		if (sex == null || sex.length() == 0) {
			sex = "m";
		}
		PercentileReferenceData data = new PercentileReferenceData();
		ArrayList<Comparable<?>[]>	resultlist = data.getArrayList(sex, source);
		XYSeriesCollection sc = new XYSeriesCollection();
		List<String> titles = data.createHeadings();
		XYSeries[] xySeries = new XYSeries[data.getSeriesIndices().length];
		for (int i=0;i<data.getSeriesIndices().length;i++){
			xySeries[i] = new XYSeries(titles.get(data.getSeriesIndices()[i]), true, true );
		}

		if (resultlist.size() > 0) {
			for (Comparable<?>[] currcols : resultlist) {
				Double x = getDouble(currcols[0]);
				// limit: 60 months in month view, 216 months (18 years) in year view
				if((isMonthSelected()&&(x<=60.0))||
					(!isMonthSelected()&&(x<=216.0))){
					for (int i=0;i<data.getSeriesIndices().length;i++){
						int seriesIndex = data.getSeriesIndices()[i];
						Object object = currcols[seriesIndex];
						if (object != null) {
							Double percentil = getDouble(object);
							if (percentil != null) {
								if (!isMonthSelected()) {
									Double years = x / 12.0;
									xySeries[i].add(years, percentil);
								} else {
									xySeries[i].add(x, percentil);
								}
							}
						}
					}	
				} else {
					System.out.println();
				}
			}
		} 
		else {
			// With no reference rows, puts 20 zero points (x from 0 to 19) into the first series
			// so that the chart still has a domain to draw.
			for(int i=0;i<20;i++){
				xySeries[0].add(i, 0.0d);
			}
		}
		for (int i=0;i<data.getSeriesIndices().length;i++){
			sc.addSeries(xySeries[i]);
		}
		return sc;
	}

	/**
	 * Defaults to month view until the shared month action exists; after that it follows that
	 * action's checked state.
	 */
	protected boolean isMonthSelected() {
		if (viewMonthAction != null) {
			if (!viewMonthAction.isChecked()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * idxOfSingleValue selects the measurement column, and column 0 is the age in years minus the
	 * age correction (days / 365). For example, 2.0 years with a 73-day correction gives 1.8
	 * years, shown as 21.6 in month view. Rows whose measurement is null are skipped, and the
	 * patient's points go into a single series keyed "data".
	 */
	protected XYSeriesCollection getPatientSeries(int idxOfSingleValue) {
		PercentilePatientData data = new PercentilePatientData();
		double ageCorrectionInYears = data.getAgeCorrectionInDays() / 365d;
		ArrayList<Comparable<?>[]>	patientRows = data.getArrayList();
		XYSeriesCollection scp = new XYSeriesCollection();
		XYSeries xyp = new XYSeries("data", true, true);
		for (Comparable<?>[] currcols : patientRows) {
			Double datumx = getDouble(currcols[0])-ageCorrectionInYears;
			Double datumy = null;
			Object value = currcols[idxOfSingleValue];
			if (value != null) {
				if (isMonthSelected()) {
					Double months = datumx * 12;
					datumy = getDouble(value);
					xyp.add(months, datumy);
				} else {
					datumy = getDouble(value);
					xyp.add(datumx, datumy);
				}
			}
		}
		scp.addSeries(xyp);
		return scp;
	}
	
	protected XYDataset getDefaultSeries(){
		return new DefaultXYDataset();
	}

	/**
	 * Replaces everything that depends on the data each time it is called: series-name labels, the
	 * age-correction band, the bottom source line, both axes and the two datasets.
	 */
	protected void setData(XYDataset referenceDataset, XYDataset patientDataset) {
		XYPlot plot = chartComposite.getChart().getXYPlot();
		plot.clearAnnotations();

		XYTextAnnotation lastAnnotation = null;
		Font font = new Font("SansSerif", Font.PLAIN, 9);
		for (int i = 0; i < referenceDataset.getSeriesCount(); i++) {
			String serie = (String) referenceDataset.getSeriesKey(i);
			int cnt = referenceDataset.getItemCount(i);
			if (cnt > 0) {
				// Places each reference series' name just right of its last point (x + 0.1) at the
				// same height, so the label sits at the end of its curve.
				double lastX = referenceDataset.getXValue(i, cnt - 1) + .1;
				double lastY = referenceDataset.getYValue(i, cnt - 1);
				lastAnnotation = new XYTextAnnotation(serie, lastX, lastY);
				lastAnnotation.setFont(font);
				lastAnnotation.setTextAnchor(TextAnchor.HALF_ASCENT_LEFT);
				plot.addAnnotation(lastAnnotation);
			}
		}

		plot.clearDomainMarkers();
		PercentilePatientData pd = new PercentilePatientData();
		PercentilePatient patient = pd.getPercentilePatient();
		if(patient!=null){
			Double ageCorrection = patient.getAgeCorrectionInYears();
			if(ageCorrection!=null){
				// The correction is stored in years, so month view scales it: 0.25 years becomes 3
				// and shades the band from -3 to 0.
				if(isMonthSelected())
					ageCorrection*=12;
				Marker ageCorrMarker = new IntervalMarker(-ageCorrection, 0d);
				ageCorrMarker.setPaint(Color.darkGray);
				ageCorrMarker.setAlpha(0.2f);
				plot.addDomainMarker(ageCorrMarker, Layer.BACKGROUND);
			}
		}
		getChartComposite().getChart().clearSubtitles();
	    
		// Puts the view's source text on the left and the fixed credit on the right of one bottom
		// title.
		TextTitle source = new TextTitle(" " + getQuellennachweis());
		TextTitle author = new TextTitle(Messages.AbstractGraphicalView_source_right + "  ");

	    source.setFont(new Font("Arial", Font.PLAIN, 9));
	    author.setFont(new Font("Arial", Font.PLAIN, 9));
		BorderArrangement bl = new BorderArrangement();
		BlockContainer bc = new BlockContainer(bl);
		bc.add(author, RectangleEdge.RIGHT);
		bc.add(source, RectangleEdge.LEFT);
		// Adds a wide empty block as the centre item of the border arrangement, between the left
		// and right texts.
		bc.add(new EmptyBlock(2000.0, 1.0));
		CompositeTitle ct = new CompositeTitle(bc);
		getChartComposite().getChart().addSubtitle(ct);
		ct.setPosition(RectangleEdge.BOTTOM);
		
		setAxis(plot);
		plot.setDataset(1, referenceDataset);
		plot.setDataset(2, patientDataset);
	}

	@Override
	public void setFocus() {
		if(chartComposite!=null)
			chartComposite.setFocus();
	}

	/**
	 * Implementation of IDataChangedListener
	 */
	@Override
	public final void dataChanged() {
		// Reloads the data, then renames the part as the base title plus the chart title, with the
		// sex in brackets when it is known.
		reloadData();
		String title = Messages.AbstractGraphicalView_title + " " + getChartTitle(); 
		String subtitle = getChartSubtitle();
		if(subtitle!=null){
			title +=  " (" + subtitle + ")";
		}
		this.setPartName(title);
	}

	@Override
	public final void patientChanged(Patient pat) {
		if (pat != null) {
			Calendar jetzt = new GregorianCalendar();
			Calendar geburtZeit = new TimeTool(pat.getGeburtsdatum());
			int jahre = jetzt.get(Calendar.YEAR) - geburtZeit.get(Calendar.YEAR);
			int monate = jetzt.get(Calendar.MONTH) - geburtZeit.get(Calendar.MONTH);
			int months = (jahre * 12) + monate;
			if (months < 60) {
				viewYearsAction.setChecked(false);
				viewMonthAction.setChecked(true);
			} 
			else{
				viewYearsAction.setChecked(true);
				viewMonthAction.setChecked(false);
			}
		}
		dataChanged();
	}

}
