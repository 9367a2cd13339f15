package com.melnevo.ui.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Registry that allows plugins to add Melnevo perspectives. */
public class MelnevoPerspectiveRegistry {

	/** Singleton instance. */
	private static MelnevoPerspectiveRegistry instance;

	/** Returns the singleton instance of the registry. */
	public static synchronized MelnevoPerspectiveRegistry getInstance() {
		// Created lazily on first request; the method is synchronized so concurrent first calls
		// still yield a single registry.
		if (instance == null) {
			instance = new MelnevoPerspectiveRegistry();
		}
		return instance;
	}

	/** The perspectives sorted according to their index. */
	private final List<MelnevoPerspectiveDescriptor> perspectives = new ArrayList<MelnevoPerspectiveDescriptor>();

	/** Private constructor to hinder instantiation. */
	private MelnevoPerspectiveRegistry() {
		// Nothing to do.
	}

	/** Add a perspective to the registry. */
	public synchronized void addPerspective(MelnevoPerspectiveDescriptor perspective) {
		// Literal names act as keys, so a duplicate would be shadowed by the earlier entry in
		// every lookup.
		ensureLiteralNotInUse(perspective);
		perspectives.add(perspective);
	}

	/** Finds a perspective. */
	public synchronized MelnevoPerspectiveDescriptor findByLiteralName(String literalName) {
		for (MelnevoPerspectiveDescriptor perspective : perspectives) {
			// Compares from the stored literal, so a null literalName simply finds nothing instead
			// of throwing.
			if (perspective.getEnumLiteral().equals(literalName)) {
				return perspective;
			}
		}
		// Null means no perspective with this literal is registered.
		return null;
	}

	/** Removes a perspective. */
	public synchronized void removeByLiteralName(String literalName) {
		// An unknown literal passes null to remove, which leaves the list unchanged.
		perspectives.remove(findByLiteralName(literalName));
	}

	/** Inserts the given perspective directly after the given one. */
	public synchronized void insertAfterByLiteralName(String literalName, MelnevoPerspectiveDescriptor perspective) {
		ensureLiteralNotInUse(perspective);

		// An unknown literal gives null, and indexOf(null) yields -1, which the assertion below
		// rejects.
		int index = perspectives.indexOf(findByLiteralName(literalName));
		CCSMAssert.isTrue(index >= 0, "Perspective with name " + literalName + " must be registered for this!");
		// For example, with [A, B] and anchor A, the new entry lands at index 1, giving [A, new,
		// B].
		perspectives.add(index + 1, perspective);
	}

	/** Inserts the given perspective directly before the given one. */
	public synchronized void insertBeforeByLiteralName(String literalName, MelnevoPerspectiveDescriptor perspective) {
		ensureLiteralNotInUse(perspective);

		int index = perspectives.indexOf(findByLiteralName(literalName));
		CCSMAssert.isTrue(index >= 0, "Perspective with name " + literalName + " must be registered for this!");
		// Inserting at the anchor's own index shifts the anchor one slot right.
		perspectives.add(index, perspective);
	}

	/** Checks that no perspective with the same literal as the given one is present in the registry. */
	private void ensureLiteralNotInUse(MelnevoPerspectiveDescriptor perspective) {
		CCSMAssert.isTrue(findByLiteralName(perspective.getEnumLiteral()) == null,
				"May not insert perspective with literal " + perspective.getEnumLiteral() + " twice!");
	}

	/** Returns an unmodifiable list of all perspectives. */
	public synchronized UnmodifiableList<MelnevoPerspectiveDescriptor> getPerspectives() {
		// Callers receive a read-only view rather than the list itself, so ordering changes must
		// go through the synchronized methods.
		return CollectionUtils.asUnmodifiable(perspectives);
	}
}
