package org.solmerio.engine.service.shared;

/** Http methods */
public enum EHttpMethod {
	/** GET method */
	GET,
	/** POST method */
	POST,
	/** DELETE method */
	DELETE,
	/** PUT method */
	PUT,
	/** OPTIONS method */
	OPTIONS;
}
