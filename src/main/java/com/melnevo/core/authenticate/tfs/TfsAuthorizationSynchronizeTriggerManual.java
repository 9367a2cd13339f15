/*
 * Hands a new TfsAuthorizationProvider to the manual synchronization trigger base.
 * TfsGroupSynchronizeStrategy reports this class as its trigger class.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerManualBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

/**
 * Manual authorization trigger for TFS.
 */
public class TfsAuthorizationSynchronizeTriggerManual extends AuthenticationToolSynchronizeTriggerManualBase {

	@Override
	protected IAuthenticationToolProvider getToolProvider() {
		return new TfsAuthorizationProvider();
	}
}
