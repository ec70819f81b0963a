package net.braterel.percentile.v2;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * This class defines the initial layout of the default perspective.
 */
public class PercentilePerspektive implements IPerspectiveFactory {

	/**
	 * Public so other code can refer to this perspective by its id.
	 */
	public static final String ID = "net.braterel.percentile.v2.PercentilePerspektive";
	
	public PercentilePerspektive() {
		super();
	}

	/**
	 * Defines the initial layout for a page: the data and checklist views on the left,
	 * the chart views on the right.
	 * 
	 * @param layout  the page layout
	 */
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();

		// The hidden editor area still serves as the anchor that the folders and views below are
		// placed against.
		layout.setEditorAreaVisible( false );
		layout.setFixed( false );
		// The left folder takes a quarter of the width; its two views share it as tabs.
		IFolderLayout folderLayout = layout.createFolder( "Links.folder", IPageLayout.LEFT, 0.25f, editorArea ); //$NON-NLS-1$
		folderLayout.addView( "net.braterel.percentile.v2.percentile.views.PercentiledatenView" ); //$NON-NLS-1$
		folderLayout.addView( "net.braterel.percentile.v2.percentile.views.ChecklistView" ); //$NON-NLS-1$
		// Ratios are clipped to the 0.05–0.95 range, so 0.95 is the largest split allowed.
		layout.addView( "net.braterel.percentile.v2.percentile.views.LengthView", IPageLayout.RIGHT, 0.95f, editorArea ); //$NON-NLS-1$
		// This folder is anchored on the LengthView id, so LengthView must be added to the layout
		// before this line.
		IFolderLayout rbFolderLayout = layout.createFolder( "right.bottom", IPageLayout.BOTTOM, 0.5f, "net.braterel.percentile.v2.percentile.views.LengthView" ); //$NON-NLS-1$,$NON-NLS-2$,$NON-NLS-3$
		rbFolderLayout.addView( "net.braterel.percentile.v2.percentile.views.BMIView" ); //$NON-NLS-1$
		rbFolderLayout.addView( "net.braterel.percentile.v2.percentile.views.GrowthRateView" ); //$NON-NLS-1$
		// WeightView and HeadView are placed next to views added earlier, giving a two-by-two
		// chart grid; reordering these calls breaks the references.
		layout.addView( "net.braterel.percentile.v2.percentile.views.WeightView", IPageLayout.RIGHT, 0.5f, "net.braterel.percentile.v2.percentile.views.LengthView" ); //$NON-NLS-1$,$NON-NLS-2$,$NON-NLS-3$
		layout.addView( "net.braterel.percentile.v2.percentile.views.HeadView", IPageLayout.RIGHT, 0.5f, "net.braterel.percentile.v2.percentile.views.BMIView" ); //$NON-NLS-1$,$NON-NLS-2$,$NON-NLS-3$
		
		// do not allow to close the data view
		layout.getViewLayout( "net.braterel.percentile.v2.percentile.views.PercentiledatenView" ).setCloseable( false ); //$NON-NLS-1$
	}
	
}
