/*
 * Shows a patient's percentile checklists in an Eclipse view as a grid with one column per
 * checklist date and one row per title, subtitle or question, and lets the user answer questions
 * and attach notes. Patient selection events reach setCurPatient, which calls refreshView;
 * refreshView loads the patient's stored answers, and createColumnsAndData turns them into a
 * row-major array of TableDataModel cells that the content and label providers render. Lookups of
 * questions, titles and forms go through three maps that fillHashMaps must fill before any
 * refresh. Clicks and keys on the focused cell change answers or notes, and each note change is
 * copied into a marked block in the linked consultation's entry text.
 */
package net.braterel.percentile.v2.percentile.views;

import ch.elexis.core.data.activator.CoreHub;
import ch.elexis.core.data.events.ElexisEvent;
import ch.elexis.core.data.events.ElexisEventDispatcher;
import ch.elexis.core.data.events.ElexisEventListener;
import ch.elexis.core.ui.UiDesk;
import ch.elexis.core.ui.icons.Images;
import ch.elexis.core.ui.locks.AcquireLockBlockingUi;
import ch.elexis.core.ui.locks.ILockHandler;
import ch.elexis.core.ui.util.Log;
import ch.elexis.core.ui.util.SWTHelper;
import ch.elexis.core.ui.util.ViewMenus;
import ch.elexis.data.Fall;
import ch.elexis.data.Konsultation;
import ch.elexis.data.Patient;
import ch.elexis.data.Query;
import ch.rgw.tools.TimeTool;
import ch.rgw.tools.VersionedResource;

import com.tiff.common.ui.datepicker.DatePickerCombo;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.PercentileActivator;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistData;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistForm;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistQ2F;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistQuestion;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistTitle;
import net.braterel.percentile.v2.percentile.tools.ChecklistImporter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.part.ViewPart;

public class ChecklistView extends ViewPart implements ElexisEventListener {
	public final static String ID = "net.braterel.percentile.v2.percentile.views.ChecklistView"; //$NON-NLS-1$
	
	/**
	 * Hands the viewer the input array as it is, so each table element is one whole row, a
	 * TableDataModel[] indexed by column; refreshView sets this array or null as input.
	 */
	private class ChecklistContentProvider implements IStructuredContentProvider {
		/**
		 * returns each item as an array of the row to display and not only a
		 * row
		 */
		public Object[][] getElements(Object inputElement) {
			return (TableDataModel[][]) inputElement;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/** Table element model */
	public class TableDataModel {
		/** elements types */
		public static final int QUESTION = 0;
		/**
		 * TITLE and SUBTITLE also serve as indexes into fonts (1 bold, 2 italic), and QUESTION
		 * picks index 0 (normal).
		 */
		public static final int TITLE = 1;
		public static final int SUBTITLE = 2;
		/**
		 * A cell of this negative type shows empty text through getText.
		 */
		public static final int EMPTY = -1;

		/**
		 * Backing record, present only for cells built by the data constructor; cells built from
		 * plain text have none, so value, note and data access are meant for QUESTION cells.
		 */
		private PercentileChecklistData data;
		/**
		 * True only when the note is non-empty; getNote and the label provider's choice of note
		 * icon read this flag, not note itself.
		 */
		public boolean hasNote = false;
		public final int type;
		private String text;
		private String note;

		/** creates an empty element */
		public TableDataModel() {
			type = EMPTY;
		}

		/**
		 * creates an element of a specific type with specific data
		 * 
		 * @param item
		 *            element type
		 * @param data
		 *            internal data
		 */
		public TableDataModel(int item, PercentileChecklistData data) {
			type = item;
			this.data = data;
			// The question is looked up for every type because title and subtitle text come from
			// the question's title or subtitle id; questionMap must already hold the data's
			// question id.
			PercentileChecklistQuestion question = questionMap.get(data.getQuestionId());
			if (item == QUESTION) {
				text = question.getQuestion();
			} else if (item == TITLE) {
				text = titleMap.get(question.getTitleId());
			} else if (item == SUBTITLE) {
				text = titleMap.get(question.getSubTitleId());
			}
			
			// A stored note that is neither null nor empty marks the cell as having a note.
			note = this.data.getNote();
			if (note != null && !note.equals("")) {
				hasNote = true;
			}
		}

		/**
		 * creates an element of a specific type with specific text
		 * 
		 * @param item
		 *            element type
		 * @param text
		 *            text
		 */
		public TableDataModel(int item, String text) {
			// Used for title and subtitle rows in createColumnsAndData; with no data record,
			// hasNote keeps its false default.
			type = item;
			this.text = text;
			data = null;
		}

		public String getText() {
			if (type < 0)
				return ""; //$NON-NLS-1$
			return text;
		}
		
		public String getNote() {
			// Never returns null: empty text when hasNote is false or note is null.
			String retVal = "";
			if (hasNote) {
				retVal = note;
			}
			if (retVal == null) {
				retVal = "";
			}
			return retVal;
		}
		
		public void setNote(String newNote) {
			// A null newNote clears the flag but leaves data and note as they were, so the cell
			// then reads as having no note; an empty string is written to data and also leaves the
			// flag cleared.
			hasNote = false;
			if (newNote != null) {
				data.setNote(newNote);
				note = newNote;
				if (! newNote.equals("")) {
					hasNote = true;
				}
			}
		}
		
		public int getValue() {

			// The stored value is text; anything unparsable, or a missing data record, yields 0
			// because every exception is caught. Example: "2" gives 2, "x" gives 0.
			int ret = 0;
			try {
				ret = Integer.parseInt(data.getValue());
			} catch (Exception e) {
			}

			return ret;
		}

		public void setValue(int value) {
			// Stores the number as text, so 1 becomes "1".
			data.setValue(Integer.toString(value));
		}
		
		public PercentileChecklistData getData() {
			return data;
		}
	}

	/**
	 * Fallback column width in pixels when the global configuration holds no value.
	 */
	public static int DEFAULT_COL_WIDTH = 300;
	
	/**
	 * Prefix of the configuration key; together with defaultColWidth it names the one setting read
	 * and written below.
	 */
	private static final String CONFIG_BASE_NAME = "net/braterel/percentile/v2/";
	private static String defaultColWidth = "default_col_width";
	/**
	 * Static, so one width serves every instance of the view; readDefaultColWidth and both
	 * setDefaultColWidth overloads change it.
	 */
	private static int defColWidth = DEFAULT_COL_WIDTH;
	private static Log log = Log.get("PercentilenChecklistView");

	private Form form;
	private TableViewer viewer;
	private Table table;
	private TableViewerFocusCellManager focusManager;
	private Composite body;
	/**
	 * Six descriptors, indexed by answer value 0 to 2, plus 3 when the cell has a note; see
	 * ChecklistLabelProvider.getImage.
	 */
	private ImageDescriptor[] images;
	private LocalResourceManager resources;
	/**
	 * Three fonts indexed by TableDataModel type, created in createFonts and disposed in dispose.
	 */
	private Font[] fonts;
	private Action importCSV;
	private Action neuerFragebogenAction;

	/**
	 * Null while no patient is selected; the form creation, note and delete helpers read its id,
	 * so they must run only while a patient is set.
	 */
	protected Patient actualPatient = null;

	/**
	 * Caches of all questions, titles (id to text) and forms by id, rebuilt by fillHashMaps at
	 * start and after each CSV import.
	 */
	private HashMap<String, PercentileChecklistQuestion> questionMap;
	private HashMap<String, String> titleMap;
	private HashMap<String, PercentileChecklistForm> formMap;

	/**
	 * Puts the patient label or the no-patient text into the form heading, remembers the patient,
	 * then rebuilds the table.
	 */
	private void setCurPatient(Patient patient) {
		if (patient == null) {
			form.setText(Messages.ChecklistView_KeinPatient);
			actualPatient = null;
		} else {
			form.setText(patient.getLabel());
			actualPatient = patient;
		}
		refreshView();
	}

	public void catchElexisEvent(final ElexisEvent ev) {
		// Widget work is queued to the UI thread with asyncExec; ev is final so the runnable can
		// read it.
		UiDesk.asyncExec(new Runnable() {
			public void run() {
				// Selection shows the event's patient, deselection clears the view; other types do
				// nothing.
				if (ev.getType() == ElexisEvent.EVENT_SELECTED) {
					setCurPatient((Patient) ev.getObject());
				} else if (ev.getType() == ElexisEvent.EVENT_DESELECTED) {
					setCurPatient(null);
				}
			}
		});
	};

	/**
	 * Filter template: only Patient events whose type is selected or deselected, the two flags
	 * ORed together, are delivered to this view.
	 */
	private final ElexisEvent eetmpl = new ElexisEvent(null, Patient.class, ElexisEvent.EVENT_SELECTED
		| ElexisEvent.EVENT_DESELECTED);

	public ElexisEvent getElexisEventFilter() {
		return eetmpl;
	}

	public void createPartControl(Composite parent) {
		GridLayout gridLayout = new GridLayout();
		parent.setLayout(gridLayout);
		
		// Must run first: it creates form, which setDisplayCursor and setCurPatient read, and the
		// table that refreshView fills.
		initializeView(parent);
		setDisplayCursor(form.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
		// The stored width is read before the first refresh so the initial columns use it.
		readDefaultColWidth();
		// Actions must exist before erstelleMenu adds them to the toolbar and menu.
		erstelleAktionen();
		erstelleMenu(getViewSite());
		// Maps must be filled before setCurPatient, because building the table looks up questions,
		// titles and forms in them.
		fillHashMaps();
		setCurPatient(ElexisEventDispatcher.getSelectedPatient());
		setDisplayCursor(null);
	}

	private void initializeView(Composite parent) {
		form = UiDesk.getToolkit().createForm(parent);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		form.setText(Messages.ChecklistView_KeinPatient);
		// Needs form, since the image resource manager is tied to it.
		createImages();

		Composite comp = form.getBody();
		comp.setLayout(new GridLayout(1, false));

		body = new Composite(comp, SWT.NONE);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_body = new GridLayout(1, false);
		gl_body.marginWidth = 0;
		gl_body.marginHeight = 0;
		body.setLayout(gl_body);

		viewer = new TableViewer(body, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setContentProvider(new ChecklistContentProvider());
		// Fonts and the context menu both need the viewer to exist.
		createFonts();
		createContextMenu();
		table = viewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// The table-wide font is the bold title font; update in the label provider sets each
		// cell's own font.
		table.setFont(fonts[TableDataModel.TITLE]);
		
		// Tracks one focused cell; valueChangeEvent, noteChange and the delete helpers read it to
		// find the target row and column.
		focusManager = new TableViewerFocusCellManager(viewer, new FocusCellOwnerDrawHighlighter(viewer));
		ColumnViewerToolTipSupport.enableFor(viewer, 66);

		// Releasing the left button cycles the answer of the focused cell; other buttons do
		// nothing.
		table.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent e) {
				if (e.button == 1) {
					valueChangeEvent();
				}
			}

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}
		});

		// Space cycles the answer, Enter or keypad Enter opens the note dialog, Delete asks to
		// remove the note.
		table.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.SPACE) {
					valueChangeEvent();
				} else if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					noteChange();
				} else if (e.keyCode == SWT.DEL) {
					noteDelete();
				}
			}

			public void keyPressed(KeyEvent e) {
			}
		});

		// Registered here and removed in dispose; getElexisEventFilter limits which events arrive.
		ElexisEventDispatcher.getInstance().addListeners(this);
	}

	private void refreshView() {
		// The wait cursor is reset in finally, so it also returns when a query or table step
		// throws.
		setDisplayCursor(form.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
		
		try {
			table.clearAll();

			// Remove all existing columns
			for (TableColumn c : table.getColumns()) {
				// Old columns are disposed because every branch below adds fresh ones; otherwise
				// new columns would be appended after the old.
				c.dispose();
			}

			if (actualPatient != null) {
				
				List<PercentileChecklistData> checklistData = getChecklistDataFromPatient(actualPatient);
			
				// With no stored data a single placeholder column titled with the no-data text is
				// shown and input is null, so the table has no rows.
				if (checklistData.size() > 0) {
					TableDataModel[][] model = createColumnsAndData(checklistData);
					viewer.setInput(model);
					// Scrolls so the last column, the last date in query order, is visible.
					table.showColumn(table.getColumn(table.getColumnCount() - 1));
				} else {
					createTableViewerColumn(viewer, Messages.ChecklistView_KeineDaten, defColWidth, 0);
					viewer.setInput(null);
				}
			} else {
				createTableViewerColumn(viewer, Messages.ChecklistView_KeinPatient, defColWidth, 0);
				viewer.setInput(null);
				
			}
		} finally {
			setDisplayCursor(null);
		}
	}

	/**
	 * adds a column to the TableViewer
	 * 
	 * @param viewer
	 *            the TableViewer instance
	 * @param title
	 *            the column title
	 * @param bound
	 *            the column width
	 * @param colNumber
	 *            the column number (starting from 0)
	 * @return the created column instance
	 */
	private TableViewerColumn createTableViewerColumn(TableViewer viewer, String title,
		int bound, int colNumber) {
		// Each column gets its own label provider bound to colNumber, the index into each row
		// array, so colNumber must equal the column's position.
		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		viewerColumn.setLabelProvider(new ChecklistLabelProvider(colNumber));
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(bound);
		return viewerColumn;
	}

	/**
	 * creates the column titles and the column contents corresponding to their column
	 * 
	 * @param checklistData list with checklist entries
	 */
	private TableDataModel[][] createColumnsAndData(List<PercentileChecklistData> checklistData) {
		// Two passes over data already grouped by date and ordered by sort order: the first finds
		// where columns, titles and subtitles start and counts rows per column, the second fills
		// m[row][col] in the same order.
		TableDataModel[][] m = null;
		
		// Wie viele Zeilensind zu erzeugen und welche Daten in welche Spalte, Daten sind bereits nach Datum und SortOrder sortiert
		// Wie viele Spalten sind zu erzeugen?
		int maxRow = 0;
		int countRows = 0;
		String lastDate = "";
		String lastTitleId = "";
		String lastSubtitleId = "";
		// Indexes into checklistData where a new date (column), a new title or a new non-empty
		// subtitle starts; rows holds each column's row count in column order.
		ArrayList<Integer> formIndexes = new ArrayList<Integer>();
		ArrayList<Integer> titleIndexes = new ArrayList<Integer>();
		ArrayList<Integer> subtitleIndexes = new ArrayList<Integer>();
		ArrayList<Integer> rows = new ArrayList<Integer>();
		
		// Spaltentitel und Daten
		// Die Anzahl der Zeilen in einer Spalte kann verschieden sein (Titel und Subtitel haben die ganze Zeile),
		// aber die Werte eines m-Elementes kommen jeweils nur aus einer Tabellenspalte
		for (int i = 0;i<checklistData.size();i++) {
			// A new date starts a new column, and every column opens with a title row even when
			// the title equals the previous column's last one.
			if (! lastDate.equals(checklistData.get(i).getDate())) {
				lastDate = checklistData.get(i).getDate();
				formIndexes.add(i);
			
				lastTitleId = questionMap.get(checklistData.get(i).getQuestionId()).getTitleId();
				titleIndexes.add(i);
				lastSubtitleId = "";
				// Maximale Anzahl der Zeilen
				if (maxRow < countRows) maxRow = countRows;
				// Zeilenzahl für diese Spalte merken
				if (countRows > 0) {
					// countRows is 0 only on the first item, so nothing is stored before the first
					// column.
					rows.add(countRows);
				}
				// 1 counts the column's opening title row.
				countRows = 1;
			} else {
				// Within one date, only a change of title adds a title row and resets subtitle
				// tracking.
				if (! lastTitleId.equals(questionMap.get(checklistData.get(i).getQuestionId()).getTitleId())) {
					lastTitleId = questionMap.get(checklistData.get(i).getQuestionId()).getTitleId();
					titleIndexes.add(i);
					lastSubtitleId = "";
					// Zeile für einen Titel hinzufügen
					countRows++;
				}
			}
			String subtitleId = questionMap.get(checklistData.get(i).getQuestionId()).getSubTitleId(); 
			// Every title row starts its subtitles afresh. The second pass reads subtitleIndexes,
			// so both passes stay consistent.
			if (! lastSubtitleId.equals(subtitleId)) {
				lastSubtitleId = subtitleId;
				// Subtitle ids whose text is empty get no row, yet still become lastSubtitleId, so
				// later questions under the same id add nothing.
				if (! titleMap.get(subtitleId).equals("")) {
					subtitleIndexes.add(i);
					// Zeile für einen Subtitel hinzufügen
					countRows++;
				}
			}
			// Zeile für die Frage hinzufügen
			countRows++;	
		}
		
		// Maximale Anzahl der Zeilen
		if (maxRow < countRows) maxRow = countRows;
		// Zeilenzahl für letzte Spalte merken
		rows.add(countRows);
		
		// Objekte für die Daten anlegen
		m = new TableDataModel[maxRow][formIndexes.size()];
		// m has maxRow rows for each column, so shorter columns keep trailing nulls. Example: date
		// D1 with q1 (title A, subtitle S1), q2 (A, S1), q3 (title B, empty subtitle) and date D2
		// with q4 (A, S1) give rows [6, 3]; column 0 becomes A, S1, q1, q2, B, q3 and column 1
		// becomes A, S1, q4 followed by three nulls.
		int col = 0;
		int iTit = 0;
		int iSub = 0;
		int iData = 0;
		// startIndex is the first item of the column; its form title and German-format date form
		// the header.
		for (int startIndex : formIndexes) {
			String colTitle = formMap.get(checklistData.get(startIndex).getFormId()).getTitle()+" - "+checklistData.get(startIndex).getDate(TimeTool.DATE_GER);
			createTableViewerColumn(viewer, colTitle, defColWidth, col);
			// iTit, iSub and iData carry on across columns because the index lists span all data;
			// when a title and subtitle start at the same item, the title row comes first, then
			// the subtitle row, then the question.
			for (int row = 0; row < rows.get(col); row++) {
				if (titleIndexes.size() > iTit && titleIndexes.get(iTit) == iData) {
					m[row][col] = new TableDataModel(TableDataModel.TITLE, titleMap.get(questionMap.get(checklistData.get(iData).getQuestionId()).getTitleId()));
					iTit++;
				} else if (subtitleIndexes.size() > iSub && subtitleIndexes.get(iSub) == iData) {
					m[row][col] = new TableDataModel(TableDataModel.SUBTITLE, titleMap.get(questionMap.get(checklistData.get(iData).getQuestionId()).getSubTitleId()));
					iSub++;
				} else {
					m[row][col] = new TableDataModel(TableDataModel.QUESTION, checklistData.get(iData));
					iData++;
				}
			}
			col++;
		}
		return m;
	}

	// get all items of consultations of a patient
	private List<PercentileChecklistData> getChecklistDataFromPatient(Patient patient) {
		// Loads every stored answer of the patient across all forms, ordered by consultation date
		// then SortOrder; createColumnsAndData relies on this grouping by date.
		Query<PercentileChecklistData> qDataPat = new Query<PercentileChecklistData>(PercentileChecklistData.class);
		qDataPat.add("PatientId", "=", patient.getId());
		qDataPat.orderBy(false, new String[] {"KonsDate", "SortOrder"});
		return qDataPat.execute();
	}

	/**
	 * Resets the width to the fallback both in memory and in the global configuration, and flushes
	 * the configuration at once.
	 */
	public static void setDefaultColWidth() {
		defColWidth = DEFAULT_COL_WIDTH;
		CoreHub.globalCfg.set(CONFIG_BASE_NAME + defaultColWidth, DEFAULT_COL_WIDTH);
		CoreHub.globalCfg.flush();
	}

	/**
	 * Stores the given width in memory and in the global configuration and flushes it; open
	 * columns keep their width until the next refresh.
	 */
	public static void setDefaultColWidth(int colWidth) {
		defColWidth = colWidth;
		CoreHub.globalCfg.set(CONFIG_BASE_NAME + defaultColWidth, colWidth);
		CoreHub.globalCfg.flush();
	}

	private void readDefaultColWidth() {
		// Falls back to DEFAULT_COL_WIDTH when no value is stored.
		defColWidth = CoreHub.globalCfg.get(CONFIG_BASE_NAME + defaultColWidth, DEFAULT_COL_WIDTH);
	}

	public void setFocus() {
	}

	@Override
	public void dispose() {
		// Fonts were created in createFonts and are disposed here; images go through the resource
		// manager tied to form.
		ElexisEventDispatcher.getInstance().removeListeners(this);
		for (Font font : fonts) {
			font.dispose();
		}
		super.dispose();
	}

	private void erstelleAktionen() {
		importCSV = new Action(Messages.ChecklistView_ActionCSVImportieren) {
			{
				setImageDescriptor(Images.IMG_IMPORT.getImageDescriptor());
				setToolTipText(Messages.ChecklistView_ActionToolTipCSVImportieren);
			}

			@Override
			public void run() {
				// Only .csv files are offered in the open dialog.
				FileDialog fd = new FileDialog(UiDesk.getTopShell(), SWT.OPEN);
				String[] extensions = new String[] {
					"*.csv"
				}; //$NON-NLS-1$
				fd.setFilterExtensions(extensions);
				String filenamePath = fd.open();

				ChecklistImporter importer = new ChecklistImporter(filenamePath);
				try {
					// Runs the importer forked and cancelable under a progress dialog; after
					// success the maps are reloaded before the refresh, so newly imported
					// questions, titles and forms can be looked up.
					new ProgressMonitorDialog(UiDesk.getTopShell()).run(true, true, importer);
					if (!importer.wasAborted()) {
						SWTHelper.showInfo(Messages.ChecklistView_InfoTitelCSVImport, Messages.ChecklistView_InfoMsgCSVImportErfolgreich);
						fillHashMaps();
						refreshView();
					} else {
						SWTHelper.showError(Messages.ChecklistView_InfoTitelCSVImport, Messages.ChecklistView_InfoMsgCSVImportFehler);
					}
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		neuerFragebogenAction = new Action(Messages.ChecklistView_ActionNeuerFragebogen) {
			{
				setImageDescriptor(Images.IMG_NEW.getImageDescriptor());
				setToolTipText(Messages.ChecklistView_ActionToolTipNeuerFragebogen);
			}

			@Override
			public void run() {
				// Needs both a selected patient and a selected case of that same patient;
				// otherwise an error is shown and nothing is created.
				final Fall actFall = ElexisEventDispatcher.getSelected(Fall.class);
				if (actualPatient != null && actFall != null ) {
					if (actFall.getPatient().getId().equals(actualPatient.getId())) {
						Dialog dialog = new Dialog(form.getShell()) {
							DatePickerCombo dateCombo;

							@Override
							protected Control createDialogArea(Composite parent) {
								Composite composite = (Composite) super.createDialogArea(parent);
								Label label = new Label(composite, SWT.NONE);
								label.setText(Messages.ChecklistView_DialgoDatumNeuerFragebogen);

								// Date picker in dd.MM.yyyy format, preset to the current day.
								dateCombo = new DatePickerCombo(composite, SWT.BORDER);
								
								dateCombo.setFormat(new SimpleDateFormat("dd.MM.yyyy"));
								
								dateCombo.setDate(new TimeTool().getTime());
								return composite;
							}

							@Override
							protected void configureShell(Shell newShell) {
								super.configureShell(newShell);
								newShell.setText(Messages.ChecklistView_DialogTitleDatumNeuerFragebogen);
							}

							@Override
							protected void okPressed() {
								// okPressed doesn't call the superclass, so the dialog stays open
								// when checkNewFormular returns null; once a form is accepted it
								// closes before the data is written.
								TimeTool date = new TimeTool(dateCombo.getDate().getTime());
								
								String formId = checkNewFormular(date);
								
								if (formId != null) {
								
									// konsId is null when the user declines a new consultation or
									// its lock isn't acquired; the rows are then created with that
									// null id.
									String konsId = createConsultation(date, actFall);
									
									// Erzeuge neue Daten
									close();
									setDisplayCursor(form.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
									newFormular(date, konsId, formId);
									setDisplayCursor(null);
								}
							}
						};
						// The table is rebuilt only when open reports OK.
						if (dialog.open() == Dialog.OK) {
							refreshView();
						}
					} else {
						// Selected case does not belong to the current patient
						SWTHelper.showError(Messages.ChecklistView_ErrorTitleKonsFallPatient, Messages.ChecklistView_ErrorMsgKonsFallPatient);
					}
					
				} else {
					// Kein Fall oder kein Patient
					SWTHelper.showError(Messages.ChecklistView_ErrorKonsTitleKeinFallKeinPatient, Messages.ChecklistView_ErrorKonsTextKeinFallKeinPatient);
				}
			}
		};
	}

	/**
	 * Returns the id of the case's consultation on the given date, creating one after a yes/no
	 * prompt when none exists; returns null when there is no case, the case belongs to another
	 * patient, the user declines, or the lock on the new consultation isn't acquired.
	 */
	private String createConsultation(TimeTool date, Fall actFall) {
		// Erzeuge Konsultation, falls noch keine vorhanden
		String konsId = null;
		
		if (actFall == null) {
			// Kein Fall vorhanden
			SWTHelper.showError(Messages.ChecklistView_ErrorKonsTitleKeinFallKeinPatient, Messages.ChecklistView_ErrorKonsTextKeinFallKeinPatient);	
		} else {
			if (actFall.getPatient().getId().equals(actualPatient.getId())) {
				
				boolean konsExist = false;
				// Consultation dates are compared as text in TimeTool.DATE_GER form, so both sides
				// must use that format.
				String dateStr = date.toString(TimeTool.DATE_GER);
				for (Konsultation k: actFall.getBehandlungen(true)) {
					if (k.getDatum().equals(dateStr)) {
						konsExist = true;
						konsId = k.getId();
						break;
					}
				}
				
				if (! konsExist) {
					if (SWTHelper.askYesNo(Messages.ChecklistView_DialogTitleKonsErstellen, String.format(Messages.ChecklistView_DialogTextKonsErstellen1, dateStr))) {
						Konsultation newKons = new Konsultation(actFall);
						// The date is set only while the lock is held, and the lock is released
						// right after.
						if (CoreHub.getLocalLockService().acquireLock(newKons).isOk()) {
							newKons.setDatum(dateStr, true);
							konsId = newKons.getId();
							CoreHub.getLocalLockService().releaseLock(newKons);
						}
					}
				}
			} else {
				SWTHelper.showError(Messages.ChecklistView_ErrorTitleKonsFallPatient, Messages.ChecklistView_ErrorMsgKonsFallPatient);
			}
		}
		return konsId;
	}

	/**
	 * Returns the id of the one form whose age range covers the patient's age on the given date,
	 * or null after showing an error or after the user declines.
	 */
	protected String checkNewFormular(TimeTool date) {
		
		// Age is counted in days from the birth date to the chosen date.
		int ageInDays = new TimeTool(actualPatient.getGeburtsdatum()).daysTo(date);
		
		// kontrolliere ob es ein passendes Formular gibt
		Query<PercentileChecklistForm> qForm = new Query<PercentileChecklistForm>(PercentileChecklistForm.class);
		// Ages are compared as 11-digit zero-padded text, so text order matches number order; 365
		// days becomes 00000000365.
		qForm.add("FromAge", "<=", String.format("%011d", ageInDays));
		qForm.add("ToAge", ">=", String.format("%011d", ageInDays));
		
		List<PercentileChecklistForm> formList = qForm.execute();
		
		// Exactly one form must cover the age; none or several throw an exception that the catch
		// below turns into an error dialog and a null result.
		try {
			if (formList == null) {
				throw new Exception(Messages.ChecklistView_FehlerFragebogenErstellenKeinForm1 + ageInDays + Messages.ChecklistView_FehlerFragebogenErstellenKeinForm2);
			}
			if (formList.size() == 0) {
				throw new Exception(Messages.ChecklistView_FehlerFragebogenErstellenKeinForm1 + ageInDays + Messages.ChecklistView_FehlerFragebogenErstellenKeinForm2);
			}
			if (formList.size() > 1) {
				throw new Exception(Messages.ChecklistView_FehlerFragebogenErstellenMehrereForm1 + ageInDays + Messages.ChecklistView_FehlerFragebogenErstellenMehrereForm2);
			}
		
			String formId = formList.get(0).getId();
			
			boolean createData = true;
			
			Query<PercentileChecklistData> qDataExist = new Query<PercentileChecklistData>(PercentileChecklistData.class);
			qDataExist.add("PatientId", "=", actualPatient.getId());
			qDataExist.add("FormId", "=", formId);
			
			List<PercentileChecklistData> listDataExist = qDataExist.execute();
			
			String messageTitle = String.format(Messages.ChecklistView_FormularTitleDatum, formList.get(0).getTitle(), date.toString(TimeTool.DATE_GER));
			
			// Rows of this form already exist for the patient: the same date is refused, another
			// date needs the user's confirmation.
			if (listDataExist.size() != 0) {
				createData = false;
				// es existieren Daten zu diesem Formular
				// entsprechende Daten zu Datum suchen
				qDataExist.add("KonsDate", "=", date.toString(TimeTool.DATE_GER));
				listDataExist = qDataExist.execute();
				
				if (listDataExist.size() != 0 ) {
					throw new Exception(String.format(Messages.ChecklistView_ErrorFormularDatumExistiert, messageTitle));
				}
				//kein Formular mit diesem Datum zu diesem Patienten vorhanden
				createData = SWTHelper.askYesNo(messageTitle, String.format(Messages.ChecklistView_DialogFormularExistiertNeu, formList.get(0).getTitle()));
			}	else {
				createData = true;
			}
				
			if (! createData ) return null;
			
			return formId;
			
		} catch (Exception e) {
			SWTHelper.showError(Messages.ChecklistView_ErrorFragebogenErstellen, e.getMessage());
			return null;
		}
	}

	/**
	 * Creates one data row per question of the form in SortOrder, all sharing date, patient, form
	 * and consultation; a deleted row with the same key is revived instead of a new one being
	 * made.
	 */
	protected void newFormular(final TimeTool date, final String konsId, final String formId) {
		String patId = actualPatient.getId();
		
		// Erzeuge Daten für Fragebogen
		
		Query<PercentileChecklistQ2F> qQ2F = new Query<PercentileChecklistQ2F>(PercentileChecklistQ2F.class);
		qQ2F.add("FormId", "=", formId);
		qQ2F.orderBy(false, new String[] {"SortOrder"});
		List<PercentileChecklistQ2F> q2fList = qQ2F.execute();
		
		for (PercentileChecklistQ2F q2f : q2fList) {
			String questionId = q2f.getQuestionId();
			Query<PercentileChecklistData> qDataList = new Query<PercentileChecklistData>(PercentileChecklistData.class);
			qDataList.clear(true);
			qDataList.add("PatientId", "=", patId);
			qDataList.add("FormId", "=", formId);
			// Dates are stored here in TimeTool.DATE_COMPACT form.
			qDataList.add("KonsDate", "=", date.toString(TimeTool.DATE_COMPACT));
			qDataList.add("QuestionId", "=", questionId);
			// Only rows marked deleted match, so active rows are never revived or duplicated by
			// this lookup.
			qDataList.add("deleted", "=", "1");
			List<PercentileChecklistData> dataList = qDataList.execute();
			
			if (dataList.size() > 0) {
				// Reaktiviere gelöschte Daten
				for (PercentileChecklistData d : dataList) {
					d.undelete();
					d.setKonsId(konsId);
				}
			} else {
				// SortOrder must be integer text; otherwise Integer.parseInt throws and stops the
				// loop, leaving rows made before it in place.
				new PercentileChecklistData(
					patId, 
					questionId, 
					formId, 
					konsId, 
					Integer.parseInt(q2f.getSortOrder()),
					date.toString(TimeTool.DATE_COMPACT)
				);
			}
		}
	}

	/**
	 * The new form action goes to the toolbar and CSV import to the view menu.
	 */
	private ViewMenus erstelleMenu(IViewSite iViewSite) {
		ViewMenus menu = new ViewMenus(iViewSite);
		menu.createToolbar(neuerFragebogenAction);
		menu.createMenu(importCSV);
		return menu;
	}

	private void fillHashMaps() {
		// fill hashmaps
		List<PercentileChecklistQuestion> questions = new Query<PercentileChecklistQuestion>(PercentileChecklistQuestion.class)
			.execute();
		// Sized to the row count with load factor 1, so filling the map triggers no resize.
		questionMap = new HashMap<String, PercentileChecklistQuestion>(questions.size(), 1);
		for (PercentileChecklistQuestion q : questions) {
			questionMap.put(q.getId(), q);
		}
		
		List<PercentileChecklistTitle> titles = new Query<PercentileChecklistTitle>(PercentileChecklistTitle.class)
			.execute();
		titleMap = new HashMap<String, String>(titles.size(), 1);
		for (PercentileChecklistTitle t : titles) {
			// Titles are kept as id to title text, which the table cells use directly.
			titleMap.put(t.getId(), t.getTitle());
		}

		List<PercentileChecklistForm> forms = new Query<PercentileChecklistForm>(PercentileChecklistForm.class).execute();
		formMap = new HashMap<String, PercentileChecklistForm>(forms.size(), 1);
		for (PercentileChecklistForm f : forms) {
			formMap.put(f.getId(), f);
		}
	}
	
	private void createImages() {
		// One descriptor per answer and note combination, in the order the label provider indexes
		// them.
		images = new ImageDescriptor[6];
		// Each icon becomes one image, shared by all cells and released with the form.
		resources = new LocalResourceManager(JFaceResources.getResources(), form);
		images[0] = PercentileActivator.getIconDescriptor("CheckboxNoAnswerNoComment"); //$NON-NLS-1$
		images[1] = PercentileActivator.getIconDescriptor("CheckboxAnswerGoodNoComment"); //$NON-NLS-1$
		images[2] = PercentileActivator.getIconDescriptor("CheckboxAnswerBadNoComment"); //$NON-NLS-1$
		images[3] = PercentileActivator.getIconDescriptor("CheckboxNoAnswerWithComment"); //$NON-NLS-1$
		images[4] = PercentileActivator.getIconDescriptor("CheckboxAnswerGoodWithComment"); //$NON-NLS-1$
		images[5] = PercentileActivator.getIconDescriptor("CheckboxAnswerBadWithComment"); //$NON-NLS-1$
	}

	/**
	 * Derives three variants of the viewer's current font by changing the style of its first
	 * FontData between creations: normal, bold, italic, matching types 0, 1 and 2.
	 */
	private void createFonts() {
		Display display = viewer.getControl().getShell().getDisplay();
		fonts = new Font[3];
		FontData[] fontDataList = viewer.getControl().getFont().getFontData();
		log.log("Font: " + fontDataList[0].getName() + " " + Integer.toString(fontDataList[0].getHeight()),
			5);
		fontDataList[0].setStyle(SWT.NORMAL);
		fonts[0] = new Font(display, fontDataList[0]);
		fontDataList[0].setStyle(SWT.BOLD);
		fonts[1] = new Font(display, fontDataList[0]);
		fontDataList[0].setStyle(SWT.ITALIC);
		fonts[2] = new Font(display, fontDataList[0]);
	}

	private void createContextMenu() {
		ViewMenus menus = new ViewMenus(getViewSite());
		// The four IAction fields are set by field initializers when the object is constructed, so
		// they exist when initializeView calls this.
		menus.createViewerContextMenu(this.viewer, editRemarkAction, deleteRemarkAction, deleteLink2KonsAction, deleteChecklistAction);
	}

	/**
	 * One instance per column; each element is a whole row, and col picks this column's cell.
	 */
	public class ChecklistLabelProvider extends ColumnLabelProvider implements IFontProvider {
		private final int col;

		public ChecklistLabelProvider(int column) {
			col = column;
		}

		@Override
		public Image getImage(Object element) {
			// Only question cells get an icon: values 0 to 2 pick images 0 to 2, and a note shifts
			// by 3, so value 2 with a note shows images[5].
			if (((TableDataModel[]) element)[col].type == TableDataModel.QUESTION) {
				int val = ((TableDataModel[]) element)[col].getValue();
				if (val < 3) {
					if (((TableDataModel[]) element)[col].hasNote) {
						// index to note images
						val += 3;
					}
					return resources.createImage(images[val]);
				}
			}
			return null;
		}

		@Override
		public String getText(Object element) {
			if (element == null) {
				return ""; //$NON-NLS-1$
			}
			return ((TableDataModel[]) element)[col].getText();
		}

		@Override
		public void update(ViewerCell cell) {
			// Cells past a column's row count are null; instanceof is false for null, so those
			// cells are left untouched.
			if (((TableDataModel[]) cell.getElement())[col] instanceof TableDataModel) {
				cell.setImage(getImage(cell.getElement()));
				cell.setText(getText(cell.getElement()));
				cell.setFont(getFont(cell.getElement()));
			}
		}

		public Font getFont(Object element) {
			// The cell type doubles as the font index.
			return fonts[((TableDataModel[]) element)[col].type];
		}

		@Override
		public String getToolTipText(Object element) {
			String retVal = null;
			
			if (((TableDataModel[])element)[col] != null) {
				retVal = ((TableDataModel[]) element)[col].getNote();
			}
			// An empty note yields null, so no tooltip shows.
			if ("".equals(retVal)) {
				retVal = null;
			}
				
			return retVal;
		}

		@Override
		public Point getToolTipShift(Object object) {
			// Tooltip shows at once, 15 pixels to the right, and stays for 30000 ms.
			return new Point(15, 0);
		}

		@Override
		public int getToolTipDisplayDelayTime(Object object) {
			return 0;
		}

		@Override
		public int getToolTipTimeDisplayed(Object object) {
			return 30000;
		}
	}

	/**
	 * Cycles the focused question's value 0, 1, 2, 0 through modulo 3 and redraws its row; titles,
	 * subtitles and null cells are ignored.
	 */
	private void valueChangeEvent() {
		ViewerCell cell = focusManager.getFocusCell();
		if (cell != null) {
			int col = cell.getColumnIndex();
			TableDataModel element = ((TableDataModel[]) cell.getElement())[col];
			if (element != null && element.type == TableDataModel.QUESTION) {
				element.setValue((element.getValue() + 1) % 3);
				// A null property list makes the viewer redraw the whole row element.
				viewer.update(focusManager.getFocusCell().getElement(), null);
			}
		}
	}
	
	/**
	 * Returns true whenever the focused cell is a question, even if the dialog is cancelled; false
	 * makes editRemarkAction show an error.
	 */
	private Boolean noteChange() {
		ViewerCell cell = focusManager.getFocusCell();
		Boolean edited = false;
		
		if (cell != null) {
			int col = cell.getColumnIndex();
			TableDataModel element = ((TableDataModel[]) cell.getElement())[col];
			if (element != null && element.type == TableDataModel.QUESTION) {
				
				edited = true;
				
				InputDialog input = new ChecklistInputDialog(this, table.getShell(), Messages.ChecklistView_DialogTitleBemerkung, Messages.ChecklistView_DialogHintBemerkung, element.getNote(), null);
				if (input.open() == Window.OK) {
					// After saving, the consultation's note block is rebuilt from all notes of the
					// same form and date.
					element.setNote(input.getValue());
					viewer.update(focusManager.getFocusCell().getElement(), null);
					updateNotesInConsultations(element.data);
				}
			}
		}
		return edited;
	}
	
	/**
	 * Returns true for any focused question cell; the confirmation appears only when a note
	 * exists, and deleting writes an empty note and updates the consultation.
	 */
	private Boolean noteDelete() {
		ViewerCell cell = focusManager.getFocusCell();
		Boolean deleted = false;
		
		if (cell != null) {
			int col = cell.getColumnIndex();
			TableDataModel element = ((TableDataModel[]) cell.getElement())[col];
			if (element != null && element.type == TableDataModel.QUESTION) {
				
				deleted = true;
				
				if (! "".equals(element.getNote())) {
					if (SWTHelper.askYesNo(Messages.ChecklistView_deleteRemarkActionAskTitle, String.format(Messages.ChecklistView_deleteRemarkActionAskText, element.getNote()))) {
						element.setNote("");
						viewer.update(focusManager.getFocusCell().getElement(), null);
						updateNotesInConsultations(element.data);
					}
				}
			}
		}
		return deleted;
	}
	
	/**
	 * Clears the consultation link of every row with the same consultation id and date, not only
	 * this form's rows; returns true for any focused question even when nothing changed.
	 */
	private Boolean deleteLink2Kons() {
		ViewerCell cell = focusManager.getFocusCell();
		Boolean deleted = false;
		
		if (cell != null) {
			int col = cell.getColumnIndex();
			TableDataModel element = ((TableDataModel[]) cell.getElement())[col];
			if (element != null && element.type == TableDataModel.QUESTION) {
				deleted = true;
				
				String k = element.getData().getKonsId();
				if (k == null) {
					k = "";
				}
				
				if (! "".equals(k)) {
					// The column header, form title and date, goes into the confirmation text.
					String colHeaderText = viewer.getTable().getColumn(cell.getColumnIndex()).getText();				
					if (SWTHelper.askYesNo(Messages.ChecklistView_deleteLink2KonsActionAskTitle, String.format(Messages.ChecklistView_deleteLink2KonsActionAskText, colHeaderText, element.getData().getDate(TimeTool.DATE_GER_LONG)))) {
						Query<PercentileChecklistData> qDataList = new Query<PercentileChecklistData>(PercentileChecklistData.class);
						qDataList.add("KonsId", "=", k);
						qDataList.add("KonsDate", "=", element.getData().getDate());
						List<PercentileChecklistData> dataList = qDataList.execute();
						for (PercentileChecklistData d : dataList) {
							d.clearKonsId();
						}
					}
				}
			}
		}
		return deleted;
	}
	
	/**
	 * Deletes every row of the current patient with the cell's date and consultation id; when the
	 * cell has no consultation id, rows whose KonsId is null are targeted instead.
	 */
	private Boolean deleteChecklistInstance() {
		ViewerCell cell = focusManager.getFocusCell();
		Boolean deleted = false;
		
		if (cell != null) {
			int col = cell.getColumnIndex();
			TableDataModel element = ((TableDataModel[]) cell.getElement())[col];
			if (element != null && element.type == TableDataModel.QUESTION) {
				deleted = true;
				
				String k = element.getData().getKonsId();
				if (k == null) {
					k = "";
				}
				
				String colHeaderText = viewer.getTable().getColumn(cell.getColumnIndex()).getText();				
				if (SWTHelper.askYesNo(Messages.ChecklistView_deleteChecklistInstanceActionAskTitle, String.format(Messages.ChecklistView_deleteChecklistInstanceActionAskText, colHeaderText, element.getData().getDate(TimeTool.DATE_GER_LONG)))) {
					setDisplayCursor(form.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
					Query<PercentileChecklistData> qDataList = new Query<PercentileChecklistData>(PercentileChecklistData.class);
					if (! "".equals(k)) {
						qDataList.add("KonsId", "=", k);
					} else {
						qDataList.add("KonsId", "=", null);
					}
					qDataList.add("KonsDate", "=", element.getData().getDate());
					// only data of the current patient
					qDataList.add("PatientId", "=", actualPatient.getId());
					List<PercentileChecklistData> dataList = qDataList.execute();
					for (PercentileChecklistData d : dataList) {
						d.delete();
					}
					// Refresh and cursor reset run only after a confirmed delete.
					refreshView();
					setDisplayCursor(null);
				}
			}
		}
		return deleted;
	}
	
	/**
	 * The four context menu actions show an error when their helper returns false, that is, when
	 * no question cell has focus.
	 */
	IAction editRemarkAction = new Action(Messages.ChecklistView_editRemarkActionLabel) {
		{
			setImageDescriptor(Images.IMG_EDIT.getImageDescriptor());
			setToolTipText(Messages.ChecklistView_editRemarkActionTooltip);
		}
		public void run() {
			if (! noteChange()) {
				SWTHelper.showError(Messages.ChecklistView_editRemarkActionErrorTitle, Messages.ChecklistView_editRemarkActionErrorText);
			}
		}
	};
	
	IAction deleteRemarkAction = new Action(Messages.ChecklistView_deleteRemarkActionLabel) {
		{
			setImageDescriptor(Images.IMG_DELETE.getImageDescriptor());
			setToolTipText(Messages.ChecklistView_deleteRemarkActionTooltip);
		}
		public void run() {
			if (! noteDelete()) {
				SWTHelper.showError(Messages.ChecklistView_deleteRemarkActionErrorTitle, Messages.ChecklistView_deleteRemarkActionErrorText);
			}
		}
	};
	
	IAction deleteLink2KonsAction = new Action(Messages.ChecklistView_deleteLink2KonsActionLabel) {
		{
			setImageDescriptor(Images.IMG_DELETE.getImageDescriptor());
			setToolTipText(Messages.ChecklistView_deleteLink2KonsActionTooltip);
		}
		public void run() {
			if (! deleteLink2Kons()) {
				SWTHelper.showError(Messages.ChecklistView_deleteLink2KonsActionErrorTitle, Messages.ChecklistView_deleteLink2KonsActionErrorText);
			}
		}
	};
	
	IAction deleteChecklistAction = new Action(Messages.ChecklistView_deleteChecklistInstanceActionLabel) {
		{
			setImageDescriptor(Images.IMG_DELETE.getImageDescriptor());
			setToolTipText(Messages.ChecklistView_deleteChecklistInstanceActionTooltip);
		}
		public void run() {
			if (! deleteChecklistInstance()) {
				SWTHelper.showError(Messages.ChecklistView_deleteChecklistInstanceActionErrorTitle, Messages.ChecklistView_deleteChecklistInstanceActionErrorText);
			}
		}
	};

	/**
	 * Finds the consultation for a row's checklist and rewrites the note block in its entry from
	 * all notes of that form and date, then links unlinked rows to it.
	 */
	private void updateNotesInConsultations(final PercentileChecklistData data) {
		// try to get the konsultation id of the item
		
		String konsId = data.getKonsId();
		
		// With no consultation id on the row, a row of the same patient, form and date that has
		// one is used; failing that, a consultation of the selected case on the checklist date.
		if ("".equals(konsId)) {
			// No konsultation id assigned, try to find a data set with the same form id and date which has a konsultation id assigned
			Query<PercentileChecklistData> qData = new Query<PercentileChecklistData>(PercentileChecklistData.class);
			qData.add("PatientId", "=", actualPatient.getId());
			qData.add("FormId", "=", data.getFormId());
			qData.add("KonsDate", "=", data.getDate());
			qData.add("KonsId", "<>", "");
			List<PercentileChecklistData> dataList = qData.execute();
			
			if (dataList.size() > 0) {
				// There is a data set with a kons id assigned, use this for the consultation
				konsId = dataList.get(0).getKonsId();
				
			} else {
				// Try to find a consultation with the same data as the checklist. If one is found it is assigned to the checklist

				// Get active fall of the patient
				final Fall actFall = ElexisEventDispatcher.getSelected(Fall.class);
				
				if (actFall != null && actFall.getPatient().getId().equals(actualPatient.getId())) {

					String dateStr = data.getDate();
					// Compared as text, so data.getDate() must use the same form as
					// Konsultation.getDatum() to match.
					for (Konsultation k: actFall.getBehandlungen(true)) {
						if (k.getDatum().equals(dateStr)) {
							konsId = k.getId();
							break;
						}
					}
				}
			}
			
		}
		
		if (! konsId.equals("")) {
			log.log("Konsulatations Id zu Bemerkung gefunden", 5);
			Konsultation kons = Konsultation.load(konsId);
			// All entry edits happen inside the lock; if the lock fails, the entry stays as it
			// was.
			if (kons.exists()) {
				
				// update the consultation
				AcquireLockBlockingUi.aquireAndRun(kons, new ILockHandler() {
					public void lockFailed(){
						// nothing happens
					}
					public void lockAcquired() {
						log.log(String.format("Konsulatation zur Id %s gefunden, Begin Bemerkungen in Konsultation einzutragen", kons.getId()), 5);
						
						// One line per note, as built by getNotesFromForm; empty when the form has
						// no notes on that date.
						String newKonsText = getNotesFromForm(data);
						
						VersionedResource vr = kons.getEintrag();
						// A consultation without any entry version gets an empty one first, so
						// getHead returns text.
						if (vr.getHeadVersion() == -1) {
							// create if not exists
							vr.update("", "");
						}
						
						String text = vr.getHead();

						// The note block lies between begin and end marker texts; the first begin
						// and last end marker are used, and the closing text tag marks where a new
						// block goes.
						int indexBeginnNotes = text.indexOf(Messages.ChecklistView_KonsBeginBemerkung); 
						int indexEndNotes = text.lastIndexOf(Messages.ChecklistView_KonsEndeBemerkung);
						int indexEndText = text.lastIndexOf("</SSD:text>");
						// Falls back to the other entry format's closing tag when the first isn't
						// found.
						if (indexEndText == -1) {
							indexEndText = text.lastIndexOf("</samdas:text>");
						}
						
						// Empty notes remove the block with both markers: with B and E for the
						// markers, "xBnEy" becomes "xy"; a begin marker without a later end marker
						// shows an error and changes nothing.
						if (newKonsText.equals("")) {
							// Delete Notes in consultation
							if (indexBeginnNotes != -1 && indexEndNotes > indexBeginnNotes) {
								String newVrBegin = text.substring(0, indexBeginnNotes);
								String newVrEnd = text.substring(indexEndNotes+Messages.ChecklistView_KonsEndeBemerkung.length());
								vr.update(newVrBegin+newVrEnd, Messages.ChecklistView_KonsBemerkung);
								kons.setEintrag(vr, true);
							} else if (indexBeginnNotes != -1) {
								// note section damaged -> no update!
								SWTHelper.showError(Messages.ChecklistView_RemarkSaveErrorTitle, Messages.ChecklistView_RemarkSaveErrorText);
							}
						} else {
							// No block yet: it goes before the closing text tag if there is one,
							// else at the end, as newline, begin marker, newline, notes, end
							// marker, newline.
							if (indexBeginnNotes == -1) {
								// no notes in consulatation -> add them
								String newVrBegin = "";
								String newVrEnd = "";
								// insert before the end of the text section if possible
								if (indexEndText != -1) {
									newVrBegin = text.substring(0, indexEndText);
									newVrEnd = text.substring(indexEndText);
								} else {
									newVrBegin = text;
								}
								
								vr.update(newVrBegin+"\n"+
									Messages.ChecklistView_KonsBeginBemerkung+"\n"+
									newKonsText+
									Messages.ChecklistView_KonsEndeBemerkung+"\n"+
									newVrEnd, 
									Messages.ChecklistView_KonsBemerkung
								);
								
								kons.setEintrag(vr, true);
								
							} else {
							
								// update notes in consultation
								// check if it is safe to override notes
								if (indexEndNotes > indexBeginnNotes) {
									// Existing block: text up to the end of the begin marker and
									// from the end marker on is kept, and what lies between
									// becomes a newline plus the notes, so "xBoldEy" becomes "xB",
									// newline, the notes, then "Ey".
									String newVrBegin = text.substring(0, indexBeginnNotes+Messages.ChecklistView_KonsBeginBemerkung.length());
									String newVrEnd = text.substring(indexEndNotes);
								
									vr.update(newVrBegin+"\n"+
										newKonsText+
										newVrEnd, 
										Messages.ChecklistView_KonsBemerkung
									);
									
									kons.setEintrag(vr, true);
									
								} else {
									// note section damaged -> no update!
									SWTHelper.showError(Messages.ChecklistView_RemarkSaveErrorTitle, Messages.ChecklistView_RemarkSaveErrorText);
								}
							}
						}
					}
				});
			} else {
				log.log(String.format("Keine Konsulatation zur Id %s gefunden", konsId), 5);
			}
			
			// When this row had no link, all of the patient's unlinked rows on the consultation's
			// date get its id, so later notes find it on the row itself.
			if ("".equals(data.getKonsId())) {
				// Verknüpfe alle Daten des Patienten mit noch nicht gesetzter KonsId und gleichem Datum
				Query<PercentileChecklistData> qDataList = new Query<PercentileChecklistData>(PercentileChecklistData.class);
				qDataList.add("KonsId", "=", null);
				qDataList.add("KonsDate", "=", kons.getDatum());
				qDataList.add("PatientId", "=", actualPatient.getId());
				List<PercentileChecklistData> dataList = qDataList.execute();
				for (PercentileChecklistData d : dataList) {
					d.setKonsId(konsId);
				}
			}
			
		} else {
			// No consultation found: the note stays stored on the row, the user is told, and the
			// row id is logged.
			SWTHelper.showInfo(Messages.ChecklistView_RemarkSaveErrorTitle, Messages.ChecklistView_InfoMsgKeinFall);
			log.log("Keine Konsulatations Id zur Bemerkung gefunden (PercentileChecklistData Id='" + data.getId() + "'", 2);
		}
		
	}

	/**
	 * Builds one line per non-empty note of the same patient, form and date in SortOrder, as
	 * question text, colon, note, newline; two notes give "Q1: a\nQ2: b\n".
	 */
	private String getNotesFromForm(PercentileChecklistData data) {
		
		// Lade alle Bemerkungen des PercentileChecklistData zu Datum, Formular und Patient
		
		Query<PercentileChecklistData> qForm = new Query<PercentileChecklistData>(PercentileChecklistData.class);
		qForm.add("PatientId", "=", actualPatient.getId());
		qForm.add("FormId", "=", data.getFormId());
		qForm.add("KonsDate", "=", data.getDate());
		qForm.add("Remark", "<>", "");
		qForm.orderBy(false, new String[] {"SortOrder"});
		List<PercentileChecklistData> dataList = qForm.execute();
		
		String text = "";
		for (PercentileChecklistData d : dataList) {
			String note = d.getNote();
			if (! note.equals("")) {
				text += questionMap.get(d.getQuestionId()).getQuestion() + ": " + note + "\n";
			}
		}
		return text;
	}

	/**
	 * Applies the cursor to every shell of the display; null restores the default cursor.
	 */
	private void setDisplayCursor(Cursor c) {
		for (Shell s : form.getShell().getDisplay().getShells()) {
			s.setCursor(c);
		}
	}
}
