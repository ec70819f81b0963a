package net.braterel.percentile.v2.percentile.data;

import ch.elexis.core.ui.util.SWTHelper;
import ch.elexis.data.PersistentObject;

import java.text.MessageFormat;

import net.braterel.percentile.v2.percentile.Messages;

/**
 * Common base of the percentile tables. Each subclass creates its table, if it is missing, when the
 * class is first used.
 */
public abstract class PercentilePersistentObject extends PersistentObject {

	protected PercentilePersistentObject() {
	}

	protected PercentilePersistentObject(final String id){
		super(id);
	}

	/**
	 * Runs the table's create script, whose statements must leave an existing table alone. A
	 * failure shows an error dialog.
	 */
	protected static void createTable(final String tableName, final String createScript){
		// Each statement of the script uses IF NOT EXISTS, so running it again on every start
		// changes nothing. A failure shows an error but does not stop loading the class.
		if (!createOrModifyTable(createScript)) {
			SWTHelper.showError(Messages.PercentilePersistentObject_createErrorTitle,
				MessageFormat.format(Messages.PercentilePersistentObject_createErrorDetail, tableName));
		}
	}
}
