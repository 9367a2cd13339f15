/*
 * Registers a global persistence index, named by INDEX_NAME, whose values are RequestData objects
 * that the serialization-based base class keeps in the given store. Each RequestData holds a
 * problem description and a user agent string, and each maps to a JSON property of the same name.
 */
package com.melnevo.core.support;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

@Index(name = SupportRequestIndex.INDEX_NAME)
public class SupportRequestIndex extends SerializationBasedValueIndexBase<SupportRequestIndex.RequestData>
		implements IGlobalIndex {

	public static final String INDEX_NAME = "support-requests";

	public SupportRequestIndex(IStore store) {
		super(store);
	}

	/** Data of a single support request. */
	public static class RequestData implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("problemDescription")
		public String problemDescription;

		@JsonProperty("userAgent")
		public String userAgent;

	}
}
