/*
 * Shows and edits growth data for the patient currently selected in Elexis. A form at the top
 * holds the age correction in days, the effective and corrected age, and the parents' heights. A
 * table below lists the patient's Percentile records. Selection events come in through
 * catchElexisEvent, and like every edit they end in patientChanged, which rebuilds the form and
 * table from the database and then informs PercentileActivator. The percentilePatient field is set
 * there, and fieldChanged writes typed values into it.
 */
package net.braterel.percentile.v2.percentile.views;

import ch.elexis.core.data.events.ElexisEvent;
import ch.elexis.core.data.events.ElexisEventDispatcher;
import ch.elexis.core.data.events.ElexisEventListener;
import ch.elexis.core.ui.UiDesk;
import ch.elexis.core.ui.actions.GlobalEventDispatcher;
import ch.elexis.core.ui.icons.Images;
import ch.elexis.core.ui.util.Log;
import ch.elexis.core.ui.util.SWTHelper;
import ch.elexis.core.ui.util.ViewMenus;
import ch.elexis.data.Patient;
import ch.elexis.data.Query;

import java.text.MessageFormat;
import java.util.List;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.PercentileActivator;
import net.braterel.percentile.v2.percentile.archie.PercentilePatientData;
import net.braterel.percentile.v2.percentile.data.Percentile;
import net.braterel.percentile.v2.percentile.data.PercentilePatient;
import net.braterel.percentile.v2.percentile.dialogs.EditPercentileDialog;
import net.braterel.percentile.v2.percentile.tools.Format;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class PercentiledatenView extends ViewPart implements ElexisEventListener, ISelectionChangedListener{

	private static Log log = Log.get("PercentiledatenView");  //$NON-NLS-1$
	public static final String ID = "net.braterel.percentile.v2.percentile.views.PercentiledatenView"; //$NON-NLS-1$
	
	private Label lblKorrektur;
	private Label lblAlterKorrigiert;
	private Label lblAlterEffektiv;
	private Label lblKorrekturUnit;
	private Label lblLenMutter;
	private Label lblLenVater;
	private Label lblLenMutterUnit;
	private Label lblLenVaterUnit;
	private Text txtKorrektur;
	private Text txtAlterEffektiv;
	private Text txtAlterKorrigiert;
	private Text txtLenMutter;
	private Text txtLenVater;
	private Composite tableComp;
	private TableViewer tableViewer;
	/**
	 * Assigned only in patientChanged when a patient is present, so it stays null until the view
	 * has shown a patient. fieldChanged stores the parsed form values on it.
	 */
	private PercentilePatient percentilePatient;
	
	/**
	 * Toolbar action for a new record. Its dialog receives the first element of the table input as
	 * a starting point, or null when the list is empty.
	 */
	IAction neuePercentileAction = new Action(Messages.PercentiledatenView_newDataActionLabel) {
		{
			setImageDescriptor(Images.IMG_NEW.getImageDescriptor());
			setToolTipText(Messages.PercentiledatenView_newDataTooltip);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void run(){
			List<Percentile> percentileList = (List<Percentile>)tableViewer.getInput();
			Percentile lastPercentile = null;
			// The input is the list that patientChanged queried ordered by DATE, so index 0 is the
			// row shown at the top of the table.
			if( percentileList.size() > 0 ){
				lastPercentile = percentileList.get(0);
			}
			EditPercentileDialog dialog = new EditPercentileDialog(UiDesk.getTopShell(), null, lastPercentile);
			// Only a confirmed dialog reloads the view; cancelling leaves the table untouched.
			if( dialog.open() == Dialog.OK ){
				refresh();
			}
		}
	};
	/**
	 * Edits the Percentile that ElexisEventDispatcher holds as selected. This table feeds that
	 * selection through the global listener added in createPartControl, and a double-click runs
	 * this action as well.
	 */
	IAction editPercentileAction = new Action(Messages.PercentiledatenView_editActionLabel) {
		{
			setImageDescriptor(Images.IMG_EDIT.getImageDescriptor());
			setToolTipText(Messages.PercentiledatenView_editTooltip);
		}
		public void run(){
			EditPercentileDialog dialog = new EditPercentileDialog(UiDesk.getTopShell(), 
					ElexisEventDispatcher.getSelected(Percentile.class), null);
			if( dialog.open() == Dialog.OK ){
				refresh();
			}
		}
	};
	
	IAction deletePercentileAction = new Action(Messages.PercentiledatenView_deleteActionLabel) {
		{
			setImageDescriptor(Images.IMG_DELETE.getImageDescriptor());
			setToolTipText(Messages.PercentiledatenView_deleteTooltip);
		}
		public void run(){
			Percentile percentile = ElexisEventDispatcher.getSelected(Percentile.class);
			if( percentile != null ){
				// refresh runs only when delete reports success, so after a failed delete the row
				// stays on screen.
				if( percentile.delete() ){
					refresh();
				}
			}
		}
	};
	
	/**
	 * Column indexes must match the order of the TableColumns created in createPartControl: date,
	 * weight, length, head, BMI, growth rate. Any other index yields an empty cell.
	 */
	private class MyLabelProvider extends LabelProvider implements ITableLabelProvider{
		
		@Override
		public String getColumnText(Object element, int columnIndex) {
			Percentile percentile = (Percentile) element;
			switch( columnIndex ){
				case 0:
					return percentile.getDateText();
				case 1:
					return percentile.get("WEIGHT");
				case 2:
					return percentile.get("LENGTH");
				case 3:
					return percentile.get("HEAD");
				case 4:
					return percentile.get("BMI");
				case 5:
					return percentile.get("GROWTHRATE");
				default:
					return "";
			}
		}
		
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}
	
	/**
	 * Expects the viewer input to be a List, as patientChanged sets it; another input type would
	 * fail the cast.
	 */
	private class MyContentProvider implements IStructuredContentProvider{
		@Override
		public Object[] getElements(Object inputElement) {
			return ((List<?>)inputElement).toArray();
		}
		
		@Override
		public void dispose() {
		}
		
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
	
	@Override
	public void createPartControl(Composite parent){
		
		// Three-column grid in which each form row is label, text field, unit label. The two age
		// rows add an empty Label as their third cell so the next row starts in the first column
		// again.
		Composite patComposite = new Composite(parent, SWT.NONE);
		patComposite.setLayout( new GridLayout(3, false));
		
		lblKorrektur = new Label(patComposite, SWT.NONE);
		lblKorrektur.setText(Messages.PercentiledatenView_alterskorrekturLabel);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.TOP).grab(false, false).applyTo(lblKorrektur);
		txtKorrektur = new Text(patComposite, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(txtKorrektur);
		lblKorrekturUnit = new Label(patComposite, SWT.NONE);
		lblKorrekturUnit.setText(Messages.PercentiledatenView_alterskorrekturUnitLabel);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(lblKorrekturUnit);
		
		lblAlterEffektiv = new Label(patComposite, SWT.NONE);
		lblAlterEffektiv.setText(Messages.PercentiledatenView_alterEffektivLabel);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.TOP).grab(false, false).applyTo(lblAlterEffektiv);
		txtAlterEffektiv = new Text(patComposite, SWT.RIGHT | SWT.BORDER);
		// Both age fields are disabled because patientChanged fills them from computed values.
		txtAlterEffektiv.setEnabled(false);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(txtAlterEffektiv);
		new Label(patComposite, SWT.NONE);
		
		lblAlterKorrigiert = new Label(patComposite, SWT.NONE);
		lblAlterKorrigiert.setText(Messages.PercentiledatenView_alterKorrigiertLabel);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.TOP).grab(false, false).applyTo(lblAlterKorrigiert);
		txtAlterKorrigiert = new Text(patComposite, SWT.RIGHT | SWT.BORDER);
		txtAlterKorrigiert.setEnabled(false);
		GridDataFactory.fillDefaults().align(SWT.END, SWT.TOP).grab(true, false).hint(1024, SWT.DEFAULT ).applyTo(txtAlterKorrigiert);
		new Label(patComposite, SWT.NONE);
		
		lblLenMutter = new Label(patComposite, SWT.NONE);
		lblLenMutter.setText(Messages.PercentiledatenView_laengeMutterLabel);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.TOP).grab(false, false).applyTo(lblLenMutter);
		txtLenMutter = new Text(patComposite, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(txtLenMutter);
		lblLenMutterUnit = new Label(patComposite, SWT.NONE);
		lblLenMutterUnit.setText(Messages.PercentiledatenView_laengeMutterUnitLabel);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(lblLenMutterUnit);
		
		lblLenVater = new Label(patComposite, SWT.NONE);
		lblLenVater.setText(Messages.PercentiledatenView_laengeVaterLabel);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.TOP).grab(false, false).applyTo(lblLenVater);
		txtLenVater = new Text(patComposite, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(txtLenVater);
		lblLenVaterUnit = new Label(patComposite, SWT.NONE);
		lblLenVaterUnit.setText(Messages.PercentiledatenView_laengeVaterUnitLabel);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(lblLenVaterUnit);
		
		// The table container spans all three grid columns and grabs the remaining space in both
		// directions.
		tableComp = new Composite(patComposite, SWT.NONE);
		tableComp.setLayout( new GridLayout(1, false));
		GridDataFactory.swtDefaults().span(3, 1).align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(tableComp);
		
		Table table = new Table( tableComp, SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION);
		
		TableColumn tcDate = new TableColumn(table, SWT.CENTER);
		tcDate.setText(Messages.PercentiledatenView_datumHeader);
		tcDate.setWidth(70);
		
		TableColumn tcWeight = new TableColumn(table, SWT.LEFT);
		tcWeight.setText(Messages.PercentiledatenView_weightHeader);
		tcWeight.setWidth(60);
		
		TableColumn tcLength = new TableColumn(table, SWT.LEFT);
		tcLength.setText(Messages.PercentiledatenView_lengthHeader);
		tcLength.setWidth(60);
		
		TableColumn tcHead = new TableColumn(table, SWT.LEFT);
		tcHead.setText(Messages.PercentiledatenView_headHeader);
		tcHead.setWidth(80);
		
		TableColumn tcBMI  = new TableColumn(table, SWT.LEFT);
		tcBMI.setText(Messages.PercentiledatenView_bmiHeader);
		tcBMI.setWidth(50);
		
		TableColumn tcGrowthRate  = new TableColumn(table, SWT.LEFT);
		tcGrowthRate.setText("cm/Jahr");
		tcGrowthRate.setWidth(70);

		table.setLayoutData(SWTHelper.getFillGridData(1, true, 1, true));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		tableViewer = new TableViewer(table);
		tableViewer.setLabelProvider(new MyLabelProvider());
		tableViewer.setContentProvider(new MyContentProvider());
		
		// The toolbar gets the new-record action, and the table's context menu gets edit and
		// delete.
		ViewMenus menus = new ViewMenus(getViewSite());
		menus.createToolbar(neuePercentileAction );
		menus.createViewerContextMenu(tableViewer, editPercentileAction, deletePercentileAction );
		// The global listener publishes the clicked Percentile to ElexisEventDispatcher, where the
		// edit and delete actions read it back. This view also listens, to enable those actions.
		tableViewer.addSelectionChangedListener(GlobalEventDispatcher.getInstance().getDefaultListener());
		tableViewer.addSelectionChangedListener(this);
		
		// Registered here and removed in dispose, so patient events reach catchElexisEvent only
		// while the view exists.
		ElexisEventDispatcher.getInstance().addListeners(
				this
		);
		getSite().setSelectionProvider(tableViewer);
		
		tableViewer.addDoubleClickListener(new IDoubleClickListener(){
			@Override
			public void doubleClick(DoubleClickEvent event){
				editPercentileAction.run();
			}
		});
		
		txtKorrektur.addVerifyListener(new VerifyListener(){
			
			@Override
			public void verifyText(VerifyEvent e){
				// A minus sign is accepted only as the first character and only if none is present
				// yet, so -14 can be typed but 1-4 cannot. ISO control characters let Backspace
				// and Delete through, and also the character 0 that SWT sends for setText, so
				// values filled in by patientChanged pass.
				boolean isNegative = (e.character == '-') && !txtKorrektur.getText().contains("-") && (e.start == 0);
				e.doit = Character.isDigit(e.character) || Character.isISOControl(e.character) || isNegative; 
			}
		});
		
		txtKorrektur.addKeyListener(new KeyAdapter(){
	        @Override
	        public void keyPressed(KeyEvent e)
	        {
	        	// Enter applies the value without leaving the field.
	        	if (e.character == SWT.CR) {
	        		fieldChanged();
	        	}
	        }
		});
		
		// Leaving the field applies the value too, so pressing Enter is not required.
		txtKorrektur.addFocusListener(new FocusAdapter(){
	        @Override
	        public void focusLost(FocusEvent e) {
	        	fieldChanged();
	        }
		});
		
		txtLenVater.addVerifyListener(new VerifyListener(){
			@Override
			public void verifyText(VerifyEvent e){
				// Parent heights accept digits only, with no sign.
				e.doit = Character.isDigit(e.character) || Character.isISOControl(e.character);
			}
		});
		
		txtLenVater.addFocusListener(new FocusAdapter(){
	        @Override
	        public void focusLost(FocusEvent e) {
	        	fieldChanged();
	        }
		});
		
		txtLenMutter.addVerifyListener(new VerifyListener(){
			@Override
			public void verifyText(VerifyEvent e){
				e.doit = Character.isDigit(e.character) || Character.isISOControl(e.character);
			}
		});
		
		txtLenMutter.addFocusListener(new FocusAdapter(){
	        @Override
	        public void focusLost(FocusEvent e) {
	        	fieldChanged();
	        }
		});
		
		// Fills the view for whatever patient is selected when it opens, before any event arrives.
		refresh();
	}
	
	/**
	 * Parses each non-empty field with Format.getInteger and stores the result on
	 * percentilePatient. An empty field leaves its stored value untouched, and a parse failure is
	 * logged and skipped without stopping the other fields. The closing refresh rebuilds every
	 * field from a new PercentilePatientData, so afterwards the fields show that object's values
	 * rather than the raw typed text.
	 */
	private void fieldChanged(){
		if( txtKorrektur.getText().length() > 0 ){
			try{
				int korrektur = Format.getInteger(txtKorrektur.getText());
				percentilePatient.setAgeCorrectionInDays(korrektur);
			}catch( NumberFormatException nfe ){
				log.log(nfe, MessageFormat.format("Could not parse int {0}", txtKorrektur.getText()), 3 );
			}
		}
		if( txtLenMutter.getText().length() > 0 ){
			try{
				int lenMotherInCm = Format.getInteger(txtLenMutter.getText());
				percentilePatient.setLenMotherInCm(lenMotherInCm);
			}catch( NumberFormatException nfe ){
				log.log(nfe, MessageFormat.format("Could not parse double {0}", txtLenMutter.getText()), 3 );
			}
		}
		if( txtLenVater.getText().length() > 0 ){
			try{
				int lenFatherInCm = Format.getInteger(txtLenVater.getText());
				percentilePatient.setLenFatherInCm(lenFatherInCm);
			}catch( NumberFormatException nfe ){
				log.log(nfe, MessageFormat.format("Could not parse double {0}", txtLenVater.getText()), 3 );
			}
		}
		refresh();
	}
	
	@Override
	public void selectionChanged(SelectionChangedEvent event){
		editPercentileAction.setEnabled( event.getSelection() != null );
		deletePercentileAction.setEnabled( event.getSelection() != null );
	}
	
	@Override
	public void catchElexisEvent(final ElexisEvent ev){
		// The work is posted to the UI thread with asyncExec because it touches widgets; ev is
		// final so the Runnable can capture it.
		UiDesk.asyncExec(new Runnable(){
			@Override
			public void run(){
				if (ev.getType() == ElexisEvent.EVENT_SELECTED) {
					patientChanged((Patient) ev.getObject());
				} else if( ev.getType() == ElexisEvent.EVENT_DESELECTED ) {
					patientChanged(null);
				}
				// Edit and delete are switched off after every patient event and come back through
				// selectionChanged when a row is picked.
				editPercentileAction.setEnabled(false);
				deletePercentileAction.setEnabled(false);
			}
		});
	}
	
	@Override
	public ElexisEvent getElexisEventFilter(){
		// Restricts the events delivered to this view to Patient selection and deselection.
		return new ElexisEvent(ElexisEventDispatcher.getSelectedPatient(), Patient.class, ElexisEvent.EVENT_SELECTED | ElexisEvent.EVENT_DESELECTED );
	}
	
	/**
	 * Central reload used by events, by refresh and so by every edit. It toggles the form's
	 * visibility, reloads the field texts and the table, then notifies PercentileActivator.
	 */
	private void patientChanged( Patient patient ){
		neuePercentileAction.setEnabled(patient != null);
		tableViewer.getTable().clearAll();
		if( patient != null ){
			// The correction label doubles as the no-patient message line, so its normal text is
			// restored here.
			lblKorrektur.setText(Messages.PercentiledatenView_alterskorrekturLabel );
			txtKorrektur.setVisible(true);
			lblKorrekturUnit.setVisible(true);
			lblAlterEffektiv.setVisible(true);
			txtAlterEffektiv.setVisible(true);
			lblAlterKorrigiert.setVisible(true);
			txtAlterKorrigiert.setVisible(true);
			lblLenMutter.setVisible(true);
			txtLenMutter.setVisible(true);
			lblLenMutterUnit.setVisible(true);
			lblLenVater.setVisible(true);
			txtLenVater.setVisible(true);
			lblLenVaterUnit.setVisible(true);
			tableComp.setVisible(true);
			
			// A new PercentilePatientData supplies both the stored patient values and the
			// formatted ages; any null value is shown as an empty field.
			PercentilePatientData patientData = new PercentilePatientData();
			percentilePatient = patientData.getPercentilePatient();

			if( percentilePatient.getAgeCorrectionInDays() != null ){
				txtKorrektur.setText(Format.toString(percentilePatient.getAgeCorrectionInDays()));
			}else{
				txtKorrektur.setText("");
			}
			
			String ageInYearMonthDays = patientData.getAgeInYearMonthDayStr();
			if( ageInYearMonthDays != null ){
				txtAlterEffektiv.setText(ageInYearMonthDays);
			}else{
				txtAlterEffektiv.setText("");
			}
			
			String correctedAgeInYearMonthDays = patientData.getCorrectedAgeInYearMonthDayStr();
			if( correctedAgeInYearMonthDays != null ){
				txtAlterKorrigiert.setText(correctedAgeInYearMonthDays);
			}else{
				txtAlterKorrigiert.setText("");
			}
			
			if( percentilePatient.getLenMotherInCm() != null ){
				txtLenMutter.setText(Format.toString(percentilePatient.getLenMotherInCm()));
			}else{
				txtLenMutter.setText("");
			}
			if( percentilePatient.getLenFatherInCm() != null ){
				txtLenVater.setText(Format.toString(percentilePatient.getLenFatherInCm()));
			}else{
				txtLenVater.setText("");
			}
			
			// check for percentile entries without growth rate
			checkGrowthRateEntries(patient.getId());
			
			// Querying after checkGrowthRateEntries means that rows which lacked a growth rate are
			// loaded with the value just computed.
			Query<Percentile> perQuery = new Query<Percentile>(Percentile.class);
			perQuery.add("PATIENT_ID", "=", patient.getId());
			perQuery.orderBy(true, "DATE");
			List<Percentile> perList = perQuery.execute();
			
			tableViewer.setInput(perList);
		}else{
			// With no patient only this message stays visible; every input and the table are
			// hidden.
			lblKorrektur.setText( Messages.PercentiledatenView_keinPatientMessage );
			txtKorrektur.setVisible(false);
			lblKorrekturUnit.setVisible(false);
			lblAlterEffektiv.setVisible(false);
			txtAlterEffektiv.setVisible(false);
			lblAlterKorrigiert.setVisible(false);
			txtAlterKorrigiert.setVisible(false);
			lblLenMutter.setVisible(false);
			txtLenMutter.setVisible(false);
			lblLenMutterUnit.setVisible(false);
			lblLenVater.setVisible(false);
			txtLenVater.setVisible(false);
			lblLenVaterUnit.setVisible(false);
			tableComp.setVisible(false);
		}
		
		// Runs in both branches, so the activator also learns of a deselection, as null.
		PercentileActivator.getInstance().patientChanged(patient);
	}
	
	/**
	 * Finds this patient's records whose GROWTHRATE is null or an empty string, in DATE order, and
	 * has each one compute its growth rate.
	 */
	private void checkGrowthRateEntries(String patId){

		Query<Percentile> perQuery = new Query<Percentile>(Percentile.class);
		perQuery.add("PATIENT_ID", "=", patId);
		// Grouping the token keeps its OR bound together, so the PATIENT_ID condition applies to
		// both alternatives instead of only the first.
		perQuery.startGroup();
		perQuery.addToken("GROWTHRATE is NULL or GROWTHRATE =''");
		perQuery.endGroup();
		
		perQuery.orderBy(true, "DATE");
		List<Percentile> perWithoutGrowthRate = perQuery.execute();
		for( Percentile percentile : perWithoutGrowthRate ){
			percentile.calculateGrowthRate(false);
		}
	}
	
	/**
	 * Reloads from the patient currently selected in Elexis rather than from percentilePatient, so
	 * changes made by dialogs, deletes and field edits all show up.
	 */
	private void refresh(){
		patientChanged(ElexisEventDispatcher.getSelectedPatient());
	}
	
	@Override
	public void setFocus(){
		txtKorrektur.setFocus();
	}
	
	@Override
	public void dispose(){
		// Unregisters the listener added in createPartControl before the part is torn down.
		ElexisEventDispatcher.getInstance().removeListeners(this);
		super.dispose();
	}
}
