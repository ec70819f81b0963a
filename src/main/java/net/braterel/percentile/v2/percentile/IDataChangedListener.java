/*
 * Callbacks that PercentileActivator broadcasts to every registered listener when data or the
 * patient changes.
 */
package net.braterel.percentile.v2.percentile;

import ch.elexis.data.Patient;

public interface IDataChangedListener {
	public void dataChanged();
	public void patientChanged(Patient patient);
}
