/*
 * Serves images to anonymous clients by looking up the request target under images/ in each bundle
 * context registered through the static registerLookupContext. A request first has its extension
 * checked against the supported image types, then each context is tried until one holds an
 * existing file inside its images directory. The set of contexts is static and shared by every
 * instance, so registration must happen before requests are expected to find that context's
 * images.
 */
package com.melnevo.ui.resources;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Downloads the required images from the resources.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = ImageService.IMAGE_BASE_PATH, type = ESolmeRioServiceType.WEB_UI, scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Provides images from the resources directory. The path for the image must be provided after the slash.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "an image", description = "Returns the image.")
public class ImageService extends AutoCachingServiceBase {

	/** The base path for the images. */
	public static final String IMAGE_BASE_PATH = "images/";

	/** the file endings and the corresponding types of the images */
	private final Map<String, EMimeType> fileEndings = new HashMap<>();

	/** Bundle contexts to use for looking up images. */
	private static final Set<BundleContextBase> BUNDLE_CONTEXTS = new HashSet<>();

	/** Registers the lookup context. */
	public static void registerLookupContext(BundleContextBase bundleContext) {
		// The set ignores a context that is already registered; while it stays empty, every
		// request with a known extension ends in the not-found error.
		BUNDLE_CONTEXTS.add(bundleContext);
	}

	/** Creates the expected file endings and their given EMimeType. */
	public ImageService() {
		// Keys are lowercase and have no dot, so they must match what getExtension returns
		// exactly; jpg and jpeg both map to JPEG.
		fileEndings.put("gif", EMimeType.GIF);
		fileEndings.put("jpg", EMimeType.JPEG);
		fileEndings.put("jpeg", EMimeType.JPEG);
		fileEndings.put("png", EMimeType.PNG);
		fileEndings.put("svg", EMimeType.SVG);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		String imagePath = query.getTarget();
		String ending = UniformPathUtils.getExtension(imagePath);

		// The extension is checked before any file access, so photo.bmp fails here without
		// touching any context.
		if (!fileEndings.containsKey(ending)) {
			throw new InternalServiceException("Unknown type of image: " + ending);
		}
		// HashSet order is unspecified, so if several contexts hold the same path, which one
		// answers is not fixed.
		for (BundleContextBase context : BUNDLE_CONTEXTS) {
			File imageBaseDirectory = context.getResourceManager().getResourceAsFile(IMAGE_BASE_PATH);
			File imageFile = context.getResourceManager()
					.getResourceAsFile(IMAGE_BASE_PATH + imagePath);
			// Both conditions must hold; a path like a/../../x.png normalizes outside images/ and
			// is skipped in every context, ending in the not-found error below.
			if (isWithinDirectory(imageFile, imageBaseDirectory) && imageFile.exists()) {
				try {
					return new HttpResult(fileEndings.get(ending), FileSystemUtils.readFileBinary(imageFile));
				} catch (IOException e) {
					// An unreadable file aborts the request rather than moving on to the next
					// context.
					throw new InternalServiceException("Could not load " + imagePath, e);
				}
			}
		}
		// Reached when no context yielded an existing file within its images directory.
		throw new InternalServiceException("Image not found on server " + imagePath);
	}

	/** Returns whether the given file lies within the given directory. */
	private static boolean isWithinDirectory(File file, File directory) {
		// Same containment test as in FontService: absolute, normalized paths compared by whole
		// name elements.
		return file.getAbsoluteFile().toPath().normalize()
				.startsWith(directory.getAbsoluteFile().toPath().normalize());
	}

}
