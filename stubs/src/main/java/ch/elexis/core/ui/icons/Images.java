/* Stand-in of the host application's icon registry, not the real host: the workbench's shared
 * images while a workbench runs, else the missing-image placeholder. */
package ch.elexis.core.ui.icons;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public enum Images {
	IMG_NEW(ISharedImages.IMG_OBJ_ADD), IMG_EDIT(ISharedImages.IMG_OBJ_FILE), IMG_DELETE(ISharedImages.IMG_TOOL_DELETE),
	IMG_IMPORT(ISharedImages.IMG_OBJ_FOLDER);

	private final String sharedImage;

	Images(String sharedImage){
		this.sharedImage = sharedImage;
	}

	public ImageDescriptor getImageDescriptor(){
		if (PlatformUI.isWorkbenchRunning()) {
			return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(sharedImage);
		}
		return ImageDescriptor.getMissingImageDescriptor();
	}
}
