package com.melnevo.index.testgap.dotnet;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Result bean for UI info about the available .NET versions in the store.
 */
@ExportToJavaScript
public class DotNetVersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The human readable version name. */
	@JsonProperty("name")
	private final String name;

	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Constructor. */
	public DotNetVersionInfo(String name, CommitDescriptor commit) {
		this.name = name;
		this.commit = commit;
	}

	/**
	 * @see #name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the commit associated with this version.
	 */
	public CommitDescriptor getTimestamp() {
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Throws a NullPointerException if the commit is null.
		return name + "@" + commit.toServiceCallFormat();
	}

}
