/* Stand-in of the host application's consultation, not the real host: a row of the table
 * KONSULTATION with a date and a versioned text entry. */
package ch.elexis.data;

import ch.rgw.tools.TimeTool;
import ch.rgw.tools.VersionedResource;

public class Konsultation extends PersistentObject {
	static final String TABLENAME = "KONSULTATION";

	static {
		addMapping(TABLENAME, "FallID", "Datum=S:D:Datum", "Eintrag");
		createOrModifyTable("CREATE TABLE IF NOT EXISTS " + TABLENAME + " (ID VARCHAR(25) PRIMARY KEY, FallID VARCHAR(25),"
			+ " Datum VARCHAR(8), Eintrag CLOB, lastupdate BIGINT, deleted CHAR(1) DEFAULT '0')");
	}

	/** A new consultation of the case, dated today. */
	public Konsultation(Fall fall){
		create(null);
		set(new String[] {
			"FallID", "Datum"
		}, new String[] {
			fall.getId(), new TimeTool().toString(TimeTool.DATE_GER)
		});
	}

	protected Konsultation(String id){
		super(id);
	}

	public static Konsultation load(String id){
		return new Konsultation(id);
	}

	/** dd.MM.yyyy */
	public String getDatum(){
		return get("Datum");
	}

	public void setDatum(String date, boolean force){
		set("Datum", date);
	}

	public VersionedResource getEintrag(){
		return VersionedResource.load(get("Eintrag"));
	}

	public void setEintrag(VersionedResource eintrag, boolean force){
		set("Eintrag", eintrag.serialize());
	}

	@Override
	public String getLabel(){
		return getDatum();
	}

	@Override
	protected String getTableName(){
		return TABLENAME;
	}
}
