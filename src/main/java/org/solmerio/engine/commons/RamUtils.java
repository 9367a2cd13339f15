package org.solmerio.engine.commons;

import java.lang.management.ManagementFactory;
import java.util.Locale;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods on the memory (heap) available to this JVM. */
public final class RamUtils {

	/** The prefix of the JVM argument that sets the maximal heap size. */
	private static final String XMX_PREFIX = "-Xmx";

	/** Heap (in MB) the server needs besides its workers. */
	private static final long BASE_RAM_MB = 1024;

	/** Heap (in MB) each analysis worker needs. */
	private static final long RAM_PER_WORKER_MB = 1024;

	/** Not instantiable. */
	private RamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the value of the JVM's {@code -Xmx} argument (e.g. {@code 4g}), or {@code null} if the
	 * JVM was started without one.
	 */
	public static @Nullable String getXmxArgument() {
		String value = null;
		// The last occurrence wins, as for the JVM itself.
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (argument.startsWith(XMX_PREFIX)) {
				value = argument.substring(XMX_PREFIX.length());
			}
		}
		return value;
	}

	/**
	 * Returns the heap size in MB given by an {@code -Xmx} value (digits with an optional unit k, m,
	 * g or t; no unit means bytes). For {@code null} or an unreadable value, the maximal heap the
	 * running JVM reports is returned.
	 */
	public static long getRamSizeMB(@Nullable String xmxArgument) {
		if (xmxArgument != null && !xmxArgument.isEmpty()) {
			String value = xmxArgument.trim().toLowerCase(Locale.ROOT);
			char unit = value.charAt(value.length() - 1);
			String digits = Character.isDigit(unit) ? value : value.substring(0, value.length() - 1);
			try {
				long amount = Long.parseLong(digits);
				switch (unit) {
				case 'k':
					return amount / 1024;
				case 'm':
					return amount;
				case 'g':
					return amount * 1024;
				case 't':
					return amount * 1024 * 1024;
				default:
					if (Character.isDigit(unit)) {
						return amount / (1024 * 1024);
					}
				}
			} catch (NumberFormatException e) {
				// fall through to the heap the JVM reports
			}
		}
		return Runtime.getRuntime().maxMemory() / (1024 * 1024);
	}

	/**
	 * Returns whether the given heap (in MB) suffices for the server with the given number of
	 * analysis workers: {@value #BASE_RAM_MB} MB plus {@value #RAM_PER_WORKER_MB} MB per worker.
	 */
	public static boolean hasSufficientRam(int numberOfWorkers, long ramSizeMB) {
		return ramSizeMB >= BASE_RAM_MB + RAM_PER_WORKER_MB * numberOfWorkers;
	}
}
