package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.FileInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The calls of the Gerrit REST API used by Melnevo (as Retrofit interface). All calls use the authenticated
 * endpoints (prefix {@code a/}), relative to the base URL of the Gerrit server.
 */
public interface IGerritRestApi {

	/** Lists the projects (a JSON object mapping the project names to project infos). */
	@GET("a/projects/")
	Call<ResponseBody> getProjects();

	/** Queries changes; the options select additional fields, the start is the paging offset. */
	@GET("a/changes/")
	Call<List<ChangeInfo>> queryChanges(@Query(value = "q", encoded = true) String query, @Query("o") String option,
			@Query("S") int start);

	/** Returns the files changed in the given revision of the change (by path). */
	@GET("a/changes/{change-id}/revisions/{revision-id}/files/")
	Call<Map<String, FileInfo>> getChangedFiles(@Path("change-id") String changeId,
			@Path("revision-id") String revisionId);

	/** Uploads a review (votes and comments) for the given revision of the change. */
	@POST("a/changes/{change-id}/revisions/{revision-id}/review")
	Call<ReviewInfo> uploadReview(@Path("change-id") String changeId, @Path("revision-id") String revisionId,
			@Body ReviewInput reviewInput);

	/** Returns the change. */
	@GET("a/changes/{change-id}")
	Call<ChangeInfo> getChange(@Path("change-id") String changeId);

	/** Returns the change with details (labels, votes and messages). */
	@GET("a/changes/{change-id}/detail")
	Call<ChangeInfo> getChangeDetail(@Path("change-id") String changeId);
}
