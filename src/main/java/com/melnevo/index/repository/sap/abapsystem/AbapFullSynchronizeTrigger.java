package com.melnevo.index.repository.sap.abapsystem;

/** Scheduled full import of the ABAP sources and Code Inspector results of an SAP system. */
public class AbapFullSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/** {@inheritDoc} */
	@Override
	protected EUpdateMode getTriggerMode() {
		return EUpdateMode.FULL;
	}
}
