package eu.galriro.clang;

import com.sun.jna.Native;

/**
 * Loads libclang, the C library the binding calls: {@code libclang} where it is installed under that name, else
 * {@code libclang-14} (Debian's {@code libclang1-14}).
 */
public final class ClangJniLoader {

	/** The names of the library, tried in this order. */
	private static final String[] LIBRARY_NAMES = { "clang", "clang-14" };

	/** The loaded library, null until {@link #ensureLoaded()}. */
	private static volatile LibClang library;

	private ClangJniLoader() {
		// utility class
	}

	/** Loads libclang unless it is loaded; throws an {@link UnsatisfiedLinkError} if it is not installed. */
	public static synchronized void ensureLoaded() {
		if (library != null) {
			return;
		}
		UnsatisfiedLinkError error = null;
		for (String name : LIBRARY_NAMES) {
			try {
				library = Native.load(name, LibClang.class);
				return;
			} catch (UnsatisfiedLinkError e) {
				error = e;
			}
		}
		throw error;
	}

	/** Returns libclang, loading it first if needed. */
	static LibClang library() {
		if (library == null) {
			ensureLoaded();
		}
		return library;
	}
}
