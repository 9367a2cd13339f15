/*
 * Compares two text elements, each named by a full path made of a project or alias, a uniform path
 * and an optional commit descriptor, and returns a list of diff descriptions. process resolves
 * both sides through fetchElement, which parses the path and sends a special marker to a local
 * file read. For any other path it checks read permission, opens the project's storage at the
 * requested history point and loads the token element. With a region parameter only a region diff
 * is produced; otherwise two line-based diffs and, if it succeeds, a token-based diff are returned
 * in that order.
 */
package com.melnevo.service.resource.compare;

import com.melnevo.service.audit.xclones.ExternalXCloneStatusService;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.diff.TokenBasedDiffer;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.diff.RegionDiffer;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service returning the differences between two text elements.
 */
@ASolmeRioService(id = "compare-elements", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Compares two elements with each other. The elements are given via a full path "
		+ "including project and uniform path and (optionally) the timestamp separated by '#@#'")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<DiffDescription>", description = "Returns a list of diffs. Each diff "
		+ "describes the changes between both elements.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ElementComparisonService.LEFT_PATH_PARAMETER, required = true, description = "The full path of the left "
				+ "element of the comparison."),
		@ASolmeRioServiceParameterDoc(name = ElementComparisonService.RIGHT_PATH_PARAMETER, required = true, description = "The full path of the right "
				+ "element of the comparison."),
		@ASolmeRioServiceParameterDoc(name = ElementComparisonService.REGION_PARAMETER, required = false, description = "An optional explicit "
				+ "region to focus on. This can be used, e.g., to highlight differences in a clone. The format of this "
				+ "region is 'leftStart-leftEnd:rightStart-rightEnd', e.g. '45-67:22-43'.")})
public class ElementComparisonService extends SolmeRioServiceBase {

	/**
	 * Marker for the project/alias to express that absolute, local file names should be read directly from disk.
	 */
	private static final String LOCAL_DISK_ACCESS_MARKER = "_local_";

	/** Parameter for the left element of the comparison */
	public static final String LEFT_PATH_PARAMETER = "left";

	/** Parameter for the right element of the comparison */
	public static final String RIGHT_PATH_PARAMETER = "right";

	/** Parameter for an optional explicit region to focus on */
	public static final String REGION_PARAMETER = "region";

	/**
	 * Pattern for full path (project or alias, uniform path and optional timestamp information).
	 */
	private static final Pattern FULL_PATH_PATTERN = Pattern.compile("^(.+?)/(.+?)(?:#@#(.+))?$");

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// The left side is fetched first, so a bad left path fails the request before the right
		// one is looked at.
		TokenElementInfo leftElement = fetchElement(query, projectIndex, LEFT_PATH_PARAMETER);
		TokenElementInfo rightElement = fetchElement(query, projectIndex, RIGHT_PATH_PARAMETER);

		String region = query.getStringParameter(REGION_PARAMETER);
		// Token comparison is case-sensitive if either side's language is, so pairing a
		// case-insensitive language with a case-sensitive one keeps case differences.
		boolean isCaseSensitive = leftElement.getLanguage().isCaseSensitive() ||
				rightElement.getLanguage().isCaseSensitive();

		List<DiffDescription> diffs = new ArrayList<>();
		// An explicit region replaces the other diffs entirely and gives a one-element list;
		// without it the list holds two or three entries.
		if (region != null) {
			diffs.add(new RegionDiffer(region).performDiff(leftElement.getText(), rightElement.getText()));
		} else {
			diffs.add(new LineBasedDiffer(false).performDiff(leftElement.getText(),
					rightElement.getText()));
			diffs.add(new LineBasedDiffer(true).performDiff(leftElement.getText(),
					rightElement.getText()));
			try {
				// Only an index overrun in the token differ is absorbed, leaving the response with
				// just the two line-based diffs; other exceptions still propagate.
				diffs.add(new TokenBasedDiffer(isCaseSensitive).performDiff(leftElement, rightElement));
			} catch (@SuppressWarnings("unused") ArrayIndexOutOfBoundsException e) {
				// log the failure and keep the line-based diffs
				getLogger().error("Error in TokenBasedDiffer: ", e);
			}
		}

		return serializeObjectToHttp(diffs, query);
	}

	/** Fetches a {@link TokenElementInfo} instance for the requested element */
	/* package */ TokenElementInfo fetchElement(HttpQuery query, ProjectIndex projectIndex, String parameter)
			throws ServiceException, StorageException {

		query.requireParameter(parameter);
		// Only the first value of a repeated parameter is used. requireParameter runs first so
		// that a missing parameter is reported before this array is read.
		String fullPath = query.getParameters().get(parameter)[0];

		// Group 1 takes everything up to the first slash, group 2 the rest up to an optional #@#
		// separator, and group 3 what follows it. For example, 'proj/src/A.java#@#main:1700' gives
		// 'proj', 'src/A.java' and 'main:1700', while 'proj/src/A.java' leaves group 3 null. A
		// path without any slash does not match.
		Matcher matcher = FULL_PATH_PATTERN.matcher(fullPath);
		if (!matcher.matches()) {
			throw new ServiceNotFoundException("Could not parse path for " + parameter + ": " + fullPath);
		}

		String projectOrAlias = matcher.group(1);
		String uniformPath = matcher.group(2);
		String extendedTimestamp = matcher.group(3);

		// The marker is checked before any project permission check; local reads carry their own
		// check in fetchLocalDiskElement. Because group 1 ends at the first slash,
		// '_local_//tmp/a.txt' yields the absolute path '/tmp/a.txt'.
		if (LOCAL_DISK_ACCESS_MARKER.equals(projectOrAlias)) {
			return fetchLocalDiskElement(uniformPath);
		}
		getPermissions().checkReadInProject(projectOrAlias);
		IStorageSystem projectPartition = getServiceInfo().getRootStorageSystemProvider()
				.openStorageSystem(projectIndex.resolveAlias(projectOrAlias));

		SchemaAwareStorageSystem projectStorageSystem = new CommitResolvingStorageSystem(
				projectPartition, new CommitResolver());
		HistoryAccessOption historyAccessOption = determineHistoryAccessOption(extendedTimestamp,
				projectStorageSystem, parameter);

		TokenElementIndex contentIndex = IndexUtils.openTokenElementIndex(projectStorageSystem,
				historyAccessOption);

		TokenElementInfo result = contentIndex.getValue(uniformPath);
		if (result == null) {
			// A missing element becomes a plain text placeholder whose content is the message, so
			// the comparison still runs and shows the message as that side's text instead of
			// failing.
			return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT,
					"element does not exist for this timestamp");
		}
		return result;
	}

	/** Loads the given local file and returns the contents wrapped up in a TokenElementInfo. */
	private TokenElementInfo fetchLocalDiskElement(String uniformPath)
			throws UnauthorizedException, BadRequestException {
		// Reading the server's file system is gated by this permission check, which throws before
		// any file is touched.
		ExternalXCloneStatusService.checkLocalFileAccessForAuditXClones(getPermissions());

		try {
			String text = FileSystemUtils.readFileUTF8(new File(uniformPath));
			// The language is derived from the file path, and it drives the case sensitivity
			// decision in process.
			return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.fromPath(uniformPath),
					text);
		} catch (IOException e) {
			// Any read failure, not only a missing file, is reported as a bad request with the I/O
			// message attached.
			throw new BadRequestException("File not found: " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/** Determines the {@link HistoryAccessOption} for the overall request. */
	private static HistoryAccessOption determineHistoryAccessOption(String extendedTimestamp,
																	SchemaAwareStorageSystem projectStorageSystem, String parameter) throws BadRequestException, StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);

		if (extendedTimestamp == null) {
			// With no commit part in the path, the head of the project's default branch is read.
			return HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());
		}

		try {
			CommitDescriptor commit = UnresolvedCommitDescriptorUtils.parseAndResolveCommit(extendedTimestamp,
					() -> commitDescriptorIndex);
			return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		} catch (@SuppressWarnings("unused") NumberFormatException e) {
			// Only number parsing errors are mapped to a bad request naming the parameter; other
			// failures from resolving the commit propagate unchanged.
			throw new BadRequestException("Could not parse timestamp for " + parameter + ": " + extendedTimestamp);
		}
	}
}
