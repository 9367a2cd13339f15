/*
 * Synchronizes groups with an LDAP server as a scheduled job. It checks whether a group still
 * exists on the server, hands import work to a new LDAPGroupImportStrategy, and names
 * LDAPSynchronizeTriggerManual as the trigger class.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AsynchronousGroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.unboundid.ldap.sdk.LDAPException;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Logic for performing group synchronization with an LDAP server as scheduled
 * job.
 */
public class LDAPGroupSynchronizeStrategy extends AsynchronousGroupSynchronizeStrategyBase<LDAPServerDescription> {

	/**
	 * Creates a new logic instance for communicating with the given server.
	 */
	public LDAPGroupSynchronizeStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
			throws AuthenticationToolServiceException, StorageException {
		try {
			// The lookup uses the group's remote name, not its local one; an LDAPException is
			// wrapped, with its cause kept.
			return LDAPUtils.groupExists(group.getRemoteGroup(), getServer().getDescription(), optionIndex, getLogger());
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("Failed to check for group existence.", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected GroupImportStrategyBase<LDAPServerDescription> createGroupImportStrategy(
			NamedServer<LDAPServerDescription> server, ILogger logger) {
		// The import strategy is built from the server and logger passed in, not from this
		// instance's fields.
		return new LDAPGroupImportStrategy(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
		// The manual trigger is named here; the scheduled one, LDAPSynchronizeTriggerAuto, is
		// attached through updateSchedule in LDAPServerDescription.
		return LDAPSynchronizeTriggerManual.class;
	}
}
