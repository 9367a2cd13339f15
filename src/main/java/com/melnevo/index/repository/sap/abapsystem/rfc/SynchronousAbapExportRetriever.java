package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.index.shared.RepositoryException;

/** RFC that exports the ABAP sources of an SAP system synchronously and returns them as ZIP. */
public class SynchronousAbapExportRetriever extends AbapExportRfcFunctionExecutorBase {

	/** RFC export parameter for the ZIP content. */
	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";

	/** Constructor. */
	public SynchronousAbapExportRetriever(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId, EUpdateMode updateMode) {
		super(configurationId, JcoUtils.FUNCTION_GET_MELNEVO_EXPORT, abapSystemDescription, globalSapOption,
				exportHistoryId, updateMode);
	}

	/** Runs the export in the SAP system and returns the exported sources as ZIP (empty if nothing changed). */
	public byte[] getZipContent() throws RepositoryException {
		executeRfcFunction();
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}
}
