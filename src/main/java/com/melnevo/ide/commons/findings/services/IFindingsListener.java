package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.EventListener;
import java.util.List;

/** Listener for findings updates. */
public interface IFindingsListener extends EventListener {

	/**
	 * Called when findings have been updated for a given resource.
	 *
	 * Note that for the same resource you can get multiple updates, the client needs to take care of the last update
	 * without getting confused.
	 */
	void onUpdateFindings(ResourceReference resource, List<Finding> findings);

	/**
	 * Called when the findings of the given resource on the given branch are invalidated.
	 */
	default void onInvalidateFindings(ResourceReference resource, String branchName) {
		// Optional, does nothing by default
	}

}
