/*
 * Resolves localized messages from a bundle named after the caller's package plus ".bundle", and
 * requires each key to start with the caller's top-level class name. Loaded bundles are cached per
 * package with soft values, so they may be reclaimed under memory pressure and loaded again on the
 * next lookup.
 */
package com.melnevo.ide.intellij.util.ui;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.reflect.Reflection;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

public class MessageBundles {

	private static final LoadingCache<String, ResourceBundle> RESOURCE_BUNDLE_CACHE = CacheBuilder.newBuilder().softValues()
			.build(new CacheLoader<String, ResourceBundle>() {

				@Override
				public ResourceBundle load(@Nonnull String bundleLocation) {
					return ResourceBundle.getBundle(bundleLocation + ".bundle");
				}
			});

	public static String getMessage(Class<?> caller, String k, Object... args) {
		String topLevelClassName = getTopLevelClass(caller).getSimpleName();
		// For caller Outer.Inner the key must start with "Outer."; otherwise
		// IllegalArgumentException is thrown before any bundle is read.
		Preconditions.checkArgument(k.startsWith(topLevelClassName + "."), String
				.format("\"%s\" is a violation to our naming convention! The key must start with \"%s\"", k, topLevelClassName));
		// Arguments fill MessageFormat placeholders, so "Show {0}" with "Name" gives "Show Name".
		return MessageFormat.format(getValue(caller, k), args);
	}

	private static Class<?> getTopLevelClass(Class<?> caller) {
		Class<?> clazz = caller;
		Class<?> nestedClazz = clazz.getEnclosingClass();
		while (nestedClazz != null) {
			clazz = nestedClazz;
			nestedClazz = clazz.getEnclosingClass();
		}
		return clazz;
	}

	private static String getValue(Class<?> caller, String k) {
		// A caller in package a.b reads bundle a.b.bundle; a key absent from it is reported as
		// IllegalArgumentException naming key and bundle.
		String location = Reflection.getPackageName(caller);
		try {
			return RESOURCE_BUNDLE_CACHE.get(location).getString(k);
		} catch (ExecutionException | MissingResourceException e) {
			throw new IllegalArgumentException(
					String.format("Key \"%s\" could not be found in ResourceBundle \"%s.bundle\"", k, location), e);
		}
	}
}
