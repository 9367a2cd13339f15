/*
 * Serves font files from the bundle's fonts/ resource directory to anonymous clients, taking the
 * file path from the request target. Each request resolves the target under the base directory,
 * refuses any path that normalizes to somewhere outside it, and returns the bytes. Separately, a
 * fixed map of the main fonts and their woff mime types is built once at class load and exposed
 * through getMainFonts.
 */
package com.melnevo.ui.resources;

import com.melnevo.ui.BundleContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Downloads the required web-fonts from the resources.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = FontService.FONT_BASE_PATH, type = ESolmeRioServiceType.WEB_UI, scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Provides fonts from the resources directory. The path for the font must be provided after the slash.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a font", description = "Returns the font.")
public class FontService extends AutoCachingServiceBase {

	/** The base path for the fonts. */
	public static final String FONT_BASE_PATH = "fonts/";

	/** The paths of the main fonts with their mime types. */
	private static final Map<String, EMimeType> MAIN_FONTS = collectMainFonts();

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		String fontPath = query.getTarget();
		File fontBaseDirectory = BundleContext.getInstance().getResourceManager().getResourceAsFile(FONT_BASE_PATH);
		File fontFile = BundleContext.getInstance().getResourceManager()
				.getResourceAsFile(FONT_BASE_PATH + fontPath);
		// A target such as ../robots.txt normalizes to a path outside fonts/ and is rejected here
		// with the same message as a read failure.
		if (!isWithinDirectory(fontFile, fontBaseDirectory)) {
			throw new InternalServiceException("Could not load " + fontPath);
		}
		try {
			// Every font is labelled EMimeType.FONT regardless of extension; the woff types in
			// MAIN_FONTS play no part in this response.
			return new HttpResult(EMimeType.FONT, FileSystemUtils.readFileBinary(fontFile));
		} catch (IOException e) {
			throw new InternalServiceException("Could not load " + fontPath, e);
		}
	}

	/** Returns whether the given file lies within the given directory. */
	private static boolean isWithinDirectory(File file, File directory) {
		// Path.startsWith compares whole name elements, so a sibling directory like fonts2 does
		// not count as inside fonts; both sides are made absolute and normalized first so that dot
		// segments cannot slip past.
		return file.getAbsoluteFile().toPath().normalize()
				.startsWith(directory.getAbsoluteFile().toPath().normalize());
	}

	/** Returns the main fonts */
	public static Map<String, EMimeType> getMainFonts() {
		return MAIN_FONTS;
	}

	/** Collect the fonts with respect to their types. */
	private static Map<String, EMimeType> collectMainFonts() {
		// Three base names times two variants give six entries, for example fonts/icons.woff2
		// mapped to FONT_WOFF_2.
		Map<String, EMimeType> fontsWithTypes = new HashMap<>();
		addFont(fontsWithTypes, "opensans-regular-webfont");
		addFont(fontsWithTypes, "opensans-semibold-webfont");
		addFont(fontsWithTypes, "icons");
		// The map is wrapped via asUnmodifiable before it is stored in the shared static field.
		return CollectionUtils.asUnmodifiable(fontsWithTypes);
	}

	/** Add a font that has woff and woff2 variants. */
	private static void addFont(Map<String, EMimeType> fontsWithTypes, String fontNameWithoutExtension) {
		// Keys carry the fonts/ prefix and the dotted extension; adding the same base name twice
		// simply overwrites the same two keys.
		fontsWithTypes.put(FONT_BASE_PATH + fontNameWithoutExtension + ".woff", EMimeType.FONT_WOFF);
		fontsWithTypes.put(FONT_BASE_PATH + fontNameWithoutExtension + ".woff2", EMimeType.FONT_WOFF_2);
	}
}
