package com.melnevo.index.repository.sap.abapsystem;

/** Scheduled incremental import of the ABAP sources changed in an SAP system. */
public class AbapIncrementalSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/** {@inheritDoc} */
	@Override
	protected EUpdateMode getTriggerMode() {
		return EUpdateMode.INCREMENT;
	}
}
