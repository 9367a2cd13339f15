package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Bitbucket repository user util class */
public class BitbucketUser {

	/**
	 * Collaborator listing, with entries under "values".
	 */
	public static class Collaborators {
		@JsonProperty(value = "values")
		private User[] values;

		/** Returns the user names of all collaborators */
		public List<String> getUserNames() {
			// Keeps the order of the response. Throws if "values" or a user's nested "user" object
			// was absent.
			return Arrays.stream(values).map(User::getUsername).collect(Collectors.toList());
		}
	}

	private static class User {
		@JsonProperty(value = "user")
		private UserInfo user;

		/** Returns the user's name */
		public String getUsername() {
			return user.getUsername();
		}
	}

	private static class UserInfo {
		@JsonProperty(value = "username")
		private String username;

		/** Returns the user's name */
		public String getUsername() {
			return username;
		}
	}

}
