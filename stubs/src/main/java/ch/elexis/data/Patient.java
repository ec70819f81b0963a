/* Stand-in of the host application's patient, not the real host: a row of the table PATIENT. */
package ch.elexis.data;

public class Patient extends PersistentObject {
	/**
	 * Patients get their own table PATIENT in this stub, unlike the host application, which stores
	 * them in its contact table KONTAKT.
	 */
	static final String TABLENAME = "PATIENT";

	static {
		addMapping(TABLENAME, "Name", "Vorname", "Geburtsdatum=S:D:Geburtsdatum", "Geschlecht");
		createOrModifyTable("CREATE TABLE IF NOT EXISTS " + TABLENAME + " (ID VARCHAR(25) PRIMARY KEY, Name VARCHAR(80),"
			+ " Vorname VARCHAR(80), Geburtsdatum VARCHAR(8), Geschlecht CHAR(1), lastupdate BIGINT, deleted CHAR(1) DEFAULT '0')");
	}

	/** sex is "m" or "w", the birth date dd.MM.yyyy */
	public Patient(String name, String vorname, String geburtsdatum, String geschlecht){
		create(null);
		set(new String[] {
			"Name", "Vorname", "Geburtsdatum", "Geschlecht"
		}, new String[] {
			name, vorname, geburtsdatum, geschlecht
		});
	}

	protected Patient(String id){
		super(id);
	}

	public static Patient load(String id){
		return new Patient(id);
	}

	public String getName(){
		return get("Name");
	}

	public String getVorname(){
		return get("Vorname");
	}

	public String getGeburtsdatum(){
		return get("Geburtsdatum");
	}

	public String getGeschlecht(){
		return get("Geschlecht");
	}

	@Override
	public String getLabel(){
		return getName() + " " + getVorname() + " (" + getGeschlecht() + "), " + getGeburtsdatum();
	}

	@Override
	protected String getTableName(){
		return TABLENAME;
	}
}
