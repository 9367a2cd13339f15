package com.melnevo.index.commit_alert;

import java.io.Serializable;

/**
 * The kind-specific context of a {@link CommitAlert}, e.g. the clone locations of an inconsistent
 * clone change. It is stored with the alert, hence serializable.
 */
public interface ICommitAlertContext extends Serializable {
	// marker interface for the contexts of the different alert kinds
}
