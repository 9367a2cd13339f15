package com.melnevo.ui.resources;

import com.melnevo.ui.BundleContext;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Abstract base class for services returning a single static file.
 */
public abstract class SingleFileResourceServiceBase extends AutoCachingServiceBase {

	/** Path to the file to be loaded in the resources. */
	private final String filePath;

	/** The {@link EMimeType} corresponding to the given file. */
	private final EMimeType mimeType;

	/** Constructor. */
	protected SingleFileResourceServiceBase(String filePath, EMimeType mimeType) {
		// The path is relative to the resource manager of the main bundle context and is resolved
		// on each request.
		this.filePath = filePath;
		this.mimeType = mimeType;
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		// Each request resolves the file from the main BundleContext only, unlike ImageService,
		// which searches every registered context.
		File file = BundleContext.getInstance().getResourceManager().getResourceAsFile(filePath);
		try {
			return new HttpResult(mimeType, FileSystemUtils.readFileBinary(file));
		} catch (IOException e) {
			// The message holds the resolved absolute path, not the relative filePath.
			throw new InternalServiceException("Could not load " + file.getAbsolutePath(), e);
		}
	}

}
