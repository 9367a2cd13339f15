/*
 * Retrofit call that lists the work items linked to one TFVC changeset. The JSON value array
 * becomes AssociatedWorkItems, and each item keeps only its integer id, which toString also
 * prints.
 */
package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** REST client definition for the work items associated with changesets. */
public interface IChangesetsRestClient {

	@GET("_apis/tfvc/changesets/{changeSetId}/workitems?api-version=1.0")
	Call<AssociatedWorkItems> getAssociatedWorkItems(@Path("changeSetId") int changeSetId);


	class AssociatedWorkItems {

		@JsonProperty("value")
		private List<AssociatedWorkItem> value;

		public List<AssociatedWorkItem> getAssociatedWorkItems() {
			return value;
		}
	}

	class AssociatedWorkItem {

		@JsonProperty("id")
		private int id;

		@Override
		public String toString() {
			return Integer.toString(id);
		}

		public int getId() {
			return id;
		}
	}

}
