// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/** Helpers for virtual files. */
public final class VfsUtil extends VfsUtilCore {

	private VfsUtil() {
	}

	/** The local file at a file: URL, or null if the URL is no file: URL or the file does not exist. */
	public static VirtualFile findFileByURL(URL url) {
		// Only file: URLs resolve here; the platform also resolves jar: URLs.
		if (!"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			return LocalFileSystem.getInstance().findFileByIoFile(new File(url.toURI()));
		} catch (URISyntaxException | IllegalArgumentException e) {
			return null;
		}
	}
}
