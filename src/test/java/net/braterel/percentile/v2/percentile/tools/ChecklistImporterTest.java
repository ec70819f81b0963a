/*
 * Imports checklist CSV files from the test resources through ChecklistImporter and checks what
 * ends up in the database: forms with their age ranges, questions in file order, titles and
 * subtitles, and what a later import of a shorter file does to questions and their stored answers.
 * The static helpers are also used by the view tests to load the checklist and look up forms.
 * Imports write to the shared database, so each test ends with the full checklist imported again.
 */
package net.braterel.percentile.v2.percentile.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.elexis.data.Patient;
import ch.elexis.data.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.TestHost;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistData;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistForm;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistQ2F;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistQuestion;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistTitle;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class ChecklistImporterTest {

	/** Imports a checklist file of the test resources as the view's import action does. */
	public static ChecklistImporter importChecklist(String name) throws Exception{
		// The relative path resolves against the working directory, so the files are found only
		// when the tests run from a directory whose parent holds src/test/resources.
		ChecklistImporter importer = new ChecklistImporter(new File("../src/test/resources", name).getAbsolutePath());
		// No progress is reported; callers read wasAborted from the returned importer once run has
		// returned.
		importer.run(new NullProgressMonitor());
		return importer;
	}

	public static PercentileChecklistForm form(String title){
		// findSingle gives the id of the form with that title, which load turns into the form
		// object.
		return PercentileChecklistForm.load(new Query<PercentileChecklistForm>(PercentileChecklistForm.class)
			.findSingle(PercentileChecklistForm.FLD_FORM_TITLE, "=", title));
	}

	public static List<String> questionsOf(PercentileChecklistForm form){
		Query<PercentileChecklistQ2F> query = new Query<PercentileChecklistQ2F>(PercentileChecklistQ2F.class);
		query.add(PercentileChecklistQ2F.FLD_FORM_ID, "=", form.getId());
		// Sorting the form's links by their sort order gives the questions in the order the
		// assertions expect from the file.
		query.orderBy(false, PercentileChecklistQ2F.FLD_SORT_ORDER);
		List<String> questions = new ArrayList<String>();
		for (PercentileChecklistQ2F q2f : query.execute()) {
			// Each link between form and question is resolved to the question's text.
			questions.add(PercentileChecklistQuestion.load(q2f.getQuestionId()).getQuestion());
		}
		return questions;
	}

	@Test
	public void importsFormsWithTheirAgesQuestionsInOrderAndTitles() throws Exception{
		assertFalse(importChecklist("checklist.csv").wasAborted());
		// Ages are stored as eleven-digit zero-padded text and so are compared as strings; U2
		// spans 0 to 27.
		assertEquals("00000000000", form("U2 Neugeborene").get(PercentileChecklistForm.FLD_FROM_AGE));
		assertEquals("00000000027", form("U2 Neugeborene").get(PercentileChecklistForm.FLD_TO_AGE));
		assertEquals("00000000182", form("U4 6 Monate").get(PercentileChecklistForm.FLD_FROM_AGE));
		assertEquals("00000000729", form("U4 6 Monate").get(PercentileChecklistForm.FLD_TO_AGE));
		// The open upper end of the last form is stored as Integer.MAX_VALUE - 1, padded the same
		// way.
		assertEquals(String.format("%011d", Integer.MAX_VALUE - 1), form("ab 2 Jahren").get(PercentileChecklistForm.FLD_TO_AGE));
		assertEquals(List.of("Stuetzt sich auf die Unterarme", "Greift gezielt", "Reagiert auf Geraeusche"),
			questionsOf(form("U4 6 Monate")));

		// One question under the title Motorik and the subtitle Bauchlage checks that both of its
		// title links are set.
		PercentileChecklistQuestion question = PercentileChecklistQuestion.load(new Query<PercentileChecklistQuestion>(
			PercentileChecklistQuestion.class).findSingle(PercentileChecklistQuestion.FLD_QUESTION, "=", "Hebt den Kopf kurz"));
		assertEquals("Motorik", PercentileChecklistTitle.load(question.getTitleId()).getTitle());
		assertEquals("Bauchlage", PercentileChecklistTitle.load(question.getSubTitleId()).getTitle());
	}

	@Test
	public void anImportRevivesWhatTheFileStillNamesWithItsAnswers() throws Exception{
		importChecklist("checklist.csv");
		PercentileChecklistForm u3 = form("U3 4 Wochen");
		String questionId = new Query<PercentileChecklistQuestion>(PercentileChecklistQuestion.class)
			.findSingle(PercentileChecklistQuestion.FLD_QUESTION, "=", "Reagiert auf Geraeusche");
		// The answer is made before the shorter import, so it exists at the moment its question is
		// dropped.
		Patient patient = new Patient("Im", "Port", "01.01.2024", "w");
		PercentileChecklistData answer = new PercentileChecklistData(patient.getId(), questionId, u3.getId(), 2,
			"01.02.2024", "1", "schaut");

		importChecklist("checklist-shorter.csv");
		// The shorter file no longer names this question, so the question and its answer stop
		// existing and U3 keeps only two questions.
		assertFalse(PercentileChecklistQuestion.load(questionId).exists());
		assertFalse(answer.exists());
		assertEquals(List.of("Hebt den Kopf kurz", "Stuetzt sich auf die Unterarme"), questionsOf(u3));

		importChecklist("checklist.csv");
		// Importing the full file again brings back the same form id, the answer with value 1 and
		// note schaut, and the third question.
		assertEquals(u3.getId(), form("U3 4 Wochen").getId());
		assertTrue(answer.exists());
		assertEquals("1", answer.getValue());
		assertEquals("schaut", answer.getNote());
		assertEquals(3, questionsOf(u3).size());
	}

	@Test
	public void reportsFilesItCannotImport() throws Exception{
		// Clears the recorded dialogs so that the list holds only the four shown by these imports.
		TestHost.dialogs.clear();
		// Each bad file aborts the import and adds one dialog with the import error title.
		assertTrue(importChecklist("missing.csv").wasAborted());
		assertTrue(importChecklist("checklist-no-forms.csv").wasAborted());
		assertTrue(importChecklist("checklist-bad-unit.csv").wasAborted());
		assertTrue(importChecklist("checklist-bad-first-unit.csv").wasAborted());
		assertEquals(List.of(Messages.ChecklistImporter_TitelFehlerCSVImport, Messages.ChecklistImporter_TitelFehlerCSVImport,
			Messages.ChecklistImporter_TitelFehlerCSVImport, Messages.ChecklistImporter_TitelFehlerCSVImport), TestHost.dialogs);
		// the forms of the last good import stay deleted until it is imported again
		assertFalse(form("U2 Neugeborene").exists());
		// Restores the full checklist for whatever runs after this test against the same database.
		importChecklist("checklist.csv");
	}
}
