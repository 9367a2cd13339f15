/*
 * Create, read, update and delete endpoints for named baselines of a project. Each call reads or
 * writes the project's baseline index, keyed by the name from the request path.
 */
package com.melnevo.service.findings;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

@Path("api/projects/{project}/baselines")
public class BaselineService extends ApiBase implements IBaselineServiceApi {

	@Override
	public List<BaselineInfo> getAllBaselines() throws StorageException {
		// Returns only the stored baseline values; the keys are dropped.
		return getIndex().getAllEntries().extractSecondList();
	}

	@Override
	public BaselineInfo getBaseline(String baseline) throws StorageException {
		BaselineInfo element = getIndex().getValue(baseline);
		if (element == null) {
			throw new NotFoundException("Resource for " + baseline + " doesn't exist.");
		}
		return element;
	}

	@Override
	public void createOrUpdateBaseline(String baseline, BaselineInfo newBaselineInfo) throws StorageException {
		// Compares case-insensitively, so path 'Release' accepts a body named 'release', but the
		// entry is stored under the path spelling. A body with a null name fails the comparison
		// and is rejected as a bad request.
		if (!baseline.equalsIgnoreCase(newBaselineInfo.getName())) {
			throw new BadRequestException("Baseline given in path and entity must match!");
		}
		getIndex().setValue(baseline, newBaselineInfo);
	}

	@Override
	public void deleteBaseline(String baseline) throws StorageException {
		// Looks the baseline up first, so a missing name answers 404 instead of a removal that
		// does nothing.
		BaselineInfo currentBaseline = getIndex().getValue(baseline);
		if (currentBaseline == null) {
			throw new NotFoundException("Element doesn't exist: " + baseline);
		}
		// Removes by the path parameter, the same key the baseline was stored and looked up under.
		getIndex().removeValue(baseline);
	}

	private BaselineIndex getIndex() throws StorageException {
		return openProjectIndex(BaselineIndex.class, null);
	}

}
