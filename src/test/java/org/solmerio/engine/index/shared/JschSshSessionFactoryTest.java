package org.solmerio.engine.index.shared;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.UploadPack;
import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Clones a Git repository over SSH with {@link GitUtils}, which takes the {@link JschSshSessionFactory} when the JSch
 * feature toggle is on, from a local Apache MINA SSH server that accepts one public key and serves the repository.
 */
class JschSshSessionFactoryTest {

	/** Working directory of the test. */
	@TempDir
	Path temp;

	/** The SSH server. */
	private SshServer server;

	/** The client key the server accepts. */
	private KeyPair acceptedKey;

	/** The identification string of the last client the server authenticated. */
	private final AtomicReference<String> clientVersion = new AtomicReference<>();

	/** The commit served. */
	private RevCommit commit;

	/** The user home of JGit before the test; JSch reads known hosts and identities from there. */
	private File originalUserHome;

	@BeforeEach
	void startServer() throws Exception {
		try (Git git = Git.init().setDirectory(temp.resolve("served").toFile()).call()) {
			commit = git.commit().setMessage("initial").setAllowEmpty(true).call();
		}
		Repository served = Git.open(temp.resolve("served").toFile()).getRepository();
		acceptedKey = generateKey();
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(KeyPairProvider.wrap(generateKey()));
		server.setPublickeyAuthenticator((user, key, session) -> {
			clientVersion.set(session.getClientVersion());
			return KeyUtils.compareKeys(key, acceptedKey.getPublic());
		});
		server.setCommandFactory((channel, command) -> new UploadPackCommand(served));
		server.start();
		originalUserHome = FS.DETECTED.userHome();
		FS.DETECTED.setUserHome(temp.resolve("home").toFile());
		System.setProperty(EFeatureToggle.JGIT_SSH_JSCH.getId(), "true");
	}

	@AfterEach
	void stopServer() throws Exception {
		System.clearProperty(EFeatureToggle.JGIT_SSH_JSCH.getId());
		FS.DETECTED.setUserHome(originalUserHome);
		server.stop(true);
	}

	@Test
	void clonesWithConfiguredPrivateKey() throws Exception {
		File clone = temp.resolve("clone").toFile();
		try (Repository repository = GitUtils.cloneAndSetUpRepository(clone, serverUri(),
				GitUtils.createCredentialsProvider("git", "", toPem(acceptedKey)))) {
			assertThat(repository.isBare()).isTrue();
			assertThat(GitUtils.getCommit(repository, "master")).isEqualTo(commit);
		}
		assertThat(clientVersion.get()).startsWith("SSH-2.0-JSCH");
	}

	@Test
	void failsWithOtherKeyAndLeavesNoClone() throws Exception {
		File clone = temp.resolve("clone").toFile();
		assertThatThrownBy(() -> GitUtils.cloneAndSetUpRepository(clone, serverUri(),
				GitUtils.createCredentialsProvider("git", "", toPem(generateKey()))))
				.isInstanceOf(RepositoryException.class);
		assertThat(clone).doesNotExist();
	}

	/** A server whose host key differs from the known one is refused, with JSch and with Apache MINA. */
	@Test
	void refusesChangedHostKeyAndKeepsKnownHosts() throws Exception {
		Path knownHosts = temp.resolve("home/.ssh/known_hosts");
		Files.createDirectories(knownHosts.getParent());
		String knownEntry = "[127.0.0.1]:" + server.getPort() + ",[localhost]:" + server.getPort() + " "
				+ PublicKeyEntry.toString(generateKey().getPublic()) + "\n";
		Files.writeString(knownHosts, knownEntry);
		File clone = temp.resolve("clone").toFile();
		for (String jsch : List.of("true", "false")) {
			System.setProperty(EFeatureToggle.JGIT_SSH_JSCH.getId(), jsch);
			assertThatThrownBy(() -> GitUtils.cloneAndSetUpRepository(clone, serverUri(),
					GitUtils.createCredentialsProvider("git", "", toPem(acceptedKey))))
					.isInstanceOf(RepositoryException.class);
		}
		assertThat(clone).doesNotExist();
		assertThat(Files.readString(knownHosts)).isEqualTo(knownEntry);
	}

	/** Returns the URI of the served repository. */
	private URI serverUri() {
		return URI.create("ssh://git@127.0.0.1:" + server.getPort() + "/served");
	}

	/** Generates an RSA key pair. */
	private static KeyPair generateKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** Returns the private key as unencrypted PKCS#8 PEM text. */
	private static String toPem(KeyPair key) {
		return "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
	}

	/** Serves the repository to a {@code git-upload-pack} command, as a Git server does. */
	private static final class UploadPackCommand implements Command {

		/** The served repository. */
		private final Repository repository;

		/** The streams of the channel. */
		private InputStream in;

		/** See {@link #in}. */
		private OutputStream out;

		/** See {@link #in}. */
		private OutputStream err;

		/** Told when the command is done. */
		private ExitCallback exitCallback;

		/** Constructor. */
		UploadPackCommand(Repository repository) {
			this.repository = repository;
		}

		@Override
		public void start(ChannelSession channel, Environment environment) {
			new Thread(() -> {
				try {
					new UploadPack(repository).upload(in, out, err);
					out.flush();
					exitCallback.onExit(0);
				} catch (Exception e) {
					exitCallback.onExit(1, e.toString());
				}
			}).start();
		}

		@Override
		public void destroy(ChannelSession channel) {
			// the upload ends with the channel
		}

		@Override
		public void setInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		@Override
		public void setExitCallback(ExitCallback callback) {
			this.exitCallback = callback;
		}
	}
}
