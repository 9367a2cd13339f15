package com.melnevo.core.authenticate.github;

/**
 * Persistent application data for a GitHub application required by the core.
 */
public class GitHubApplicationData {

	/**
	 * Client id.
	 */
	private String clientId;
	
	/**
	 * Only the client id is taken over from the description; a null description throws a
	 * NullPointerException here.
	 */
	public GitHubApplicationData(GitHubApplicationDescription applicationDescription) {
		this.clientId = applicationDescription.clientId;
	}

}
