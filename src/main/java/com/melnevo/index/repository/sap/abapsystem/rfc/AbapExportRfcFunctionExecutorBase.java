package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.AbapUtils;

/** Abstract base class for RFC calls to export ABAP sources */
public abstract class AbapExportRfcFunctionExecutorBase extends AbapRfcFunctionExecuterBase {

	/** RFC import parameter for export history ID */
	private static final String IMPORT_PARAMETER_EXPORT_CONFIG_ID = "I_EXPORT_CONFIG_ID";

	/** RFC import parameter for flag of default Y/Z custom namespace */
	private static final String IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE = "I_INCLUDE_YZ_NAMESPACE";

	/** RFC import parameter for additional custom namespaces */
	private static final String IMPORT_PARAMETER_CUSTOM_NAMESPACES = "I_CUSTOM_NAMESPACES";

	/** RFC import parameter for code inspector variant */
	private static final String IMPORT_PARAMETER_SCI_VARIANT = "I_SCI_VARIANT";

	/** RFC import parameter for user name used in code inspector check */
	private static final String IMPORT_PARAMETER_SCI_USER = "I_SCI_USER";

	/** RFC import parameter for include patterns for code inspector */
	private static final String IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS = "I_SCI_INCLUDE_PATTERNS";

	/** RFC import parameter for exclude patterns for code inspector */
	private static final String IMPORT_PARAMTER_SCI_EXCLUDE_PATTERNS = "I_SCI_EXCLUDE_PATTERNS";

	/** RFC import parameter for forcing a full export */
	private static final String IMPORT_PARAMETER_IS_FULL_EXPORT = "I_IS_FULL_EXPORT";

	/** RFC import parameter for including enhancements */
	private static final String IMPORT_PARAMETER_INCLUDE_ENHANCMENTS = "I_INCLUDE_ENHANCMENTS";

	/** RFC import parameter for including DDIC objects */
	private static final String IMPORT_PARAMETER_INCLUDE_DDIC_OBJECTS = "I_INCLUDE_DDIC_OBJECTS";

	/** RFC import parameter for including BW objects */
	private static final String IMPORT_PARAMETER_INCLUDE_BW_OBJECTS = "I_INCLUDE_BW_OBJECTS";

	/** RFC import parameter for including modifications */
	private static final String IMPORT_PARAMETER_INCLUDE_MODIFICATIONS = "I_INCLUDE_MODIFICATIONS";

	/** RFC import parameter for including test coverage */
	private static final String IMPORT_PARAMETER_ADD_TEST_COVERAGE = "I_ADD_TEST_COVERAGE";

	/** RFC import parameter for clearing test coverage */
	private static final String IMPORT_PARAMETER_CLEAR_TEST_COVERAGE = "I_CLEAR_TEST_COVERAGE";

	/** The export history ID to be used for the ABAP export */
	private final String exportHistoryId;

	/** The ABAP export mode. */
	private final EUpdateMode updateMode;

	/** Constructor */
	public AbapExportRfcFunctionExecutorBase(String configurationId, String abapRfcFunctionModule,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption,
			String exportHistoryId, EUpdateMode updateMode) {
		super(configurationId, abapRfcFunctionModule, abapSystemDescription, globalSapOption);
		this.exportHistoryId = exportHistoryId;
		this.updateMode = updateMode;
	}

	@Override
	protected void setImportParameters() {
		// The export history ID is passed under the parameter named for a configuration ID.
		setImportParameter(IMPORT_PARAMETER_EXPORT_CONFIG_ID, exportHistoryId);
		setImportParameter(IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE, abapSystemDescription.includeDefaultCustomNamespace);
		// Custom namespaces are sent upper-cased; a null value here throws a NullPointerException.
		setImportParameter(IMPORT_PARAMETER_CUSTOM_NAMESPACES, abapSystemDescription.addtionalCustomNamespaces.toUpperCase());
		setImportParameter(IMPORT_PARAMETER_IS_FULL_EXPORT, updateMode.isFullExport());

		// Code inspector parameters are only sent when the update mode enables the code inspector;
		// otherwise the RFC keeps its own defaults.
		if (updateMode.enableCodeInspector) {
			setImportParameter(IMPORT_PARAMETER_SCI_VARIANT, abapSystemDescription.codeInspectorVariantName);
			setImportParameter(IMPORT_PARAMETER_SCI_USER, abapSystemDescription.codeInspectorVariantUser);
			// Pattern parameters are optional, so older function module versions without them
			// still accept the call.
			setImportParameterIfAvailable(IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS,
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorInclude));
			setImportParameterIfAvailable(IMPORT_PARAMTER_SCI_EXCLUDE_PATTERNS,
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorExclude));
		}

		// Enhancements and DDIC objects are always requested, but only if the function module
		// declares those parameters.
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_ENHANCMENTS, true);
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_MODIFICATIONS, abapSystemDescription.includeModifications);
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_DDIC_OBJECTS, true);
		// BW objects use the strict setter, so the function module must declare this parameter.
		setImportParameter(IMPORT_PARAMETER_INCLUDE_BW_OBJECTS, abapSystemDescription.includeBwObjects);

		// Clearing coverage is only sent together with adding coverage.
		if (abapSystemDescription.isIncludeTestCoverage(updateMode)) {
			setImportParameter(IMPORT_PARAMETER_ADD_TEST_COVERAGE, true);
			setImportParameter(IMPORT_PARAMETER_CLEAR_TEST_COVERAGE, abapSystemDescription.clearTestCoverage);
		}
	}
}
