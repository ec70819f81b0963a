/*
 * Stores titles, one text value per row, in a table handled by Elexis PersistentObject. On class
 * load, the table and index SQL is built, the single field is mapped, and checkTable creates the
 * table and a VERSION marker row when that row is missing. An error dialog appears if the marker's
 * Title value is not an integer. New titles come from the two-argument constructor, and load wraps
 * existing IDs.
 */
package net.braterel.percentile.v2.percentile.data;

import ch.elexis.core.ui.util.SWTHelper;
import ch.elexis.data.PersistentObject;
import ch.rgw.tools.JdbcLink;

import net.braterel.percentile.v2.percentile.Messages;

public class PercentileChecklistTitle extends PersistentObject {
    public static final String TABLENAME = "net_braterel_percentile_checklist_title";

    public static final String FLD_TITLE = "Title";
    /**
     * Stored in the Title column of the row with ID 'VERSION'; checkTable expects it to parse as
     * an int.
     */
    private static final String VERSION                           = "2";

    private static final String createDB;
    private static final String insertVersion;
    private static final String setVersionSQL;

    static{
        /*@formatter:off*/
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE "+TABLENAME+"("); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("ID VARCHAR(25) primary key,"); //$NON-NLS-1$
        sb.append(FLD_TITLE             + " VARCHAR(255),"); //$NON-NLS-1$
        sb.append("lastupdate BIGINT,"); //$NON-NLS-1$
        sb.append("deleted CHAR(1) default '0'"); //$NON-NLS-1$
        sb.append(");"); // Create table
        sb.append("CREATE INDEX "+TABLENAME+"_idx_title on "+TABLENAME+"("+FLD_TITLE+");"); //$NON-NLS-1$ //$NON-NLS-2$
        createDB = sb.toString();

        insertVersion = "insert into "+TABLENAME+" (ID,"+FLD_TITLE+") VALUES ('VERSION', "+JdbcLink.wrap(VERSION)+");";
        setVersionSQL = "UPDATE "+TABLENAME+" SET "+FLD_TITLE+"='"+VERSION+"' WHERE ID='VERSION'; ";
        /*@formatter:on*/
    }

    static {
        // Runs after the SQL-building block; the Title mapping must exist before checkTable reads
        // the marker.
        addMapping(TABLENAME, FLD_TITLE);
        checkTable();
    }

    private static void checkTable(){

        PercentileChecklistTitle check = load("VERSION");
        if (!check.exists()) {
            createOrModifyTable(createDB+insertVersion);
        }

        try {
            Integer.parseInt(check.get(FLD_TITLE));
        } catch (Exception e) {
            SWTHelper.showError(Messages.PercentileChecklist_DBError,
                String.format(Messages.PercentileChecklist_DBErrorTable, TABLENAME));
        }
    }

    public PercentileChecklistTitle() {
    }

    /**
     * dummy is never read. It only gives this constructor a different signature from the private
     * (String id) constructor, which would otherwise clash with a (String title) constructor.
     */
    public PercentileChecklistTitle(final String title, final boolean dummy){
        create(null);
        set(FLD_TITLE, title);
    }

    /**
     * Binds to an existing ID without inserting a row; used by load and so by checkTable.
     */
    private PercentileChecklistTitle(final String id){
        super(id);
    }

    public static PercentileChecklistTitle load(final String id){
        return new PercentileChecklistTitle(id);
    }

    @Override
    public String getLabel(){
        return getId();
    }

    @Override
    protected String getTableName(){
        return TABLENAME;
    }

    public String getTitle(){
        return get(FLD_TITLE);
    }
}
