package org.solmerio.engine.service.error;

/**
 * The Exception to be thrown by the SolmeRio server if something terrible
 * happens...
 */
public abstract class ServiceException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The HTTP status code to create on the client side. */
	private final int httpResponseCode;

	/**
	 * Optional name of the user associated with this exception (may be null).
	 */
	private String user = null;

	/** Constructor. */
	public ServiceException(String message, int httpResponseCode) {
		super(message);
		// The status code is fixed at construction; only the user can change afterwards.
		this.httpResponseCode = httpResponseCode;
	}

	/** Constructor. */
	public ServiceException(String message, Throwable t, int httpResponseCode) {
		super(message, t);
		this.httpResponseCode = httpResponseCode;
	}

	/** Get HTTP response code. */
	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	/** Get user. */
	public String getUser() {
		return user;
	}

	/** Set user. */
	public void setUser(String user) {
		// The user is null unless set here, so readers must handle a missing user.
		this.user = user;
	}
}
