package org.solmerio.lib.commons.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;

/** A resource on the class path, found relative to a context class (see {@link Class#getResource(String)}). */
public final class Resource {

	/** The path of the resource as given. */
	private final String path;

	/** The location of the resource. */
	private final URL url;

	private Resource(String path, URL url) {
		this.path = path;
		this.url = url;
	}

	/**
	 * Returns the resource at the given path relative to the context class (absolute if it starts with "/"), or an
	 * empty optional if there is none.
	 */
	public static Optional<Resource> asOptional(Class<?> contextClass, String path) {
		return Optional.ofNullable(contextClass.getResource(path)).map(url -> new Resource(path, url));
	}

	/**
	 * Returns the resource at the given path relative to the context class (absolute if it starts with "/").
	 *
	 * @throws IllegalArgumentException
	 *             if there is no such resource
	 */
	public static Resource of(Class<?> contextClass, String path) {
		return asOptional(contextClass, path).orElseThrow(
				() -> new IllegalArgumentException("No resource " + path + " relative to " + contextClass.getName()));
	}

	/** Returns the file name of the resource, i.e. the last segment of its path. */
	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Opens a new stream on the content of the resource; the caller must close it.
	 *
	 * @throws UncheckedIOException
	 *             if the resource cannot be opened
	 */
	public InputStream getAsStream() {
		try {
			return url.openStream();
		} catch (IOException e) {
			throw new UncheckedIOException("Could not open resource " + url, e);
		}
	}

	/**
	 * Returns the content of the resource.
	 *
	 * @throws UncheckedIOException
	 *             if the resource cannot be read
	 */
	public byte[] getAsByteArray() {
		try (InputStream stream = getAsStream()) {
			return stream.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read resource " + url, e);
		}
	}

	/**
	 * Returns the content of the resource as UTF-8 text.
	 *
	 * @throws UncheckedIOException
	 *             if the resource cannot be read
	 */
	public String getContent() {
		return new String(getAsByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the lines of the resource's UTF-8 text.
	 *
	 * @throws UncheckedIOException
	 *             if the resource cannot be read
	 */
	public List<String> getLines() {
		return getContent().lines().toList();
	}

	/**
	 * Copies the resource to a new temporary file, which is deleted when the JVM exits, and returns that file. This
	 * serves callers that need a file, e.g. for resources inside a jar.
	 */
	public File getAsTmpFile() throws IOException {
		String name = getName();
		int dotIndex = name.lastIndexOf('.');
		String suffix = dotIndex < 0 ? null : name.substring(dotIndex);
		File file = File.createTempFile("resource-", suffix);
		file.deleteOnExit();
		try (InputStream stream = url.openStream()) {
			Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	@Override
	public String toString() {
		return url.toString();
	}
}
