/*
 * Answers a GET request comparing two Simulink subsystems by looking up the clone fragments stored
 * for each side and returning the block ids that lie in fragments both sides share. process checks
 * the method and read permission, reads the four subsystem parameters and the history option, and
 * fetches both fragment lists in one index call. It then intersects the fragment hashes and passes
 * each side to getIdsOfCommonFragments, which turns the matching fragments into location-prefixed
 * block ids. The nested result class carries the two id lists and is serialized into the HTTP
 * response.
 */
package com.melnevo.service.resource.simulink;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.simulink.clones.SimulinkCloneFragment;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Service comparing two subsystems of simulink models.
 */
@ASolmeRioService(id = "simulink-compare/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the comparison information for two subsystems.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SimulinkModelComparisonResult",
		description = "Returns the result of the comparison of two subsystems of the models.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, required = true,
				name = SimulinkModelComparisonService.LEFT_MODEL_UNIFORM_PATH_PARAMETER,
				description = "The uniform path of the left model in the comparison."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, required = true,
				name = SimulinkModelComparisonService.RIGHT_MODEL_UNIFORM_PATH_PARAMETER,
				description = "The uniform path of the right model in the comparison."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, required = true,
				name = SimulinkModelComparisonService.LEFT_LOCATION_PARAMETER,
				description = "The location (id) of the left subsystem element in the comparison."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, required = true,
				name = SimulinkModelComparisonService.RIGHT_LOCATION_PARAMETER,
				description = "The location (id) of the right subsystem element in the comparison."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = "t", description = "This parameter can be used to pass a timestamp "
						+ "giving the time (in milliseconds since 1970) for which the data should "
						+ "be provided. This can optionally be prefixed by the name of the branch, "
						+ "followed by a colon.") })
public class SimulinkModelComparisonService extends SolmeRioServiceBase {

	// JSON payload of the comparison. The property-name constants are used both on the fields and
	// on the creator parameters, so writing and reading the JSON use the same keys.
	@ExportToJavaScript
	static class SimulinkModelComparisonResult {

		private static final String LEFT_IDS_PROPERTY = "leftIds";
		private static final String RIGHT_IDS_PROPERTY = "rightIds";

		/** The ids of the left elements contained in common fragments. */
		@JsonProperty(LEFT_IDS_PROPERTY)
		final List<String> leftIds;

		/** The ids of the right elements contained in common fragments. */
		@JsonProperty(RIGHT_IDS_PROPERTY)
		final List<String> rightIds;

		/**
		 * Lets Jackson rebuild a result from JSON through this constructor; the lists are stored
		 * as passed, without copying.
		 */
		@JsonCreator
		public SimulinkModelComparisonResult(@JsonProperty(LEFT_IDS_PROPERTY) List<String> leftElementIds,
				@JsonProperty(RIGHT_IDS_PROPERTY) List<String> rightElementIds) {
			this.leftIds = leftElementIds;
			this.rightIds = rightElementIds;
		}

	}

	/** The query parameter for the uniform path of the left model. */
	static final String LEFT_MODEL_UNIFORM_PATH_PARAMETER = "left-path";

	/** The query parameter for the location of the left subsystem. */
	static final String LEFT_LOCATION_PARAMETER = "left-location";

	/** The query parameter for the uniform path of the right model. */
	static final String RIGHT_MODEL_UNIFORM_PATH_PARAMETER = "right-path";

	/** The query parameter for the location of the right subsystem. */
	static final String RIGHT_LOCATION_PARAMETER = "right-location";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method and permission checks run first, so a wrong HTTP method or a missing read
		// right fails before any parameter is read or any index is opened.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();

		String leftUniformPath = query.getRequiredStringParameter(LEFT_MODEL_UNIFORM_PATH_PARAMETER);
		String rightUniformPath = query.getRequiredStringParameter(RIGHT_MODEL_UNIFORM_PATH_PARAMETER);
		String leftLocation = query.getRequiredStringParameter(LEFT_LOCATION_PARAMETER);
		String rightLocation = query.getRequiredStringParameter(RIGHT_LOCATION_PARAMETER);
		// This one history option is used to open the fragment index, so both models are read at
		// the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		SimulinkCloneFragmentIndex fragmentIndex = openProjectIndex(SimulinkCloneFragmentIndex.class,
				historyAccessOption);
		// The code below reads list index 0 as left and index 1 as right, so these keys must stay
		// in this order.
		List<String> rawKeys = Arrays.asList(
				SimulinkCloneFragment.buildRawKey(leftUniformPath, leftLocation),
				SimulinkCloneFragment.buildRawKey(rightUniformPath, rightLocation));

		List<List<SimulinkCloneFragment>> fragmentLists = fragmentIndex.getFragmentsForRawKeys(rawKeys);
		List<SimulinkCloneFragment> leftFragments = fragmentLists.get(0);
		List<SimulinkCloneFragment> rightFragments = fragmentLists.get(1);

		// Hashes identify fragment content, so equal hashes on both sides mark fragments the two
		// subsystems have in common.
		List<MD5Digest> leftHashes = CollectionUtils.map(leftFragments, SimulinkCloneFragment::getHash);
		List<MD5Digest> rightHashes = CollectionUtils.map(rightFragments, SimulinkCloneFragment::getHash);

		// Example: left hashes {A, B, B} and right hashes {B, C} give the common set {B}. Only
		// fragments hashing to B then contribute ids, and repeated hashes collapse because the
		// result is a set.
		Set<MD5Digest> commonHashes = CollectionUtils.intersectionSet(leftHashes, rightHashes);

		List<String> leftElementIds = getIdsOfCommonFragments(leftFragments, leftLocation, commonHashes);
		List<String> rightElementIds = getIdsOfCommonFragments(rightFragments, rightLocation, commonHashes);

		return serializeObjectToHttp(new SimulinkModelComparisonResult(leftElementIds, rightElementIds), query);
	}

	// Keeps only fragments whose hash is in the common set, gathers their block names, drops
	// repeats across fragments, and prefixes each name with the subsystem location and a slash.
	// For example, location "m/sub" and block "Gain" give "m/sub/Gain". Order follows the fragment
	// list and the first appearance of each name. An empty common set yields an empty list.
	private static List<String> getIdsOfCommonFragments(List<SimulinkCloneFragment> fragments, String location,
			Set<MD5Digest> commonHashes) {
		return fragments.stream().filter(fragment -> commonHashes.contains(fragment.getHash()))
				.flatMap(fragment -> fragment.getBlockNames().stream()).distinct()
				.map(name -> location + "/" + name).collect(Collectors.toList());
	}

}
