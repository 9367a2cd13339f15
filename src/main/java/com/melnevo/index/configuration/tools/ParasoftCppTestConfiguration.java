/*
 * Configures Parasoft C/C++test findings on top of the external-analysis findings base class. It
 * passes the storage system through unchanged and marks the configuration as code-scope aware.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * Configuration for C/C++ test findings uploaded by Parasoft C/C++ test.
 */
public class ParasoftCppTestConfiguration extends ExternalAnalysisFindingsConfiguration {

	public ParasoftCppTestConfiguration(GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		super(EAnalysisTool.PARASOFT_CPP_TEST, globalStorageSystem);
		declareCodeScopeAware();
	}
}
