package com.melnevo.ui.css;

import com.melnevo.ui.BundleContext;

import java.io.File;
import java.util.List;

/** {@link CssModuleBase} providing the default CSS for the Melnevo UI */
public class MelnevoCssModule extends CssModuleBase {

	/** {@inheritDoc} */
	@Override
	public List<File> getFiles() {
		// Resolves the bundle's "css" resource directory on every call; the sorted listing and the
		// null check happen in getCssFilesFromPath.
		File cssDir = BundleContext.getInstance().getResourceManager().getResourceAsFile("css");
		return getCssFilesFromPath(cssDir);
	}
}
