/*
 * Links a question ID to a form ID with a sort order, one row per link, in a table handled by
 * Elexis PersistentObject. Class loading builds the table and index SQL, registers the mapping and
 * runs checkTable. checkTable creates the table and a VERSION marker row when the marker is
 * missing, and shows an error dialog if the marker's QuestionId is not an integer. The constructor
 * and setSortOrder store the order zero-padded to eleven digits, and getSortOrder returns that
 * padded string.
 */
package net.braterel.percentile.v2.percentile.data;

import ch.elexis.core.ui.util.SWTHelper;
import ch.elexis.data.PersistentObject;
import ch.rgw.tools.JdbcLink;

import net.braterel.percentile.v2.percentile.Messages;

public class PercentileChecklistQ2F extends PersistentObject {
    public static final String TABLENAME       = "net_braterel_percentile_checklist_q2f";

    public static final String FLD_QUESTION_ID = "QuestionId";
    public static final String FLD_FORM_ID     = "FormId";
    public static final String FLD_SORT_ORDER  = "SortOrder";
    /**
     * Stored in the QuestionId column of the row with ID 'VERSION'.
     */
    private static final String VERSION                           = "2";

    private static final String createDB;
    private static final String insertVersion;
    private static final String setVersionSQL;

    static{
        /*@formatter:off*/
        StringBuilder sb = new StringBuilder();
        // The table is followed by an index on FormId and a composite index on FormId plus
        // QuestionId, all in one semicolon-separated string.
        sb.append("CREATE TABLE "+TABLENAME+"("); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("ID VARCHAR(25) primary key,"); //$NON-NLS-1$
        sb.append(FLD_QUESTION_ID       + " VARCHAR(25),"); //$NON-NLS-1$
        sb.append(FLD_FORM_ID           + " VARCHAR(25),"); //$NON-NLS-1$
        sb.append(FLD_SORT_ORDER        + " VARCHAR(11),"); //$NON-NLS-1$
        sb.append("lastupdate BIGINT,"); //$NON-NLS-1$
        sb.append("deleted CHAR(1) default '0'"); //$NON-NLS-1$
        sb.append(");"); // Create table
        sb.append("CREATE INDEX "+TABLENAME+"_idx_form on "+TABLENAME+"("+FLD_FORM_ID+");"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("CREATE INDEX "+TABLENAME+"_idx1 on "+TABLENAME+"("+FLD_FORM_ID+", "+FLD_QUESTION_ID+");"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        createDB = sb.toString();

        insertVersion = "insert into "+TABLENAME+" (ID,"+FLD_QUESTION_ID+") VALUES ('VERSION', "+JdbcLink.wrap(VERSION)+");";
        setVersionSQL = "UPDATE "+TABLENAME+" SET "+FLD_QUESTION_ID+"='"+VERSION+"' WHERE ID='VERSION'; ";
        /*@formatter:on*/
    }

    static {
        // Runs after the SQL-building block, because static initializers run in source order; the
        // mapping must exist before checkTable reads through get.
        addMapping(TABLENAME, FLD_QUESTION_ID, FLD_FORM_ID, FLD_SORT_ORDER);
        checkTable();
    }

    /**
     * Missing marker row: the table and marker are created in one call. A non-integer or null
     * marker value is caught and reported in a dialog.
     */
    private static void checkTable(){
        PercentileChecklistQ2F check = load("VERSION");
        if (!check.exists()) {
            createOrModifyTable(createDB+insertVersion);
        }

        try {
            Integer.parseInt(check.get(FLD_QUESTION_ID));
        } catch (Exception e) {
            SWTHelper.showError(Messages.PercentileChecklist_DBError,
                String.format(Messages.PercentileChecklist_DBErrorTable, TABLENAME));
        }
    }

    public PercentileChecklistQ2F() {
    }

    /**
     * create(null) runs before set so the fields go into a new row. sortOrder 5 is stored as
     * "00000000005".
     */
    public PercentileChecklistQ2F(final String questionId, final String formId, final int sortOrder){
        create(null);
        set(new String[] {
                FLD_QUESTION_ID,
                FLD_FORM_ID,
                FLD_SORT_ORDER
        }, new String[] {
                questionId,
                formId,
                String.format("%011d", sortOrder)
        });
    }

    private PercentileChecklistQ2F(final String id){
        super(id);
    }

    public static PercentileChecklistQ2F load(final String id){
        return new PercentileChecklistQ2F(id);
    }

    @Override
    public String getLabel(){
        return getId();
    }

    @Override
    protected String getTableName(){
        return TABLENAME;
    }

    /**
     * Uses the same "%011d" padding as the constructor, so rows compare consistently as strings.
     */
    public void setSortOrder(final int sortOrder){
        set(FLD_SORT_ORDER, String.format("%011d", sortOrder));
    }

    /**
     * Returns the padded string, for example "00000000005"; Integer.parseInt turns it back into 5.
     */
    public String getSortOrder(){
        return get(FLD_SORT_ORDER);
    }

    public String getQuestionId(){
        return get(FLD_QUESTION_ID);
    }
}
