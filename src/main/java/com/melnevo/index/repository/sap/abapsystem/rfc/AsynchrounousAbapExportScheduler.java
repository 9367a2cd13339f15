package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.index.shared.RepositoryException;

/** RFC to schedule a bgRFC job in SAP to export ABAP sources */
public class AsynchrounousAbapExportScheduler extends AbapExportRfcFunctionExecutorBase {

	/** Constructor */
	public AsynchrounousAbapExportScheduler(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId) {
		// Asynchronous exports are always scheduled as full exports.
		super(configurationId, "/CQSE/SCHEDULE_ASYNC_TS_EXPORT", abapSystemDescription, globalSapOption, exportHistoryId,
				EUpdateMode.FULL);
	}

	/** Queues an export job in the SAP system */
	public String queueExportJob() throws RepositoryException {
		// All asynchronous exports of one system go to its configured inbound queue.
		return executeBackgroundRfcFunctiond(abapSystemDescription.bgRfcInboundQueue);
	}

}
