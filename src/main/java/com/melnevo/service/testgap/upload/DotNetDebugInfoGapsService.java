/*
 * Lists, one per line and sorted, the paths of the content index that no entry of the .NET method
 * mapping index points to, for the branch and time given by the "t" parameter. process resolves
 * that parameter into the commit field, and getVersionInfos then reads both indexes at that
 * commit. getVersionInfos therefore depends on process having set the commit first. The result is
 * the set difference of the two path sets, joined into plain text.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service returning the uniform paths which have no method mapping
 */
@ASolmeRioService(id = DotNetDebugInfoGapsService.NAME, scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a list of all uniform paths of a project for which no binary source mapping is available for the last uploaded"
		+ " version.")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp "
		+ "giving the time (in milliseconds since 1970) for which the data should be provided. This can "
		+ "optionally be prefixed by the name of the branch, followed by a colon.", required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns a list of all uniform paths of a project for which no binary source mapping is available for the last uploaded"
		+ " version.")
public class DotNetDebugInfoGapsService extends SolmeRioServiceBase {

	/** Service name */
	public static final String NAME = "dotnet-debug-info-gaps";

	// Written in process for each request and read by getVersionInfos; this is the only state the
	// two methods share.
	private CommitDescriptor commit;

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, BadRequestException {
		query.requireParameter("t");
		String timestamp = query.getStringParameter("t");
		// Long.MAX_VALUE selects the latest state, passed through to parseCommit as given; the
		// default branch applies when the timestamp carries no branch prefix.
		commit = parseCommitWithFallbackTimestamp(timestamp, Long.MAX_VALUE);
		String result = getVersionInfos();
		return createTextResult(result);
	}

	/**
	 * Returns the sorted uniform paths without method mappings, one per line
	 * 
	 * @throws StorageException
	 */
	public String getVersionInfos() throws StorageException {
		// Without the mapping store there is nothing to subtract, so a fixed message is returned
		// instead of an empty list or every path.
		if(!projectIndexExists("dot-net-method-mappings")) {
			return "No .NET method mappings available";
		}
		TokenElementIndex fileContentIndex = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		// removeAll below modifies this set, so the keys are copied into a new HashSet first.
		HashSet<String> allUniformPaths = new HashSet<>(fileContentIndex.getAllKeys());
		DotNetMethodMappingIndex methodMappingIndex = openProjectIndex(DotNetMethodMappingIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		// Each entry's second element is a SourceLocation, and only its uniform path is kept. A
		// file with many mapped methods still contributes a single path to the set.
		Set<String> uniformPaths = methodMappingIndex.getAllEntries().stream()
				.map(entry -> entry.getSecond().getUniformPath()).collect(Collectors.toSet());
		// Set difference: with content keys {a.cs, b.cs, c.cs} and mapped paths {b.cs}, the set
		// becomes {a.cs, c.cs}. Mapped paths that are missing from the content index change
		// nothing.
		allUniformPaths.removeAll(uniformPaths);
		List<String> unmappedPathsSorted = CollectionUtils.asSortedUnmodifiableList(allUniformPaths);
		// Joins the paths with LINE_SEPARATOR and adds no trailing separator, so [a.cs, c.cs]
		// gives "a.cs", separator, "c.cs". An empty list gives "" through orElse.
		return unmappedPathsSorted.stream()
				.reduce((firstPath, secondPath) -> firstPath + StringUtils.LINE_SEPARATOR + secondPath).orElse("");
	}
}
