/*
 * Manages project baselines by supplying three hooks to the inherited list service base: the index
 * that stores the BaselineInfo elements, the key that identifies each element, and the permission
 * check for edits.
 */
package com.melnevo.service.findings;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SimpleValueIndexListServiceBase;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/** Service for creating and deleting baselines. */
@ASolmeRioService(id = "baselines", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows to manage (i.e. CRUD) baselines.")
public class BaselineService
		extends SimpleValueIndexListServiceBase<BaselineInfo> {
	/** Constructor. */
	public BaselineService() {
		// The element class is passed to the base so it can handle BaselineInfo values
		// generically.
		super(BaselineInfo.class);
	}

	@Override
	protected ValueIndexBase<BaselineInfo> getIndex() throws StorageException {
		// The baseline index is opened with a null history option.
		return openProjectIndex(BaselineIndex.class, null);
	}

	@Override
	protected String getElementKey(BaselineInfo element) {
		// Baselines are keyed by their name, so two baselines with the same name map to the same
		// key.
		return element.getName();
	}

	@Override
	protected void checkEditPermissions()
			throws UnauthorizedException, StorageException {
		// Only the edit check is delegated here, to the baseline-specific permission.
		getPermissions().checkEditBaseline();
	}
}
