package net.braterel.percentile.v2.percentile;

import ch.elexis.data.Patient;
import ch.elexis.data.Query;

import java.util.List;
import java.util.Vector;

import net.braterel.percentile.v2.percentile.data.PercentileReference;
import net.braterel.percentile.v2.percentile.tools.RefDataImporter;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class PercentileActivator extends AbstractUIPlugin {
	
	private static String ICON_EXTENSION = ".png"; //$NON-NLS-1$
	
	private static String ICON_FOLDER = "rsc/icons/"; //$NON-NLS-1$
	
	// The plug-in instance
	private static PercentileActivator plugin;
	
	// list of registered listeners
	private final List<IDataChangedListener> listenerList = new Vector<IDataChangedListener>();
	
	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "net.braterel.percentile.v2"; //$NON-NLS-1$
	
	/**
	 * The constructor
	 */
	public PercentileActivator() {
		// Assigned first so getInstance() already returns this instance while loadRefDataIfMissing
		// runs.
		plugin = this;
		loadRefDataIfMissing();
	}

	/**
	 * Checks if there are reference data in the database. If not, imports them.
	 */
	private void loadRefDataIfMissing(){
		 Query<PercentileReference> query = new Query<PercentileReference>(PercentileReference.class);
		 List<PercentileReference> percentileRefList = query.execute();
		 // Fewer than two rows, including none, counts as missing, so a single leftover row still
		 // triggers a full import. Activation therefore needs a reachable database.
		 if ((percentileRefList == null) || (percentileRefList.size() < 2)){
			 RefDataImporter.importRefValues();
		 }
	}

	/**
	 * @return the shared instance
	 */
	public static PercentileActivator getInstance() {
		// Null until the plug-in has been constructed.
		return plugin;
	}
	
	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * Returns an image descriptor for an icon image file from the icon repository 'rsc/icons/'.
	 * @param iconName name of the icon without extension.
	 * @return the image descriptor
	 */
	public static ImageDescriptor getIconDescriptor(String iconName){
		// For example, "print" resolves to "rsc/icons/print.png"; pass the name without its
		// extension.
		return imageDescriptorFromPlugin(PLUGIN_ID, ICON_FOLDER + iconName + ICON_EXTENSION);
	}
	
	public void addDataChangedListener(IDataChangedListener dataChangedListener){
		listenerList.add(dataChangedListener);
	}
	
	public void removeDataChangedListener(IDataChangedListener dataChangedListener){
		listenerList.remove(dataChangedListener);
	}
	
	public void dataChanged(){
		// Listeners must not add or remove listeners inside a callback, because the for-each
		// iterator fails on concurrent modification.
		for (IDataChangedListener dataChangedListener : listenerList) {
			dataChangedListener.dataChanged();
		}
	}
	
	public void patientChanged(Patient patient){
		for (IDataChangedListener dataChangedListener : listenerList) {
			dataChangedListener.patientChanged(patient);
		}
	}
}
