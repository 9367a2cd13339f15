/*
 * Jackson mapping for a response that lists repositories, given as a values array. Each repository
 * has a slug, optional clone links and a project. getRepositoryByName picks the first repository
 * whose slug equals the given name, and getCloneUrl follows the links to the first clone entry
 * whose name starts with "http".
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

/** Class representing a list of Bitbucket installation repositories */
public class BitbucketInstallationRepositories {

	public static class InstallationRepositories {
		@JsonProperty(value = "values")
		private InstallationRepository[] values;

		/** Returns the repository corresponding to the given name, if available */
		public Optional<InstallationRepository> getRepositoryByName(String name) {
			// Compares against the slug and is case-sensitive. Equals is called on name, so name
			// must not be null, and values must have been filled by deserialization.
			return Arrays.stream(values).filter(repo -> name.equals(repo.slug)).findFirst();
		}
	}

	public static class InstallationRepository {
		@JsonProperty(value = "slug")
		private String slug;
		@JsonProperty(value = "links")
		@Nullable
		private CloneLinks links;
		@JsonProperty(value = "project")
		private Project project;

		/** Returns the HTTP clone url, if available */
		public Optional<String> getCloneUrl() {
			// A repository sent without a links object yields an empty Optional here instead of a
			// URL.
			if (links == null) {
				return Optional.empty();
			}
			return links.getHttpCloneUrl();
		}

		/** Returns the project key of the repository */
		public String getProjectKey() {
			return project.getKey();
		}

		public String getSlug() {
			return slug;
		}
	}

	public static class CloneLinks {
		@JsonProperty(value = "clone")
		private CloneUrl[] clone;

		public Optional<String> getHttpCloneUrl() {
			// The test startsWith("http") also matches "https". findFirst keeps array order, so
			// when two entries match, the earlier one wins.
			return Arrays.stream(clone).filter(cloneUrl -> cloneUrl.getCloneName().startsWith("http")).findFirst()
					.map(CloneUrl::getCloneHref);
		}
	}

	public static class CloneUrl {
		@JsonProperty(value = "name")
		private String name;
		@JsonProperty(value = "href")
		private String href;

		String getCloneHref() {
			return href;
		}

		String getCloneName() {
			return name;
		}
	}

	public static class Project {
		@JsonProperty(value = "key")
		private String key;

		String getKey() {
			return key;
		}
	}
}
