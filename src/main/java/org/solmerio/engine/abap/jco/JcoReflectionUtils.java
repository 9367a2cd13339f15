package org.solmerio.engine.abap.jco;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * This class contains functionality to run JCo functions using reflection, so
 * the JCo classes do not need to be present at compile time.
 */
public abstract class JcoReflectionUtils {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Cache for JCo availability */
	private static Boolean isJcoLibraryLoadedCache = null;

	/**
	 * Check whether the library was loaded successfully. Caches result of first
	 * call.
	 * 
	 * @return true if JCo was loaded successfully, or false if not
	 */
	public static boolean isJCoLibraryLoaded() {
		// Once set, the cached answer is returned for the rest of the JVM's life, so a native
		// library installed later is not seen until restart.
		if (isJcoLibraryLoadedCache != null) {
			return isJcoLibraryLoadedCache;
		}
		try {
			Class<?> aboutClass = Class
					.forName("com.sap.conn.jco.rt.About");
			Method isNativeLayerAvailableMethod = aboutClass
					.getMethod("isNativeLayerAvailable");
			// caching result
			isJcoLibraryLoadedCache = (Boolean) isNativeLayerAvailableMethod
					.invoke(null);
			// The About output is fetched and logged only on the first call; later calls return
			// the cached false silently.
			if (!isJcoLibraryLoadedCache) {
				Method getAboutOutputAsStringMethod = aboutClass
						.getMethod("getAboutOutputAsString");
				String aboutOutput = (String) getAboutOutputAsStringMethod
						.invoke(null);
				if (SystemUtils.isWindows()) {
					// this part is Windows-specific
					aboutOutput = "Please make sure the Microsoft Visual Studio C/C++ runtime library is installed.\n"
							+ aboutOutput;
				}
				LOGGER.error(
						"JCo JAR loaded, but native layer is missing.\n"
								+ aboutOutput);
				return false;
			}
			return true;

		} catch (InvocationTargetException | NoSuchMethodException
				| IllegalAccessException e) {
			// Reflection failures also cache false, so this error is logged once.
			isJcoLibraryLoadedCache = false;
			LOGGER.error("JCo loading failed.", e);
			return isJcoLibraryLoadedCache;

		} catch (ClassNotFoundException e) {
			// class not found, so JCo is not loaded
			return isJcoLibraryLoadedCache = false;
		}
	}

}
