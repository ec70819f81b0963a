/*
 * Stores checklist forms, each a title with an age range from FromAge to ToAge, in a table handled
 * by Elexis PersistentObject. The first static block builds the table and index SQL. The second
 * registers the mapping and calls checkTable, which creates the table and a VERSION marker row
 * when that row is absent, and shows an error dialog when the marker's FormTitle value is not an
 * integer. Both the constructor and setFromToAge write ages as 11-digit zero-padded strings.
 */
package net.braterel.percentile.v2.percentile.data;

import ch.elexis.core.ui.util.SWTHelper;
import ch.elexis.data.PersistentObject;
import ch.rgw.tools.JdbcLink;

import net.braterel.percentile.v2.percentile.Messages;

public class PercentileChecklistForm extends PersistentObject {
    public static final String TABLENAME = "net_braterel_percentile_checklist_form";

    public static final String FLD_FORM_TITLE = "FormTitle";
    public static final String FLD_FROM_AGE   = "FromAge";
    public static final String FLD_TO_AGE     = "ToAge";

    /**
     * Stored in the FormTitle column of the row with ID 'VERSION'.
     */
    private static final String VERSION                           = "2";

    private static final String createDB;
    private static final String insertVersion;
    private static final String setVersionSQL;

    static{
        /*@formatter:off*/
        StringBuilder sb = new StringBuilder();
        // Builds one string of three semicolon-separated statements: the table, then the title
        // index and the age index.
        sb.append("CREATE TABLE "+TABLENAME+"("); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("ID VARCHAR(25) primary key,"); //$NON-NLS-1$
        sb.append(FLD_FORM_TITLE        + " VARCHAR(255),"); //$NON-NLS-1$
        sb.append(FLD_FROM_AGE          + " VARCHAR(11),"); //$NON-NLS-1$
        sb.append(FLD_TO_AGE            + " VARCHAR(11),"); //$NON-NLS-1$
        sb.append("lastupdate BIGINT,"); //$NON-NLS-1$
        sb.append("deleted CHAR(1) default '0'"); //$NON-NLS-1$
        sb.append(");"); //$NON-NLS-1$
        sb.append("CREATE INDEX "+TABLENAME+"_idx_title on "+TABLENAME+"("+FLD_FORM_TITLE+");"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("CREATE INDEX "+TABLENAME+"_idx_age on "+TABLENAME+"("+FLD_FROM_AGE+", "+FLD_TO_AGE+");"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        createDB = sb.toString();

        insertVersion = "insert into "+TABLENAME+" (ID,"+FLD_FORM_TITLE+") VALUES ('VERSION', "+JdbcLink.wrap(VERSION)+");";
        setVersionSQL = "UPDATE "+TABLENAME+" SET "+FLD_FORM_TITLE+"='"+VERSION+"' WHERE ID='VERSION'; ";
        /*@formatter:on*/
    }

    static {
        // Must follow the SQL-building block and register the mapping before checkTable calls load
        // and get.
        addMapping(TABLENAME, FLD_FORM_TITLE, FLD_FROM_AGE, FLD_TO_AGE);
        checkTable();
    }

    /**
     * With the marker value "2", parseInt succeeds and nothing more happens. A null or non-numeric
     * FormTitle in the marker row leads to the error dialog rather than an exception.
     */
    private static void checkTable(){

        PercentileChecklistForm check = load("VERSION");
        if (!check.exists()) {
            createOrModifyTable(createDB+insertVersion);
        }

        try {
            Integer.parseInt(check.get(FLD_FORM_TITLE));
        } catch (Exception e) {
            SWTHelper.showError(Messages.PercentileChecklist_DBError,
                String.format(Messages.PercentileChecklist_DBErrorTable, TABLENAME));
        }
    }

    public PercentileChecklistForm() {
    }

    /**
     * fromAge 3 is stored as "00000000003" and toAge 12 as "00000000012", so for non-negative ages
     * the string order in the age columns matches numeric order.
     */
    public PercentileChecklistForm(final String formTitle, final int fromAge, final int toAge){
        create(null);
        set(new String[] {
                FLD_FORM_TITLE,
                FLD_FROM_AGE,
                FLD_TO_AGE
        }, new String[] {
                formTitle,
                String.format("%011d", fromAge),
                String.format("%011d", toAge)
        });
    }

    private PercentileChecklistForm(final String id){
        super(id);
    }

    public static PercentileChecklistForm load(final String id){
        return new PercentileChecklistForm(id);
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
     * Rewrites both bounds in a single set call, using the same padding as the constructor.
     */
    public void setFromToAge(final int fromAge, final int toAge){
        set(new String[] {
                FLD_FROM_AGE,
                FLD_TO_AGE
        }, new String[] {
                String.format("%011d", fromAge),
                String.format("%011d", toAge)
        });
    }

    public String getTitle(){
        return get(FLD_FORM_TITLE);
    }
}
