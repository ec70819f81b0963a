/*
 * Stores question rows, each holding question text with a TitleId and a SubTitleId, in a table
 * handled by Elexis PersistentObject. On class load, the SQL strings are built first. The mapping
 * is then registered and checkTable runs: it creates the table and a VERSION marker row if that
 * row is absent, and shows an error dialog when the marker's Question value is not an integer. New
 * rows come from the three-argument constructor, and load wraps existing IDs.
 */
package net.braterel.percentile.v2.percentile.data;

import ch.elexis.core.ui.util.SWTHelper;
import ch.elexis.data.PersistentObject;
import ch.rgw.tools.JdbcLink;

import net.braterel.percentile.v2.percentile.Messages;

public class PercentileChecklistQuestion extends PersistentObject {
    public static final String TABLENAME       = "net_braterel_percentile_checklist_question";

    public static final String FLD_TITLE_ID    = "TitleId";
    public static final String FLD_SUBTITLE_ID = "SubTitleId";
    public static final String FLD_QUESTION    = "Question";
    /**
     * Stored in the Question column of the row with ID 'VERSION'.
     */
    private static final String VERSION                           = "2";

    private static final String createDB;
    private static final String insertVersion;
    private static final String setVersionSQL;

    static{
        /*@formatter:off*/
        StringBuilder sb = new StringBuilder();
        // The table is followed by an index on Question and a composite index on TitleId,
        // SubTitleId and Question, all in one semicolon-separated string.
        sb.append("CREATE TABLE "+TABLENAME+"("); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("ID VARCHAR(25) primary key,"); //$NON-NLS-1$
        sb.append(FLD_TITLE_ID          + " VARCHAR(25),"); //$NON-NLS-1$
        sb.append(FLD_SUBTITLE_ID       + " VARCHAR(25),"); //$NON-NLS-1$
        sb.append(FLD_QUESTION          + " VARCHAR(255),"); //$NON-NLS-1$
        sb.append("lastupdate BIGINT,"); //$NON-NLS-1$
        sb.append("deleted CHAR(1) default '0'"); //$NON-NLS-1$
        sb.append(");"); // Create table
        sb.append("CREATE INDEX "+TABLENAME+"_idx_question on "+TABLENAME+"("+FLD_QUESTION+");"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("CREATE INDEX "+TABLENAME+"_idx1 on "+TABLENAME+"("+FLD_TITLE_ID+","+FLD_SUBTITLE_ID+","+FLD_QUESTION+");"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        createDB = sb.toString();

        insertVersion = "insert into "+TABLENAME+" (ID,"+FLD_QUESTION+") VALUES ('VERSION', "+JdbcLink.wrap(VERSION)+");";
        setVersionSQL = "UPDATE "+TABLENAME+" SET "+FLD_QUESTION+"='"+VERSION+"' WHERE ID='VERSION'; ";
        /*@formatter:on*/
    }

    static {
        // Must come after the SQL-building block and before any get, so checkTable can read the
        // marker through the mapping.
        addMapping(TABLENAME, FLD_TITLE_ID, FLD_SUBTITLE_ID, FLD_QUESTION);
        checkTable();
    }

    /**
     * The marker value "2" parses and passes. Anything else, including null, is caught and shown
     * as an error dialog naming this table.
     */
    private static void checkTable(){

        PercentileChecklistQuestion check = load("VERSION");
        if (!check.exists()) {
            createOrModifyTable(createDB+insertVersion);
        }

        try {
            Integer.parseInt(check.get(FLD_QUESTION));
        } catch (Exception e) {
            SWTHelper.showError(Messages.PercentileChecklist_DBError,
                String.format(Messages.PercentileChecklist_DBErrorTable, TABLENAME));
        }
    }

    public PercentileChecklistQuestion() {
    }

    /**
     * Writes all three fields into a freshly created row in one set call; the question text goes
     * into a VARCHAR(255) column.
     */
    public PercentileChecklistQuestion(final String titleId, final String subtitleId, final String question){
        create(null);
        set(new String[] {
                FLD_TITLE_ID,
                FLD_SUBTITLE_ID,
                FLD_QUESTION
        }, new String[] {
                titleId,
                subtitleId,
                question
        });
    }

    /**
     * Binds to an existing ID without inserting anything; reached through load.
     */
    private PercentileChecklistQuestion(final String id){
        super(id);
    }

    /**
     * No existence check; use exists() on the result, as checkTable does.
     */
    public static PercentileChecklistQuestion load(final String id){

        return new PercentileChecklistQuestion(id);
    }

    @Override
    public String getLabel(){
        return getId();
    }

    @Override
    protected String getTableName(){
        return TABLENAME;
    }

    public String getQuestion(){
        return get(FLD_QUESTION);
    }

    public String getTitleId(){
        return get(FLD_TITLE_ID);
    }

    public String getSubTitleId(){
        return get(FLD_SUBTITLE_ID);
    }
}
