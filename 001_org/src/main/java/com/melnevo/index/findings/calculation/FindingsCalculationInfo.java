package com.melnevo.index.findings.calculation;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * Basic info class about the project that is used in the findings calculation.
 */
public class FindingsCalculationInfo {

	/** Name of the project. */
	private final String projectName;

	/** Project storage system. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The root storage system provider. */
	private final IStorageSystemProvider rootStorageSystemProvider;

	/** Constructor */
	public FindingsCalculationInfo(ISolmeRioServiceInfo serviceInfo) {
		// The three values are read from the service info once and kept in final fields.
		this(serviceInfo.getProjectName(), serviceInfo.getProjectStorageSystem(),
				serviceInfo.getRootStorageSystemProvider());
	}

	/** Constructor */
	public FindingsCalculationInfo(String projectName, SchemaAwareStorageSystem projectStorageSystem,
			IStorageSystemProvider rootStorageSystemProvider) {
		// No value is checked for null. A null only fails later, when a caller uses the result of
		// a getter.
		this.projectName = projectName;
		this.projectStorageSystem = projectStorageSystem;
		this.rootStorageSystemProvider = rootStorageSystemProvider;
	}

	/** Returns the name of the project. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the root storage system provider for the project. */
	public IStorageSystemProvider getRootStorageSystemProvider() {
		return rootStorageSystemProvider;
	}

	/** Returns the project storage system. */
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

}
