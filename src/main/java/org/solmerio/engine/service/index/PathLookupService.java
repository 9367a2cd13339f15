/*
 * Resolves a batch of path fragments sent in a POST request. process reads the XML body as a
 * string array, opens the project's "lookup" index at the requested point in history, looks up
 * each fragment in the index, and returns the results as a string array in the same order as the
 * input.
 */
package org.solmerio.engine.service.index;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Service implementation for the path lookup service */
@ASolmeRioServiceDoc(description = "Looks up paths in Melnevo based on path fragments.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Expects the request body to be an XML serialized array of paths. Tries to look those up and find a unique matching file in Melnevo.", returnValue = "The found matching unique uniform paths as a String[]. Entries for which no or more than one result was found contain null instead.")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided.")
public class PathLookupService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		List<String> paths;
		try {
			paths = Arrays.asList(XmlSerializationUtils.deserializeFromXML(query.getContent(), String[].class));
		} catch (IOException e) {
			// A body that cannot be read as a string array is reported to the client as a bad
			// request, not as a server failure.
			throw new BadRequestException("Could not deserialize request content to array of paths", e);
		}
		// Requests without a "t" parameter pass -1 to readTimestamp.
		long timestamp = query.getLongParameter("t", -1L);
		PathLookupIndex index = openIndexInProject("lookup", PathLookupIndex.class,
				HistoryAccessOption.readTimestamp(timestamp));

		List<String> fixedPaths = CollectionUtils.map(paths, path -> {
			try {
				return index.lookupUniquePath(path);
			} catch (StorageException e) {
				// A storage failure for one path becomes a null entry instead of failing the
				// request, so the other paths still get results and each input keeps its slot.
				return null;
			}
		});

		// Entry i of the returned array belongs to input path i.
		return serializeObjectToHttp(CollectionUtils.toArray(fixedPaths, String.class), query);
	}
}
