/* Stand-in of the host application's start, not the real host: opens the database, finds or makes
 * the patient named by the arguments (family name, first name, sex m or w, birth date dd.MM.yyyy)
 * with one case, runs the workbench in the Percentile perspective, selects patient and case, and
 * prints the text templates and placeholders that plug-ins contribute, in place of the host's text
 * system. */
package host.standin;

import ch.elexis.core.data.events.ElexisEventDispatcher;
import ch.elexis.core.data.interfaces.IDataAccess;
import ch.elexis.core.ui.text.ITextTemplateRequirement;
import ch.elexis.data.Fall;
import ch.elexis.data.Patient;
import ch.elexis.data.PersistentObject;
import ch.elexis.data.Query;
import ch.rgw.tools.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class Application implements IApplication {
	static final String PERSPECTIVE_ID = "net.braterel.percentile.v2.PercentilePerspektive";

	@Override
	public Object start(IApplicationContext context) throws Exception{
		List<String> args = new ArrayList<String>();
		for (String arg : (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS)) {
			if (!arg.startsWith("-")) {
				args.add(arg);
			}
		}
		if (System.getProperty(PersistentObject.DB_URL) == null) {
			File db = new File(Platform.getInstanceLocation().getURL().getFile(), "db/percentile");
			System.setProperty(PersistentObject.DB_URL, "jdbc:h2:" + db.getAbsolutePath());
		}
		Patient patient = null;
		Fall fall = null;
		if (args.size() >= 4) {
			patient = findOrCreatePatient(args.get(0), args.get(1), args.get(2), args.get(3));
			fall = findOrCreateFall(patient);
		}
		Display display = PlatformUI.createDisplay();
		try {
			int rc = PlatformUI.createAndRunWorkbench(display, new Advisor(patient, fall));
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	private static Patient findOrCreatePatient(String name, String vorname, String sex, String birthDate){
		Query<Patient> query = new Query<Patient>(Patient.class);
		query.add("Name", "=", name);
		query.add("Vorname", "=", vorname);
		query.add("Geburtsdatum", "=", birthDate);
		List<Patient> found = query.execute();
		return found.isEmpty() ? new Patient(name, vorname, birthDate, sex) : found.get(0);
	}

	private static Fall findOrCreateFall(Patient patient){
		Query<Fall> query = new Query<Fall>(Fall.class);
		query.add("PatientID", "=", patient.getId());
		List<Fall> found = query.execute();
		return found.isEmpty() ? new Fall(patient, "Allgemein") : found.get(0);
	}

	@Override
	public void stop(){
		if (PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}

	static class Advisor extends WorkbenchAdvisor {
		private final Patient patient;
		private final Fall fall;

		Advisor(Patient patient, Fall fall){
			this.patient = patient;
			this.fall = fall;
		}

		@Override
		public String getInitialWindowPerspectiveId(){
			return PERSPECTIVE_ID;
		}

		@Override
		public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer){
			return new WorkbenchWindowAdvisor(configurer) {
				@Override
				public void preWindowOpen(){
					getWindowConfigurer().setInitialSize(new org.eclipse.swt.graphics.Point(1280, 800));
					getWindowConfigurer().setShowCoolBar(false);
					getWindowConfigurer().setTitle("Perzentile");
				}
			};
		}

		@Override
		public void postStartup(){
			if (patient != null) {
				ElexisEventDispatcher.fireSelectionEvent(patient);
				ElexisEventDispatcher.fireSelectionEvent(fall);
			}
			printTextSystemContributions(patient);
		}
	}

	/** Prints the required text templates and, for each placeholder, what resolving it for the patient
	 * (null when none is selected) gives. */
	static void printTextSystemContributions(Patient patient){
		for (IConfigurationElement element : Platform.getExtensionRegistry()
			.getConfigurationElementsFor("ch.elexis.core.ui.TextTemplateRequirement")) {
			try {
				ITextTemplateRequirement requirement = (ITextTemplateRequirement) element.createExecutableExtension("class");
				String[] names = requirement.getNamesOfRequiredTextTemplate();
				String[] descriptions = requirement.getDescriptionsOfRequiredTextTemplate();
				for (int i = 0; i < names.length; i++) {
					System.out.println("Text template required: " + names[i] + " - " + descriptions[i]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (IConfigurationElement element : Platform.getExtensionRegistry()
			.getConfigurationElementsFor("ch.elexis.core.data.DataAccess")) {
			try {
				IDataAccess dataAccess = (IDataAccess) element.createExecutableExtension("class");
				for (IDataAccess.Element placeholder : dataAccess.getList()) {
					Result<Object> result = dataAccess.getObject(placeholder.getPlaceholder(), patient, "all", null);
					Object object = result.get();
					String what = object == null ? "null" : object.getClass().getName();
					if (object instanceof Image) {
						what += " " + ((Image) object).getBounds().width + "x" + ((Image) object).getBounds().height;
						((Image) object).dispose();
					}
					System.out.println("Placeholder " + placeholder.getPlaceholder() + ": " + result.getSeverity() + ", " + what);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
