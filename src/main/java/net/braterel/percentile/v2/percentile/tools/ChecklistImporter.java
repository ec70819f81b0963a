/*
 * Imports a semicolon-separated checklist file into the checklist tables as a runnable with
 * progress. It first marks every existing form, question, form link, title and data row as
 * deleted. It then re-creates or undeletes only what the file still names, so entries missing from
 * the file stay deleted. The first two rows define the forms and their age ranges; each later row
 * is one question. importForms stores the form ids in column order, and importTitleAndQuestions
 * uses them to link each question to the forms it marks.
 */
package net.braterel.percentile.v2.percentile.tools;

import au.com.bytecode.opencsv.CSVReader;

import ch.elexis.core.ui.util.Log;
import ch.elexis.core.ui.util.SWTHelper;
import ch.elexis.data.PersistentObject;
import ch.elexis.data.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistData;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistForm;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistQ2F;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistQuestion;
import net.braterel.percentile.v2.percentile.data.PercentileChecklistTitle;
import net.braterel.percentile.v2.percentile.views.ChecklistView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ChecklistImporter implements IRunnableWithProgress {
    private static Log log = Log.get("ChecklistImporter"); //$NON-NLS-1$
    /**
     * The file is decoded as ISO-8859-1, and the reader splits on ';'.
     */
    private final String ENCODING = "ISO-8859-1"; //$NON-NLS-1$

    /**
     * Form ids in CSV column order: entry i belongs to column i + 3, the column
     * importTitleAndQuestions checks for the form mark.
     */
    private final ArrayList<String> formIds = new ArrayList<String>();
    private boolean aborted = false;

    private final String filenamePath;

    public ChecklistImporter(final String filename) {
        filenamePath = filename;
    }

    private String getValue(String[] line, int index) {
        // Gives null past the end of a short row instead of throwing.
        if (index >= line.length)
            return null;
        return line[index];
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        monitor.beginTask(Messages.ChecklistImporter_MonitorBeginnInitialisierung, IProgressMonitor.UNKNOWN);
        File file = new File(filenamePath);
        if (file.exists()) {
            // The file is closed however the import ends.
            try (InputStream in = new FileInputStream(filenamePath)) {
                CSVReader reader = new CSVReader(new InputStreamReader(in, ENCODING), ';');
                String[] line = null;

                // The whole file is read before anything is marked deleted, so a read error leaves
                // the tables untouched.
                List<String[]> lines = reader.readAll();

                reader.close();
                in.close();

                // The deletion has to come before the import, because importing works by
                // undeleting the records it matches.
                setToDeleted(PercentileChecklistForm.class);
                setToDeleted(PercentileChecklistQuestion.class);
                setToDeleted(PercentileChecklistQ2F.class);
                setToDeleted(PercentileChecklistTitle.class);
                setToDeleted(PercentileChecklistData.class);

                int sortOrder = 0;

                monitor.beginTask(Messages.ChecklistImporter_MonitorBeginnImport, lines.size());

                for (int i = 0; i < lines.size(); i++) {
                    line = lines.get(i);

                    // Row 0 holds the age limits and row 1 the form titles; the i++ uses up row 1,
                    // so the first question is row 2 with sortOrder 0. With only one row,
                    // lines.get(1) throws, and the catch below reports it.
                    if (i == 0) {
                        monitor.subTask(Messages.ChecklistImporter_MonitorTaskImport);
                        i++;
                        // A failed step is thrown as an Exception so it reaches the same catch
                        // that logs the error, sets aborted and shows the message.
                        if (!importForms(line, lines.get(i))) throw new Exception(Messages.ChecklistImporter_FehlerImportFormulare);

                        monitor.subTask(Messages.ChecklistImporter_MonitorTaskFragen);
                    }
                    else {
                        if (!importTitleAndQuestions(line, sortOrder++)) throw new Exception(Messages.ChecklistImporter_FehlerImportFragen);

                    }
                    monitor.worked(1);

                    // Cancel is checked after each row, and rows already processed are not rolled
                    // back.
                    if (monitor.isCanceled()) {
                        aborted = true;
                        break;
                    }
                }

            } catch (Exception e) {
                log.log(e);
                aborted = true;
                SWTHelper.showError(Messages.ChecklistImporter_TitelFehlerCSVImport, e.getMessage());
            }
        }
        else {
            aborted = true;
            SWTHelper.showError(Messages.ChecklistImporter_TitelFehlerCSVImport, Messages.ChecklistImporter_ErrorMsg_DateiNichtGefunden1 + filenamePath
                    + Messages.ChecklistImporter_ErrorMsg_DateiNichtGefunden2);
        }

        monitor.done();
    }

    private boolean importTitleAndQuestions(String[] line, int sortOrder) {
        String titleText = getValue(line, 0);
        String subTitleText = getValue(line, 1);
        String questionText = getValue(line, 2);

        // Titles and subtitles live in the same table and are matched by text, so a subtitle equal
        // to a title reuses that record.
        String titleId = new Query<PercentileChecklistTitle>(PercentileChecklistTitle.class).findSingle("Title", "=", titleText); //$NON-NLS-1$
        if (titleId == null) {
            PercentileChecklistTitle t = new PercentileChecklistTitle(titleText, true);
            titleId = t.getId();
        }
        else {
            PercentileChecklistTitle.load(titleId).undelete();
        }

        String subTitleId = new Query<PercentileChecklistTitle>(PercentileChecklistTitle.class).findSingle("Title", "=", subTitleText); //$NON-NLS-1$
        if (subTitleId == null) {
            PercentileChecklistTitle t = new PercentileChecklistTitle(subTitleText, true);
            subTitleId = t.getId();
        }
        else {
            PercentileChecklistTitle.load(subTitleId).undelete();
        }

        Query<PercentileChecklistQuestion> qQuestion = new Query<PercentileChecklistQuestion>(PercentileChecklistQuestion.class);
        qQuestion.clear(true);
        qQuestion.add("TitleId", "=", titleId); //$NON-NLS-1$
        qQuestion.add("SubTitleId", "=", subTitleId); //$NON-NLS-1$
        qQuestion.add("Question", "=", questionText); //$NON-NLS-1$
        List<PercentileChecklistQuestion> questionList = qQuestion.execute();

        PercentileChecklistQuestion question;

        if (questionList.isEmpty()) {
            question = new PercentileChecklistQuestion(titleId, subTitleId, questionText);
        }
        else {
            question = questionList.get(0);
            question.undelete();
        }

        String questionId = question.getId();

        boolean questionIsInAForm = false;

        // Any non-empty cell in a form column links the question to that form, whatever its
        // content.
        for (int i = 0; i < formIds.size(); i++) {
            // a missing cell (short line) counts like an empty one
            String formMark = getValue(line, i + 3);
            if (formMark != null && !formMark.equals("")) { //$NON-NLS-1$
                questionIsInAForm = true;

                Query<PercentileChecklistQ2F> qQ2F = new Query<PercentileChecklistQ2F>(PercentileChecklistQ2F.class);
                qQ2F.clear(true);
                qQ2F.add("FormId", "=", formIds.get(i)); //$NON-NLS-1$
                qQ2F.add("QuestionId", "=", questionId); //$NON-NLS-1$
                List<PercentileChecklistQ2F> q2fList = qQ2F.execute();

                // An existing link is undeleted and gets the new sortOrder, so the row order of
                // the file decides the question order within each form.
                if (q2fList.isEmpty()) {
                    new PercentileChecklistQ2F(questionId, formIds.get(i), sortOrder);
                }
                else {
                    PercentileChecklistQ2F q2f = q2fList.get(0);
                    q2f.setSortOrder(sortOrder);
                    q2f.undelete();
                }

            }
        }

        // Stored answers for a question come back only if the question is in at least one form;
        // otherwise they stay deleted.
        if (questionIsInAForm) {

            Query<PercentileChecklistData> qData = new Query<PercentileChecklistData>(PercentileChecklistData.class);
            qData.clear(true);
            qData.add("QuestionId", "=", questionId); //$NON-NLS-1$
            List<PercentileChecklistData> dataList = qData.execute();
            for (PercentileChecklistData data : dataList) {
                data.undelete();
            }
        }
        return true;

    }

    /**
     * Soft-deletes every record that is not yet deleted, except the row whose ID is "VERSION".
     */
    private <T extends PersistentObject> void setToDeleted(Class<T> clazz) {
        Query<T> q = new Query<T>(clazz);
        q.add("deleted", "=", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        q.add("ID", "<>", "VERSION"); //$NON-NLS-1$ //$NON-NLS-2$
        List<T> formList = q.execute();
        for (T f : formList) {
            f.delete();
        }
    }

    /**
     * Columns 3 onward of the first row give the age at which each form starts, and the second row
     * gives the form titles in the same columns. Each form runs until one day before the next
     * start, and the last form has no upper limit. For example, "0d", "1m" and "1y" give the forms
     * 0–29, 30–364 and 365 to Integer.MAX_VALUE - 1 days.
     */
    private boolean importForms(String[] firstLine, String[] secondLine) {

        if (firstLine.length < 4) return false;

        // fromAge[k] is the start of the form in column k + 3; one extra slot holds the open upper
        // end.
        int fromAge[] = new int[firstLine.length - 2];

        fromAge[0] = convertToDays(getValue(firstLine, 3));
        if (fromAge[0] < 0) return false;
        // Cleared only after the first age parses, so an early failure keeps the previous list.
        formIds.clear();

        String colWidth = getValue(firstLine, 1);
        // The column width comes from cell 1: a number outside 20–2000 falls back to
        // DEFAULT_COL_WIDTH, and a cell that does not parse uses the no-argument setter.
        try {
            int colw = Integer.parseInt(colWidth);
            if (colw < 20 || colw > 2000) {
                colw = ChecklistView.DEFAULT_COL_WIDTH;
            }
            ChecklistView.setDefaultColWidth(colw);
        } catch (Exception e) {
            ChecklistView.setDefaultColWidth();
        }

        for (int i = 3; i < firstLine.length; i++) {
            if (i < firstLine.length - 1) {
                fromAge[i - 2] = convertToDays(getValue(firstLine, i + 1));
            }
            else {
                fromAge[i - 2] = Integer.MAX_VALUE;
            }

            // A bad unit letter makes the whole import fail. A bad number or an empty cell throws
            // instead, and run's catch reports it.
            if (fromAge[i - 2] < 0) return false;

            // Forms are matched by title, so renaming a form in the file creates a new one and
            // leaves the old one deleted.
            String formId = new Query<PercentileChecklistForm>(PercentileChecklistForm.class)
                    .findSingle("FormTitle", "=", getValue(secondLine, i)); //$NON-NLS-1$

            PercentileChecklistForm form;

            if (formId == null) {
                form = new PercentileChecklistForm(getValue(secondLine, i), fromAge[i - 3], fromAge[i - 2] - 1);
            }
            else {
                form = PercentileChecklistForm.load(formId);
                form.setFromToAge(fromAge[i - 3], fromAge[i - 2] - 1);
                form.undelete();
            }
            formIds.add(form.getId());
        }

        return true;
    }

    /**
     * Reads a number followed by a unit letter, D, W, M or Y in either case, and returns days:
     * "2w" gives 14 and "3y" gives 1095.
     */
    private int convertToDays(String value) {

        int ret = Integer.parseInt(value.substring(0, value.length() - 1));

        switch (value.charAt(value.length() - 1)) {
        case 'D':
        case 'd':

            break;
        case 'W':
        case 'w':
            ret *= 7;
            break;
        case 'M':
        case 'm':
            // The compound assignment truncates back to int: "3m" gives 3 × 30.42 = 91.26, so 91.
            ret *= 30.42;
            break;
        case 'Y':
        case 'y':
            ret *= 365;
            break;
        default:
            // An unknown unit gives -1, which importForms treats as a failure.
            ret = -1;
            break;
        }

        return ret;
    }

    /**
     * True after a cancel, a missing file or any caught error.
     */
    public Boolean wasAborted() {
        return aborted;
    }

}
