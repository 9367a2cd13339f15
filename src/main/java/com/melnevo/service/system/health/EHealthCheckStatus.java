package com.melnevo.service.system.health;

/** Status for {@link ESystemHealthCheck}. */
public enum EHealthCheckStatus {

	/** The system state is fine. */
	OK,

	/** A warning should be generated. */
	WARNING,

	/** An error should be generated. */
	CRITICAL;
}
