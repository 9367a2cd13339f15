/*
 * Synchronizes TFS groups through the asynchronous base strategy. It supplies an existence check
 * by remote group ID, a TfsGroupImportStrategy that reuses the same credentials, and the manual
 * TFS trigger class.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AsynchronousGroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.logging.ILogger;

/** GroupSynchronizeStrategy for TFS */
public class TfsGroupSynchronizeStrategy extends AsynchronousGroupSynchronizeStrategyBase<TfsAuthorizationServerDescription> {
    private ExternalCredentials externalCredentials;

    public TfsGroupSynchronizeStrategy(NamedServer<TfsAuthorizationServerDescription> server, ExternalCredentials externalCredentials, ILogger logger) {
        super(server, logger);
        this.externalCredentials = externalCredentials;
    }

    /**
     * A group exists when the lookup by its remote ID returns a non-null identity. Connection
     * failures surface as AuthenticationToolServiceException instead of false.
     */
    @Override
    protected boolean groupExists(ServerOptionIndex optionIndex, UserGroup group) throws AuthenticationToolServiceException {
        return TfsAuthorizationUtils.findGroupById(externalCredentials, group) != null;
    }

    /**
     * Uses the server passed to this method, not the one from the constructor, but always the
     * credentials given at construction.
     */
    @Override
    protected GroupImportStrategyBase<TfsAuthorizationServerDescription> createGroupImportStrategy(NamedServer<TfsAuthorizationServerDescription> server, ILogger logger) {
        return new TfsGroupImportStrategy(server, externalCredentials, logger);
    }

    /**
     * The cast through raw Class yields the declared return type without a compile-time type
     * check, which is why the unchecked and rawtypes warnings are suppressed.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
        return (Class<? extends PrivilegedTriggerBase>) (Class) TfsAuthorizationSynchronizeTriggerManual.class;
    }
}
