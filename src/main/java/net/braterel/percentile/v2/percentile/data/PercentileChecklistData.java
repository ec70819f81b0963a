/*
 * Stores one checklist answer per row (patient, question, form, consultation, sort order, date,
 * answer value and remark) in its own table through Elexis PersistentObject. When the class loads,
 * the first static block builds the CREATE TABLE and index SQL. The second registers the field
 * mapping and runs checkTable, which creates the table and a VERSION marker row if that row is
 * absent, and shows an error dialog if the marker does not hold an integer. Each of the three
 * public field constructors inserts a new row and then writes its fields in one set call, while
 * load only wraps an existing ID.
 */
package net.braterel.percentile.v2.percentile.data;

import ch.elexis.core.ui.util.SWTHelper;
import ch.elexis.data.PersistentObject;
import ch.rgw.tools.JdbcLink;
import ch.rgw.tools.TimeTool;

import net.braterel.percentile.v2.percentile.Messages;

public class PercentileChecklistData extends PersistentObject {
    /**
     * Also used as the prefix of every index name in createDB.
     */
    public static final String TABLENAME               = "net_braterel_percentile_checklist_data";

    /**
     * These names are both the SQL column names in createDB and the field names given to
     * addMapping, get and set, so changing one changes the column the code expects in the
     * database.
     */
    public static final String FLD_PATIENT_ID          = "PatientId";
    public static final String FLD_QUESTION_ID         = "QuestionId";
    public static final String FLD_FORM_ID             = "FormId";
    public static final String FLD_KONS_ID             = "KonsId";
    public static final String FLD_SORT_ORDER          = "SortOrder";
    public static final String FLD_DATE                = "KonsDate";
    /**
     * The column is VARCHAR(8), so an answer stored here must fit in eight characters.
     */
    public static final String FLD_VALUE               = "Answer";
    public static final String FLD_NOTE                = "Remark";

    private static final String VERSION                           = "1";
    /**
     * The version number lives in the PatientId column of the row whose ID is 'VERSION', because
     * FLD_VERSION aliases FLD_PATIENT_ID.
     */
    private static final String FLD_VERSION                       = FLD_PATIENT_ID;

    /**
     * Holds seven statements separated by semicolons: the table and six indexes, executed together
     * in checkTable.
     */
    private static final String createDB;
    private static final String insertVersion;
    private static final String setVersionSQL;

    static{
        /*@formatter:off*/
        createDB = "CREATE TABLE " + TABLENAME + "(" + //$NON-NLS-1$ //$NON-NLS-2$
                "ID VARCHAR(25) primary key," +
                FLD_PATIENT_ID          + " VARCHAR(25)," + //$NON-NLS-1$
                FLD_QUESTION_ID         + " VARCHAR(25)," + //$NON-NLS-1$
                FLD_FORM_ID             + " VARCHAR(25)," + //$NON-NLS-1$
                FLD_KONS_ID             + " VARCHAR(25)," + //$NON-NLS-1$
                FLD_SORT_ORDER          + " VARCHAR(11)," + //$NON-NLS-1$
                FLD_DATE                + " VARCHAR(8)," + //$NON-NLS-1$
                FLD_VALUE               + " VARCHAR(8)," + //$NON-NLS-1$
                FLD_NOTE                + " TEXT," + //$NON-NLS-1$
                "lastupdate BIGINT," +
                "deleted CHAR(1) default '0'" +
");" +
"CREATE INDEX "+TABLENAME+"_idx_question on "+TABLENAME+"("+FLD_QUESTION_ID+");" + //$NON-NLS-1$ //$NON-NLS-2$
"CREATE INDEX "+TABLENAME+"_idx1 on "+TABLENAME+"("+FLD_PATIENT_ID+", "+FLD_DATE+");" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
"CREATE INDEX "+TABLENAME+"_idx2 on "+TABLENAME+"("+FLD_PATIENT_ID+", "+FLD_FORM_ID+");" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
"CREATE INDEX "+TABLENAME+"_idx3 on "+TABLENAME+"("+FLD_PATIENT_ID+", "+FLD_FORM_ID+", "+FLD_DATE+", "+FLD_KONS_ID+");" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
"CREATE INDEX "+TABLENAME+"_idx4 on "+TABLENAME+"("+FLD_PATIENT_ID+", "+FLD_FORM_ID+", "+FLD_DATE+", "+FLD_QUESTION_ID+", deleted);" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
"CREATE INDEX "+TABLENAME+"_idx5 on "+TABLENAME+"("+FLD_FORM_ID+", "+FLD_DATE+", "+FLD_NOTE+");"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        /*@formatter:on*/
        insertVersion = "insert into " + TABLENAME + " (ID," + FLD_PATIENT_ID + ") VALUES ('VERSION', "
                + JdbcLink.wrap(VERSION) + ");";
        // UPDATE that would write VERSION into the PatientId column of the marker row.
        setVersionSQL = "UPDATE " + TABLENAME + " SET " + FLD_VERSION + "='" + VERSION + "' WHERE ID='VERSION'; ";
    }

    static {
        // Java runs static initializers in source order, so createDB and insertVersion are already
        // built when checkTable runs here. The mapping is registered before checkTable so that
        // load and get can resolve the field names. The date is given as KonsDate=S:D:KonsDate,
        // which marks it for PersistentObject's date conversion; the stored form is eight
        // characters (VARCHAR(8)).
        addMapping(TABLENAME, FLD_PATIENT_ID, FLD_QUESTION_ID, FLD_FORM_ID, FLD_KONS_ID, FLD_SORT_ORDER, FLD_DATE
                + "=S:D:" + FLD_DATE, FLD_VALUE, FLD_NOTE);
        checkTable();
    }

    /**
     * The table is created together with the marker row, and only when the marker row is missing.
     * The marker must parse as an int: with VERSION "1", parseInt returns 1 and nothing else
     * happens. A null or non-numeric value throws, and the catch turns that into an error dialog
     * naming the table, so class loading still completes.
     */
    private static void checkTable(){

        PercentileChecklistData check = load("VERSION");
        if (!check.exists()) {
            createOrModifyTable(createDB+insertVersion);
        }

        try {
            Integer.parseInt(check.get(FLD_PATIENT_ID));
        } catch (Exception e) {
            SWTHelper.showError(Messages.PercentileChecklist_DBError,
                String.format(Messages.PercentileChecklist_DBErrorTable, TABLENAME));
        }
    }

    public PercentileChecklistData() {
    }

    /**
     * create(null) must come before set so that set writes into a newly created row. sortOrder 7
     * is stored as "00000000007" and 42 as "00000000042", so comparing the strings matches numeric
     * order for non-negative values. Every int fits VARCHAR(11), since Integer.MIN_VALUE is eleven
     * characters including its sign. KonsId is left unset here.
     */
    public PercentileChecklistData(final String patientID, final String questionId, final String formId,
            final int sortOrder, final String date, final String value, final String note){
        create(null);

        set(new String[] {
                FLD_PATIENT_ID,
                FLD_QUESTION_ID,
                FLD_FORM_ID,
                FLD_SORT_ORDER,
                FLD_DATE,
                FLD_VALUE,
                FLD_NOTE
        }, new String[] {
                patientID,
                questionId,
                formId,
                String.format("%011d", sortOrder),
                date,
                value,
                note
        });
    }

    /**
     * Binds to an existing ID without inserting anything; reached through load.
     */
    private PercentileChecklistData(final String id){
        super(id);
    }

    /**
     * Like the full constructor, but Value, Note and KonsId stay unset.
     */
    public PercentileChecklistData(final String patientID, final String questionId, final String formId,
            final int sortOrder, final String date){
        create(null);
        set(new String[] {
                FLD_PATIENT_ID,
                FLD_QUESTION_ID,
                FLD_FORM_ID,
                FLD_SORT_ORDER,
                FLD_DATE
        }, new String[] {
                patientID,
                questionId,
                formId,
                String.format("%011d", sortOrder),
                date
        });
    }

    /**
     * Records the consultation ID in addition to the basic fields; Value and Note stay unset.
     */
    public PercentileChecklistData(final String patientID, final String questionId, final String formId,
            final String konsId, final int sortOrder, final String date){
        create(null);

        set(new String[] {
                FLD_PATIENT_ID,
                FLD_QUESTION_ID,
                FLD_FORM_ID,
                FLD_KONS_ID,
                FLD_SORT_ORDER,
                FLD_DATE
        }, new String[] {
                patientID,
                questionId,
                formId,
                konsId,
                String.format("%011d", sortOrder),
                date
        });
    }

    /**
     * Does not check that the row exists; checkTable calls exists() on the result for that.
     */
    public static PercentileChecklistData load(final String id){
        return new PercentileChecklistData(id);
    }

    public String getFormId(){
        return get(FLD_FORM_ID);
    }

    /**
     * @return the value
     */
    public String getValue(){
        return get(FLD_VALUE);
    }

    /**
     * @param value
     *            the value to set
     */
    public void setValue(final String value){
        set(FLD_VALUE, value);
    }

    /**
     * @return the note
     */
    public String getNote(){
        return get(FLD_NOTE);
    }

    /**
     * @param note
     *            the note to set
     */
    public void setNote(final String note){
        set(FLD_NOTE, note);
    }

    /**
     * The label is the raw row ID, not any field value.
     */
    public String getLabel(){
        return getId();
    }

    protected String getTableName(){
        return TABLENAME;
    }

    public String getDate(){
        return get(FLD_DATE);
    }

    /**
     * Parses the stored date with TimeTool and reformats it using the TimeTool format constant the
     * caller passes.
     */
    public String getDate(final int timeToolFormat){
        TimeTool tt = new TimeTool(get(FLD_DATE));
        return tt.toString(timeToolFormat);
    }

    public String getQuestionId(){
        return get(FLD_QUESTION_ID);
    }

    public String getKonsId(){
        return get(FLD_KONS_ID);
    }

    public void setKonsId(final String konsId){
        set(FLD_KONS_ID, konsId);
    }

    /**
     * Writes null to KonsId, detaching the answer from its consultation while the other fields
     * stay as they are.
     */
    public void clearKonsId(){
        set(FLD_KONS_ID, null);
    }
}
