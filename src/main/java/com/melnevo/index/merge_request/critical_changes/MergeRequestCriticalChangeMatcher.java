package com.melnevo.index.merge_request.critical_changes;

import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfigurationEntry;
import com.melnevo.index.merge_request.MergeRequestChangedMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Matches the configured critical change regexes with the changed methods found in a merge request. Regexes containing
 * the method name separator are matched against file path and method name, all others against the file path only.
 */
public class MergeRequestCriticalChangeMatcher {

	private static final String METHOD_NAME_SEPARATOR = "#";
	private final List<CriticalChangeBadgesConfigurationEntry> configuredCriticalBadges;
	private final List<MergeRequestChangedMethod> changedMethods;

	/**
	 * Initializes the Critical Change Matcher with the badges that should be matched and the changed methods for which
	 * the matching should be executed.
	 */
	public MergeRequestCriticalChangeMatcher(List<CriticalChangeBadgesConfigurationEntry> configuredCriticalBadges,
											 List<MergeRequestChangedMethod> changedMethods) {
		this.configuredCriticalBadges = configuredCriticalBadges;
		this.changedMethods = changedMethods;
	}

	/** Returns all critical changes detected for the configured critical changes and the changed methods / files. */
	public MergeRequestCriticalChangeInfo findCriticalChanges() {
		Set<MergeRequestCriticalChange> matchedCriticalChanges = new HashSet<>();
		for (CriticalChangeBadgesConfigurationEntry configuredBadge : configuredCriticalBadges) {
			// Method matches come first in the list, then file matches; the list must stay mutable
			// so the file matches can be appended.
			List<MergeRequestCriticalChangeLocation> matchedLocations =
					findMatchingMethods(configuredBadge.criticalChangeRegexes());
			matchedLocations.addAll(findMatchingFiles(configuredBadge.criticalChangeRegexes()));
			// A badge with no matching location is left out of the result entirely.
			if (!matchedLocations.isEmpty()) {
				matchedCriticalChanges.add(new MergeRequestCriticalChange(configuredBadge, matchedLocations));
			}
		}
		return new MergeRequestCriticalChangeInfo(matchedCriticalChanges);
	}

	/**
	 * Tries to find matching files for all regexes where no method name is defined.
	 */
	private List<MergeRequestCriticalChangeLocation> findMatchingFiles(List<String> criticalChangeRegexes) {
		IncludeExcludeRegexSupport fileRegexes = new IncludeExcludeRegexSupport(
				criticalChangeRegexes.stream().filter(regex -> !regex.contains(METHOD_NAME_SEPARATOR)).toList(),
				Collections.emptyList());

		// Early return if there were no regexes that defined file location without methods
		if (fileRegexes.getIncludePatterns().isEmpty()) {
			return new ArrayList<>();
		}
		// Several changed methods can share a file, so the paths are de-duplicated to report each
		// file only once.
		Stream<String> distinctFilePaths =
				changedMethods.stream().map(MergeRequestChangedMethod::getFilePath).distinct();
		return distinctFilePaths
				.filter(fileRegexes::isIncluded)
				.map(MergeRequestCriticalChangeLocation::forChangedFile)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Tries to find matching methods for all regexes where we also have a method name defined.
	 */
	private List<MergeRequestCriticalChangeLocation> findMatchingMethods(List<String> criticalChangeRegexes) {
		List<String> methodRegexes = criticalChangeRegexes.stream()
				.filter(regex -> regex.contains(METHOD_NAME_SEPARATOR)).toList();

		// Early return if the configured regexes did not define any regex for a special method
		if (methodRegexes.isEmpty()) {
			return new ArrayList<>();
		}
		List<String> filePathRegexParts = new ArrayList<>();
		List<String> methodNameRegexParts = new ArrayList<>();
		for (String methodRegex : methodRegexes) {
			// String.split takes "#" as a regex; "a#b#c" gives ["a", "b", "c"], so the method part
			// becomes "bc" and the inner separators are dropped. Trailing empty parts are removed,
			// so "a#" yields length 1 and fails the assertion below.
			String[] split = methodRegex.split(METHOD_NAME_SEPARATOR);
			CCSMAssert.isTrue(split.length > 1,
					"Cannot happen. We filter for regexes that have the separator. Mismatching regex: " + methodRegex);
			filePathRegexParts.add(split[0]);

			// all parts after the first one are concatenated to form the method name regex
			methodNameRegexParts.add(Arrays.stream(split).skip(1).reduce("", String::concat));
		}

		List<IncludeExcludeRegexSupport> filePathRegexSupports = filePathRegexParts.stream()
				.map(part -> new IncludeExcludeRegexSupport(List.of(part), Collections.emptyList())).toList();
		List<IncludeExcludeRegexSupport> methodNameRegexSupports = methodNameRegexParts.stream()
				.map(part -> new IncludeExcludeRegexSupport(List.of(part), Collections.emptyList())).toList();
		// A method matches if its path and its name match the file path part and the method name
		// part of the same configured regex. With "A.*#foo" and "B.*#bar", B.java#foo does not match.
		return changedMethods.stream()
				.filter(method -> IntStream.range(0, filePathRegexSupports.size())
						.anyMatch(i -> filePathRegexSupports.get(i).isIncluded(method.getFilePath()) &&
								methodNameRegexSupports.get(i).isIncluded(method.methodName())))
				.map(MergeRequestCriticalChangeLocation::forChangedMethod)
				.collect(Collectors.toCollection(ArrayList::new));
	}
}
