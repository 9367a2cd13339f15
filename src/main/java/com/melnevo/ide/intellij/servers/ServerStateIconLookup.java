package com.melnevo.ide.intellij.servers;

import com.melnevo.ide.commons.servers.EMelnevoServerState;

import icons.MelnevoIcons;

import javax.swing.Icon;

/**
 * Returns a suitable icon for a certain {@link EMelnevoServerState}.
 */
public class ServerStateIconLookup {

	/** Returns the icon for the given server state. */
	public static Icon lookupIcon(EMelnevoServerState state) {
		// A null state throws NullPointerException here, so callers must map null to a pending
		// icon first. An enum constant added later without a case reaches the default and throws.
		switch (state) {
		case REACHABLE:
			return MelnevoIcons.States.REACHABLE;
		case DISABLED_FOR_PROJECT:
			return MelnevoIcons.States.DISABLED;
		case NOT_CONFIGURED:
			return MelnevoIcons.States.NOT_CONFIGURED;
		case NOT_AUTHENTICATED:
		// Not authenticated and version mismatch share the unreachable icon; only the editor's
		// summary text tells them apart.
		case API_VERSION_MISMATCH:
		case UNREACHABLE:
			return MelnevoIcons.States.UNREACHABLE;
		default:
			throw new IllegalArgumentException("Unknown server state: " + state);
		}
	}

}
