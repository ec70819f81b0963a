/*
 * Action of a chart view: run writes a landscape A4 iText document with the chart scaled into the
 * margins, closes it and hands the file to the desktop, and any exception becomes an error dialog
 * with its message.
 */
package net.braterel.percentile.v2.percentile.actions;

import ch.elexis.core.ui.util.SWTHelper;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;

import net.braterel.percentile.v2.percentile.Messages;
import net.braterel.percentile.v2.percentile.tools.ImageTool;
import net.braterel.percentile.v2.percentile.views.AbstractGraphicalView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Prints the view's chart through a PDF: a one-page PDF with the chart in the temporary directory,
 * opened with the desktop's PDF viewer.
 */
public class PrintChartPdfAction extends Action {
	private final AbstractGraphicalView view;

	public PrintChartPdfAction(AbstractGraphicalView view){
		super(Messages.PrintChartAction_printTitle);
		this.view = view;
		setToolTipText(Messages.PrintChartAction_printTooltip);
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_ETOOL_PRINT_EDIT));
	}

	@Override
	public void run(){
		// The same export name gives the same file each time, so a later print overwrites the
		// earlier PDF.
		File file = new File(System.getProperty("java.io.tmpdir"), view.getExportFilename() + ".pdf"); //$NON-NLS-1$ //$NON-NLS-2$
		Document document = new Document(PageSize.A4.rotate());
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The writer is bound to the stream before open, so the content added next goes to the
			// file.
			PdfWriter.getInstance(document, out);
			document.addAuthor(Messages.PrintChartAction_author);
			document.addSubject(Messages.PrintChartAction_subject);
			document.open();
			Image chart = Image.getInstance(new ImageTool(view).getPngData());
			// scaleToFit keeps the aspect ratio; A4 turned is 842 by 595 points, and less iText's
			// default 36-point margins the box is 770 by 523.
			chart.scaleToFit(document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin(),
				document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin());
			document.add(chart);
			document.close();
			// The file is complete only after close, so it is launched after it.
			Program.launch(file.getAbsolutePath());
		} catch (Exception e) {
			SWTHelper.showError(Messages.PrintChartAction_printTitle, e.getMessage());
		}
	}
}
