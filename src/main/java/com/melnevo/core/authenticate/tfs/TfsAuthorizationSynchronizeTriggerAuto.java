/*
 * Hands a new TfsAuthorizationProvider to the automatic synchronization trigger base. This is the
 * trigger class named by the description's updateSchedule option.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

/**
 * Automatic authorization trigger for TFS
 */
public class TfsAuthorizationSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {

	@Override
	protected IAuthenticationToolProvider getToolProvider() {
		return new TfsAuthorizationProvider();
	}

}
