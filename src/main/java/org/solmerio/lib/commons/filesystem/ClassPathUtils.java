package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.function.UnaryOperator;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utilities on the class path. */
public final class ClassPathUtils {

	/** Utility class, not to be instantiated. */
	private ClassPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the class path entry (the JAR file or the classes directory, as an
	 * absolute path) the given class was loaded from. The URL of the entry is
	 * passed through the resolver first (e.g. to turn a bundle URL into a file
	 * URL); the resolver may be null.
	 *
	 * @throws IOException
	 *             if the location of the class cannot be determined or is no file.
	 */
	public static String createClassPath(UnaryOperator<URL> urlResolver, Class<?> clazz) throws IOException {
		URL location = null;
		CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
		if (codeSource != null) {
			location = codeSource.getLocation();
		}
		if (location == null) {
			location = locationFromResource(clazz);
		}
		if (urlResolver != null) {
			location = urlResolver.apply(location);
		}
		if (location == null || !"file".equals(location.getProtocol())) {
			throw new IOException("Class " + clazz.getName() + " was not loaded from a file: " + location);
		}
		try {
			return new File(location.toURI()).getAbsolutePath();
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Invalid location of class " + clazz.getName() + ": " + location, e);
		}
	}

	/** Returns the class path entry of the class from the URL of its class file. */
	private static URL locationFromResource(Class<?> clazz) throws IOException {
		String classFile = clazz.getName().replace('.', '/') + ".class";
		URL resource = clazz.getClassLoader() == null ? ClassLoader.getSystemResource(classFile)
				: clazz.getClassLoader().getResource(classFile);
		if (resource == null) {
			throw new IOException("No class file found for " + clazz.getName());
		}
		String url = resource.toString();
		if (url.startsWith("jar:")) {
			url = url.substring("jar:".length(), url.indexOf("!/"));
		} else if (url.endsWith(classFile)) {
			url = url.substring(0, url.length() - classFile.length());
		}
		return new URL(url);
	}
}
