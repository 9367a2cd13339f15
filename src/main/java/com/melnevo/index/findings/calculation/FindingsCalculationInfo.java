/*
 * Bundles the project name, project storage system, root storage system provider and logger that
 * the findings calculations need, so they can be passed around as one argument. All four fields
 * are final and are set only in the constructors. The delta calculator reads the storage system
 * and logger from it.
 */
package com.melnevo.index.findings.calculation;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Container for everything that is required for computing tracked findings,
 * delta findings, etc.
 */
public class FindingsCalculationInfo {

	private final String projectName;
	private final SchemaAwareStorageSystem projectStorageSystem;
	private final IStorageSystemProvider rootStorageSystemProvider;
	private final ILogger logger;

	/**
	 * Reads the four values from the service info once, at construction; the getters then return
	 * those captured references.
	 */
	public FindingsCalculationInfo(ISolmeRioServiceInfo serviceInfo) {
		this(serviceInfo.getProjectName(), serviceInfo.getProjectStorageSystem(),
				serviceInfo.getRootStorageSystemProvider(), serviceInfo.getLogger());
	}

	public FindingsCalculationInfo(String projectName, SchemaAwareStorageSystem projectStorageSystem,
			IStorageSystemProvider rootStorageSystemProvider, ILogger logger) {
		this.projectName = projectName;
		this.projectStorageSystem = projectStorageSystem;
		this.rootStorageSystemProvider = rootStorageSystemProvider;
		this.logger = logger;
	}

	public ILogger getLogger() {
		return logger;
	}

	public String getProjectName() {
		return projectName;
	}

	public IStorageSystemProvider getRootStorageSystemProvider() {
		return rootStorageSystemProvider;
	}

	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}
}
