/*
 * Keeps support request details in a global index registered under INDEX_NAME, with each value a
 * RequestData holding the problem description and user agent. Storing and reading values are
 * inherited from SerializationBasedValueIndexBase, which works on the store given to the
 * constructor.
 */
package com.melnevo.core.support;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for storing details on support requests.
 */
@Index(name = SupportRequestIndex.INDEX_NAME)
public class SupportRequestIndex extends SerializationBasedValueIndexBase<SupportRequestIndex.RequestData>
		implements IGlobalIndex {

	/** Index name */
	public static final String INDEX_NAME = "support-requests";

	public SupportRequestIndex(IStore store) {
		super(store);
	}

	/** Stored request details */
	public static class RequestData implements Serializable {

		/**
		 * Changing this value makes Java serialization reject RequestData instances written under
		 * the old value.
		 */
		private static final long serialVersionUID = 1L;

		@JsonProperty("problemDescription")
		public String problemDescription;

		@JsonProperty("userAgent")
		public String userAgent;
	}

}
