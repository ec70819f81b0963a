/*
 * Action of a chart view: run asks for a file in a save dialog preset with the view's export name,
 * then writes ImageTool's rendering of the view there; an IOException becomes an error dialog
 * naming the path and the cause.
 */
package net.braterel.percentile.v2.percentile.actions;

import ch.elexis.core.ui.util.SWTHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.tools.ImageTool;
import net.braterel.percentile.v2.percentile.views.AbstractGraphicalView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Saves the view's chart as a PNG file that the user chooses.
 */
public class ExportChartAction extends Action {
	private final AbstractGraphicalView view;

	public ExportChartAction(AbstractGraphicalView view){
		super(Messages.ExportChartAction_exportTitle);
		this.view = view;
		setToolTipText(Messages.ExportChartAction_exportTooltip);
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
	}

	@Override
	public void run(){
		FileDialog dialog = new FileDialog(view.getSite().getShell(), SWT.SAVE);
		dialog.setFilterNames(new String[] {
			Messages.ExportChartAction_pngFiles, Messages.ExportChartAction_allFiles
		});
		// Extensions pair by index with the names above, so the first filter shows .png files and
		// the second all files.
		dialog.setFilterExtensions(new String[] {
			"*.png", "*.*" //$NON-NLS-1$ //$NON-NLS-2$
		});
		dialog.setFileName(view.getExportFilename());
		// The dialog itself asks before replacing an existing file, so the write below needs no
		// check of its own.
		dialog.setOverwrite(true);
		String path = dialog.open();
		// open returns null when the user cancels, and then nothing is rendered or written.
		if (path != null) {
			try {
				Files.write(Paths.get(path), new ImageTool(view).getPngData());
			} catch (IOException e) {
				SWTHelper.showError(Messages.ExportChartAction_exportTitle,
					MessageFormat.format(Messages.ExportChartAction_errorExport, path, e.getMessage()));
			}
		}
	}
}
