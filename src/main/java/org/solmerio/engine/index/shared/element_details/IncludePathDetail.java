package org.solmerio.engine.index.shared.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** The include path of an element (e.g. a C/C++ file): the directories searched for included files, in order. */
public class IncludePathDetail extends TokenElementDetailBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The directories of the include path, in search order. */
	@JsonProperty("includePath")
	private final ArrayList<String> includePath = new ArrayList<>();

	/** Appends the directories to the include path. */
	public void addToPath(Collection<String> directories) {
		includePath.addAll(directories);
	}

	/** Returns the directories of the include path, in search order. */
	public List<String> getIncludePath() {
		return CollectionUtils.asUnmodifiable(includePath);
	}
}
