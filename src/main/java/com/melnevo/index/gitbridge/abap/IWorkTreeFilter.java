package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** Selects ABAP elements of the work tree by their name and work tree path. */
@FunctionalInterface
public interface IWorkTreeFilter {

	/** Returns whether the element stored at the given work tree path is selected. */
	boolean isIncluded(UniqueAbapElementName element, String path) throws GitBridgeException;
}
