/*
 * Points every subclass's raw external-result store at the project's "dot-net-method-mappings"
 * store. That is the same store name the gaps service checks for and the trace upload service
 * opens.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for upload/deletion of .NET PDB/MDB files
 */
public abstract class DotNetMappingServiceBase extends ExternalUploadServiceBase {

	/** {@inheritDoc} */
	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("dot-net-method-mappings", DotNetMethodMappingIndex.class);
	}

}
