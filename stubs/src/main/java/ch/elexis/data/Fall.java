/* Stand-in of the host application's case, not the real host: a row of the table FALL that belongs to
 * a patient and holds consultations. */
package ch.elexis.data;

import java.util.List;

public class Fall extends PersistentObject {
	static final String TABLENAME = "FALL";

	static {
		addMapping(TABLENAME, "PatientID", "Bezeichnung");
		createOrModifyTable("CREATE TABLE IF NOT EXISTS " + TABLENAME + " (ID VARCHAR(25) PRIMARY KEY, PatientID VARCHAR(25),"
			+ " Bezeichnung VARCHAR(80), lastupdate BIGINT, deleted CHAR(1) DEFAULT '0')");
	}

	public Fall(Patient patient, String bezeichnung){
		create(null);
		set(new String[] {
			"PatientID", "Bezeichnung"
		}, new String[] {
			patient.getId(), bezeichnung
		});
	}

	protected Fall(String id){
		super(id);
	}

	public static Fall load(String id){
		return new Fall(id);
	}

	public Patient getPatient(){
		return Patient.load(get("PatientID"));
	}

	/** The case's consultations by date, newest first when sortReverse. */
	public Konsultation[] getBehandlungen(boolean sortReverse){
		Query<Konsultation> query = new Query<Konsultation>(Konsultation.class);
		query.add("FallID", "=", getId());
		query.orderBy(sortReverse, "Datum");
		List<Konsultation> list = query.execute();
		return list.toArray(new Konsultation[list.size()]);
	}

	@Override
	public String getLabel(){
		return get("Bezeichnung");
	}

	@Override
	protected String getTableName(){
		return TABLENAME;
	}
}
