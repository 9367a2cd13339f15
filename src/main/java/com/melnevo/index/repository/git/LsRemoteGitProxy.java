package com.melnevo.index.repository.git;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.solmerio.engine.index.shared.GitUtils;

/**
 * Lists the references (branches and tags) of a remote Git repository with given credentials, without cloning it
 * ({@code git ls-remote}). Used to check that a configured remote repository can be reached.
 */
public class LsRemoteGitProxy {

	/** The credentials used for the remote repository. */
	private final GitUtils.MelnevoGitCredentialsProvider credentialsProvider;

	/** Constructor. */
	public LsRemoteGitProxy(GitUtils.MelnevoGitCredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
	}

	/** Returns the references of the remote repository at the given URL. */
	public Collection<Ref> lsRemote(String url) throws GitAPIException, URISyntaxException {
		LsRemoteCommand command = Git.lsRemoteRepository();
		GitUtils.configureCommand(new URI(url), credentialsProvider, command);
		return command.setRemote(url).setCredentialsProvider(credentialsProvider).setHeads(true).call();
	}
}
