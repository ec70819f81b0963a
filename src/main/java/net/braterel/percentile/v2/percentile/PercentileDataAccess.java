/*
 * Offers one text placeholder for a patient's percentile chart through the IDataAccess interface
 * and answers lookups for it. getList advertises the single element, and getObject rejects
 * anything but a Patient. For a Patient, it returns a new 10x10 SWT image created on the display
 * of the active shell.
 */
package net.braterel.percentile.v2.percentile;

import ch.elexis.core.data.interfaces.IDataAccess;
import ch.elexis.core.ui.Hub;
import ch.elexis.data.Patient;
import ch.elexis.data.PersistentObject;
import ch.rgw.tools.Result;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class PercentileDataAccess implements IDataAccess {

	public PercentileDataAccess() {
	}

	public String getName() {
		return Messages.PercentileDataAccess_platzhalter_name;
	}

	public String getDescription() {
		return Messages.PercentileDataAccess_platzhalter_description;
	}

	public List<Element> getList() {
		List<Element> list = new ArrayList<Element>();
		list.add(new Element(TYPE.STRING, "Perzentile-Diagramm", //$NON-NLS-1$
			"[Perzentile:Patient:Diagramm:Image]", Patient.class, 1)); //$NON-NLS-1$
		return list;
	}

	public Result<Object> getObject(final String descriptor, final PersistentObject dependentObject,
		final String dates, final String[] params){
		Result<Object> ret = null;
		// A null dependentObject also fails instanceof and takes this error path.
		if (!(dependentObject instanceof Patient)) {
			ret = new Result<Object>(Result.SEVERITY.ERROR, 1, "Invalid parameters", dependentObject, //$NON-NLS-1$
				true);
		} else {
			ret = new Result<Object>(new Image(Hub.getActiveShell().getDisplay(), 10, 10));
		}
		return ret;
	}

}
