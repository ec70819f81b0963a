/*
 * Drives ChecklistView inside the test host: the checklist is imported once, the view is opened
 * with no patient selected, and its icons are replaced through reflection. Each test then makes
 * its own patient and case, builds a questionnaire with the toolbar, and works it with simulated
 * clicks, keys and dialog replies, checking the stored PercentileChecklistData rows, the
 * consultation text and the table. The view and its table are static and shared by all tests; rows
 * stay apart because data() looks them up by patient id.
 */
package net.braterel.percentile.v2.percentile.views;

import static net.braterel.percentile.v2.percentile.TestHost.YES;
import static net.braterel.percentile.v2.percentile.TestHost.answer;
import static net.braterel.percentile.v2.percentile.TestHost.key;
import static net.braterel.percentile.v2.percentile.TestHost.pump;
import static net.braterel.percentile.v2.percentile.TestHost.select;
import static net.braterel.percentile.v2.percentile.TestHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.elexis.core.data.events.ElexisEventDispatcher;
import ch.elexis.data.Fall;
import ch.elexis.data.Konsultation;
import ch.elexis.data.Patient;
import ch.elexis.data.Query;
import ch.rgw.tools.TimeTool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.TestHost;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistData;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistForm;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistQuestion;
import net.braterel.percentile.v2.percentile.tools.ChecklistImporterTest;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChecklistViewTest {
	/**
	 * German date text of today, compared with the consultation date and with the column header.
	 */
	private static final String TODAY = new TimeTool().toString(TimeTool.DATE_GER);
	private static ChecklistView view;
	private static Table table;

	@BeforeClass
	public static void openView() throws Exception{
		ChecklistImporterTest.importChecklist("checklist.csv");
		// Starts the view with no patient selected, whatever earlier tests left in the
		// dispatcher's static selection.
		ElexisEventDispatcher.clearSelection(Patient.class);
		view = TestHost.open(new ChecklistView());
		table = TestHost.find(view.getViewSite().getShell(), Table.class).get(0);
		// outside OSGi the bundle's icons cannot be found by plug-in id: take them from the classpath
		Field images = ChecklistView.class.getDeclaredField("images");
		// The view's images field is read and written by reflection, so this depends on that
		// field's name and on its being an ImageDescriptor array.
		images.setAccessible(true);
		String[] names = {
			"CheckboxNoAnswerNoComment", "CheckboxAnswerGoodNoComment", "CheckboxAnswerBadNoComment",
			"CheckboxNoAnswerWithComment", "CheckboxAnswerGoodWithComment", "CheckboxAnswerBadWithComment"
		};
		// Slot i of the view's array receives names[i], so this order must match the order in
		// which the view uses the six icons.
		for (int i = 0; i < names.length; i++) {
			((ImageDescriptor[]) images.get(view))[i] = ImageDescriptor
				.createFromURL(ChecklistViewTest.class.getResource("/rsc/icons/" + names[i] + ".png"));
		}
	}

	/** A newborn with a case, selected, and today's questionnaire made from the toolbar. */
	private static Patient newQuestionnaire(){
		return newQuestionnaire(10);
	}

	private static Patient newQuestionnaire(int ageInDays){
		// The birth date lies ageInDays days before now; the long literal keeps the product from
		// overflowing, since 1095 days times 86400000 ms is about 9.5e10, beyond the int range.
		Patient patient = new Patient("Check", "Liste", new TimeTool(System.currentTimeMillis() - ageInDays * 86400000L)
			.toString(TimeTool.DATE_GER), "w");
		Fall fall = new Fall(patient, "Vorsorge");
		select(patient);
		select(fall);
		// The first toolbar action asks through dialogs before it creates the questionnaire; two
		// YES replies are prepared for them.
		answer(YES, YES);
		TestHost.toolbarAction(view, 0).run();
		// Lets queued UI work run, so callers read the table and the rows only after the view has
		// finished updating.
		pump();
		return patient;
	}

	private static List<PercentileChecklistData> data(Patient patient){
		Query<PercentileChecklistData> query = new Query<PercentileChecklistData>(PercentileChecklistData.class);
		query.add(PercentileChecklistData.FLD_PATIENT_ID, "=", patient.getId());
		return query.execute();
	}

	/** Clicks the question's cell in the first column, which gives it the focus. */
	private static PercentileChecklistData click(Patient patient, String question){
		// Finds the row whose first-column text is the question; titles and subtitles share this
		// column, so the text must not be a title as well.
		for (TableItem item : table.getItems()) {
			if (question.equals(item.getText(0))) {
				// GTK sizes the rebuilt column when it is idle
				for (int i = 0; i < 300 && item.getBounds(0).width <= 0; i++) {
					// Waits up to 300 times 10 ms, about 3 s, for the cell to get a width,
					// handling events meanwhile.
					LockSupport.parkNanos(10000000L);
					pump();
				}
				Rectangle bounds = item.getBounds(0);
				Event event = new Event();
				event.button = 1;
				// Clicks the centre of the first cell with button 1, down then up, as the view
				// reads a click from these two events.
				event.x = bounds.x + bounds.width / 2;
				event.y = bounds.y + bounds.height / 2;
				table.notifyListeners(SWT.MouseDown, event);
				table.notifyListeners(SWT.MouseUp, event);
				pump();
				// After the click, the patient's stored row for that question is returned, so the
				// test can read the answer the click wrote.
				for (PercentileChecklistData row : data(patient)) {
					if (question.equals(PercentileChecklistQuestion.load(row.getQuestionId()).getQuestion())) {
						return row;
					}
				}
			}
		}
		// Reached when no row shows the question, or when no stored row matches it.
		throw new AssertionError(question + " not shown");
	}

	@Test
	public void newQuestionnaireHoldsTheFormOfThePatientsAgeLinkedToANewConsultation(){
		Patient patient = newQuestionnaire();
		List<PercentileChecklistData> rows = data(patient);
		// A newborn ten days old gets the U2 form, whose two questions give two rows, both linked
		// to one consultation of today.
		assertEquals(2, rows.size());
		Konsultation kons = Konsultation.load(rows.get(0).getKonsId());
		assertEquals(TODAY, kons.getDatum());
		assertEquals(rows.get(0).getKonsId(), rows.get(1).getKonsId());
		assertEquals("U2 Neugeborene - " + TODAY, table.getColumn(0).getText());
	}

	@Test
	public void everyTitleStartsItsSubtitlesAfresh(){
		// 3 * 365 days puts the patient into the form whose column shows three titles.
		newQuestionnaire(3 * 365);
		List<String> column = new ArrayList<String>();
		for (TableItem item : table.getItems()) {
			column.add(item.getText(0));
		}
		// Allgemein shows up again under Sozialverhalten right after it appeared under Sprache,
		// because each new title restarts its subtitles.
		assertEquals(List.of("Motorik", "Greift gezielt", "Sprache", "Spricht Zweiwortsaetze", "Allgemein",
			"Nennt den eigenen Namen", "Sozialverhalten", "Allgemein", "Spielt mit anderen"), column);
	}

	@Test
	public void answersCycleByClickAndSpace(){
		Patient patient = newQuestionnaire();
		PercentileChecklistData row = click(patient, "Hebt den Kopf kurz");
		// The first click sets the answer to 1; each space then moves it on, 1 to 2 to 0.
		assertEquals("1", row.getValue());
		key(table, SWT.KeyUp, SWT.SPACE, ' ');
		assertEquals("2", row.getValue());
		key(table, SWT.KeyUp, SWT.SPACE, ' ');
		assertEquals("0", row.getValue());
		// cells that show the same answer share one image
		Image image = table.getItem(2).getImage(0);
		assertNotNull(image);
		// assertSame checks that both cells hold one shared Image object, not merely equal images.
		assertSame(image, table.getItem(4).getImage(0));
	}

	@Test
	public void aClosedViewNoLongerFollowsThePatient() throws Exception{
		// A second view is opened and then closed, leaving the shared view untouched.
		ChecklistView closed = TestHost.open(new ChecklistView());
		closed.getViewSite().getShell().dispose();
		closed.dispose();
		// There is no assertion: selecting a patient after the view is disposed must simply run
		// without an exception.
		select(new Patient("Nach", "Her", "01.01.2024", "m"));
	}

	@Test
	public void remarksAreWrittenIntoTheConsultationAndDeleted(){
		Patient patient = newQuestionnaire();
		PercentileChecklistData row = click(patient, "Reagiert auf Geraeusche");
		// The prepared reply types the remark into the dialog that the Enter key opens.
		answer(type("dreht den Kopf"));
		key(table, SWT.KeyUp, SWT.CR, '\r');
		assertEquals("dreht den Kopf", row.getNote());
		String text = Konsultation.load(row.getKonsId()).getEintrag().getHead();
		// The remark goes into the consultation's text as a line "question: remark" between the
		// begin and end markers.
		assertTrue(text, text.contains(Messages.ChecklistView_KonsBeginBemerkung + "\nReagiert auf Geraeusche: dreht den Kopf\n"
			+ Messages.ChecklistView_KonsEndeBemerkung));

		answer(YES);
		// Delete, once confirmed, empties the note and removes the whole remark block from the
		// consultation.
		key(table, SWT.KeyUp, SWT.DEL, (char) 127);
		assertEquals("", row.getNote());
		assertFalse(Konsultation.load(row.getKonsId()).getEintrag().getHead().contains(Messages.ChecklistView_KonsBeginBemerkung));
	}

	@Test
	public void theLinkToTheConsultationAndTheWholeChecklistAreDeleted(){
		Patient patient = newQuestionnaire();
		PercentileChecklistData row = click(patient, "Hebt den Kopf kurz");
		String konsId = row.getKonsId();
		answer(YES);
		// Removes the consultation link from every row of the checklist, shown by the empty ids.
		view.deleteLink2KonsAction.run();
		for (PercentileChecklistData each : data(patient)) {
			assertEquals("", each.getKonsId());
		}
		// a remark finds the consultation of that date in the selected case again
		answer(type("gut"));
		view.editRemarkAction.run();
		pump();
		assertTrue(Konsultation.load(konsId).getEintrag().getHead().contains("Hebt den Kopf kurz: gut"));
		// Writing the remark links the row to the same consultation again.
		assertEquals(konsId, row.getKonsId());

		answer(YES);
		view.deleteChecklistAction.run();
		assertTrue(data(patient).isEmpty());
		// Once the checklist is deleted, the patient has no rows left and the header shows the
		// no-data text.
		assertEquals(Messages.ChecklistView_KeineDaten, table.getColumn(0).getText());
	}

	@Test
	public void refusesQuestionnairesTheCodeChecksAgainst(){
		Patient patient = newQuestionnaire();
		TestHost.dialogs.clear();
		// the form exists on that date already
		answer(YES);
		TestHost.toolbarAction(view, 0).run();
		// several forms for the age
		PercentileChecklistForm extra = new PercentileChecklistForm("Extra", 0, 100);
		answer(YES);
		TestHost.toolbarAction(view, 0).run();
		extra.delete();
		// no form for the age: born tomorrow
		Patient unborn = new Patient("Noch", "Nicht", new TimeTool(System.currentTimeMillis() + 86400000L)
			.toString(TimeTool.DATE_GER), "m");
		select(unborn);
		select(new Fall(unborn, "Vorsorge"));
		answer(YES);
		TestHost.toolbarAction(view, 0).run();
		// a case of another patient, then none
		select(patient);
		TestHost.toolbarAction(view, 0).run();
		// With no case selected, the action reports that no case is selected.
		ElexisEventDispatcher.clearSelection(Fall.class);
		TestHost.toolbarAction(view, 0).run();
		pump();

		String title = Messages.ChecklistView_DialogTitleDatumNeuerFragebogen;
		String error = Messages.ChecklistView_ErrorFragebogenErstellen;
		// The first three attempts each show the date dialog and then the error; the last two show
		// only their errors.
		assertEquals(List.of(title, error, title, error, title, error, Messages.ChecklistView_ErrorTitleKonsFallPatient,
			Messages.ChecklistView_ErrorKonsTitleKeinFallKeinPatient), TestHost.dialogs);
		// None of the refused attempts stored rows: the patient keeps the first two and the unborn
		// patient has none.
		assertEquals(2, data(patient).size());
		assertTrue(data(unborn).isEmpty());
	}
}
