package org.solmerio.engine.service.shared.client;

import java.time.Duration;

/**
 * Details describing a server that can be connected to.
 */
public class ServerDetails {

	/** Default timeout for connecting to the server. */
	private static final int DEFAULT_TIMEOUT_SECONDS = 10;

	/** Server URL. */
	private final String url;

	/**
	 * Credentials are kept as given and are not part of equality or the hash.
	 */
	private final String username;
	private final String password;

	/** Time until connection attempts are failed. */
	private final int timeoutSeconds;

	/**
	 * Create new instance with default timeout.
	 */
	public ServerDetails(String url, String username, String password) {
		this(url, username, password, DEFAULT_TIMEOUT_SECONDS);
	}

	/**
	 * Create new instance.
	 */
	public ServerDetails(String url, String username, String password, int timeoutSeconds) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.timeoutSeconds = timeoutSeconds;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Hash and equality use only the URL, so details differing in user, password or timeout count
	 * as the same server.
	 */
	@Override
	public int hashCode() {
		return url.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServerDetails)) {
			return false;
		}
		return url.equals(((ServerDetails) obj).url);
	}

	@Override
	public String toString() {
		// The password is left out so the string can be logged.
		return username + "@" + url;
	}
	
	/**
	 * Returns the time until connections attempts are failed.
	 */
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/**
	 * @return a version of the {@link ServerDetails}s with the supplied timeout.
	 */
	public ServerDetails withTimeOut(int timeOutSeconds) {
		return new ServerDetails(url, username, password, timeOutSeconds);
	}

	/**
	 * @return a version of the {@link ServerDetails}s with the supplied timeout.
	 */
	public ServerDetails withTimeOut(Duration timeOut) {
		// Fractional seconds are dropped; a duration beyond int seconds throws ArithmeticException
		// instead of wrapping.
		return new ServerDetails(url, username, password, Math.toIntExact(timeOut.getSeconds()));
	}
}
