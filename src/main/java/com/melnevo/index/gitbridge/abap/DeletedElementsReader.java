package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Reads the ABAP objects deleted in the SAP system from deleted.xml: one record per object with its type and name.
 */
public class DeletedElementsReader extends AbapExportXmlTableReaderBase<DeletedElementsReader.EDeletedElementFields> {

	/** The deleted objects. */
	private final List<UniqueAbapElementName> deletedObjects = new ArrayList<>();

	/** Reads the XML. */
	public DeletedElementsReader(String deletedXml) throws GitBridgeException {
		super(deletedXml, EDeletedElementFields.class);
		readRecords();
	}

	/** Returns the deleted objects. */
	public List<UniqueAbapElementName> getDeletedObjects() {
		return deletedObjects;
	}

	/** {@inheritDoc} */
	@Override
	protected EDeletedElementFields getRecordElement() {
		return EDeletedElementFields.item;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() throws GitBridgeException {
		String objectName = getChildText(EDeletedElementFields.OBJNAME);
		EAbapObjectType type = EnumUtils.valueOf(EAbapObjectType.class, getChildText(EDeletedElementFields.OBJTYPE));
		if (objectName == null || type == null) {
			throw new GitBridgeException("Invalid record in deleted.xml: object " + objectName + " of type "
					+ getChildText(EDeletedElementFields.OBJTYPE));
		}
		deletedObjects.add(new UniqueAbapElementName(objectName, type));
	}

	/** The fields of deleted.xml. */
	public enum EDeletedElementFields {
		/** The record element. */
		item,
		/** The object type. */
		OBJTYPE,
		/** The object name. */
		OBJNAME
	}
}
