package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Reads the ABAP objects moved to another package from moved.xml: one record per object with its type, name and the
 * path of its new package.
 */
public class MovedElementsReader extends AbapExportXmlTableReaderBase<MovedElementsReader.EMovedElementFields> {

	/** The moves. */
	private final List<ElementMove> moves = new ArrayList<>();

	/** Reads the XML. */
	public MovedElementsReader(String movedXml) throws GitBridgeException {
		super(movedXml, EMovedElementFields.class);
		readRecords();
	}

	/** Returns the moves. */
	public List<ElementMove> getMoves() {
		return moves;
	}

	/** Returns whether any move is listed. */
	public boolean hasMoves() {
		return !moves.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	protected EMovedElementFields getRecordElement() {
		return EMovedElementFields.item;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() throws GitBridgeException {
		String objectName = getChildText(EMovedElementFields.OBJNAME);
		EAbapObjectType type = EnumUtils.valueOf(EAbapObjectType.class, getChildText(EMovedElementFields.OBJTYPE));
		String path = getChildText(EMovedElementFields.PATH);
		if (objectName == null || type == null || path == null) {
			throw new GitBridgeException("Invalid record in moved.xml: object " + objectName + " of type "
					+ getChildText(EMovedElementFields.OBJTYPE) + " to " + path);
		}
		moves.add(new ElementMove(new UniqueAbapElementName(objectName, type), path));
	}

	/** The fields of moved.xml. */
	public enum EMovedElementFields {
		/** The record element. */
		item,
		/** The object type. */
		OBJTYPE,
		/** The object name. */
		OBJNAME,
		/** The path of the package the object is moved to. */
		PATH
	}
}
