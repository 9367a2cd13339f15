package com.melnevo.index.gitbridge.abap;

import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.string.StringUtils;

/** The move of an ABAP element to another folder (package path) of the work tree. */
public class ElementMove {

	/** The moved element. */
	private final UniqueAbapElementName element;

	/** The work tree folder the element is moved to. */
	private final String destinationFolder;

	/**
	 * Constructor. The destination folder is a path in the work tree; a path without the sources folder prefix is
	 * taken relative to it.
	 */
	public ElementMove(UniqueAbapElementName element, String destinationFolder) {
		this.element = element;
		String folder = StringUtils.stripSuffix(destinationFolder.replace('\\', '/'), "/");
		if (!folder.startsWith(AbapGitImporterUtils.ABAP_SOURCES_PREFIX)) {
			folder = AbapGitImporterUtils.ABAP_SOURCES_PREFIX + StringUtils.stripPrefix(folder, "/");
		}
		this.destinationFolder = folder;
	}

	/** Returns the moved element. */
	public UniqueAbapElementName getElement() {
		return element;
	}

	/** Returns the path of the given file (of the moved element) in the destination folder. */
	public String buildDestinationPath(String sourcePath) {
		return destinationFolder + "/" + StringUtils.getLastPart(sourcePath, '/');
	}
}
