package com.melnevo.ide.commons.vcs;

import com.google.common.collect.ImmutableSet;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * The files created, modified and removed by some changes. Each file is in at most one of the three sets.
 */
public final class ChangeSet {

	/** The change set without changes. */
	public static final ChangeSet EMPTY = new ChangeSet(ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of());

	/** The created files. */
	private final ImmutableSet<ResourceReference> createdFiles;

	/** The modified files. */
	private final ImmutableSet<ResourceReference> modifiedFiles;

	/** The removed files. */
	private final ImmutableSet<ResourceReference> removedFiles;

	/** Constructor. */
	public ChangeSet(Set<ResourceReference> createdFiles, Set<ResourceReference> modifiedFiles,
			Set<ResourceReference> removedFiles) {
		this.createdFiles = ImmutableSet.copyOf(createdFiles);
		this.modifiedFiles = ImmutableSet.copyOf(modifiedFiles);
		this.removedFiles = ImmutableSet.copyOf(removedFiles);
	}

	/** Returns the created files. */
	public Set<ResourceReference> getCreatedFiles() {
		return createdFiles;
	}

	/** Returns the modified files. */
	public Set<ResourceReference> getModifiedFiles() {
		return modifiedFiles;
	}

	/** Returns the removed files. */
	public Set<ResourceReference> getRemovedFiles() {
		return removedFiles;
	}

	/**
	 * Returns the changes of this change set followed by the given later changes. For example, a file created here
	 * and modified later is created; created here and removed later is unchanged; removed here and created later is
	 * modified.
	 */
	public ChangeSet andThen(ChangeSet later) {
		Set<ResourceReference> created = new HashSet<>(createdFiles);
		Set<ResourceReference> modified = new HashSet<>(modifiedFiles);
		Set<ResourceReference> removed = new HashSet<>(removedFiles);

		for (ResourceReference file : later.createdFiles) {
			if (removed.remove(file) || modified.contains(file)) {
				modified.add(file);
			} else {
				created.add(file);
			}
		}
		for (ResourceReference file : later.modifiedFiles) {
			if (!created.contains(file)) {
				removed.remove(file);
				modified.add(file);
			}
		}
		for (ResourceReference file : later.removedFiles) {
			modified.remove(file);
			if (!created.remove(file)) {
				removed.add(file);
			}
		}
		return new ChangeSet(created, modified, removed);
	}

	/** Returns the changes of the files that are at or below one of the given resources. */
	public ChangeSet filter(Collection<ResourceReference> selectedResources) {
		return filter(file -> selectedResources.stream().anyMatch(file::isAtOrBelow));
	}

	/**
	 * Returns the changes of the files with one of the given extensions (compared without leading dot and ignoring
	 * case).
	 */
	public ChangeSet filterByFileExtensions(Collection<String> fileExtensions) {
		Set<String> normalizedExtensions = fileExtensions.stream().map(ChangeSet::normalizeExtension)
				.collect(Collectors.toSet());
		return filter(file -> {
			Optional<String> extension = file.getExtension();
			return extension.isPresent() && normalizedExtensions.contains(normalizeExtension(extension.get()));
		});
	}

	/** Removes leading dots and lower-cases the extension. */
	private static String normalizeExtension(String extension) {
		String result = extension;
		while (result.startsWith(".")) {
			result = StringUtils.stripPrefix(result, ".");
		}
		return result.toLowerCase(Locale.ROOT);
	}

	/** Returns the changes of the files that match the predicate. */
	private ChangeSet filter(Predicate<ResourceReference> predicate) {
		return new ChangeSet(createdFiles.stream().filter(predicate).collect(Collectors.toSet()),
				modifiedFiles.stream().filter(predicate).collect(Collectors.toSet()),
				removedFiles.stream().filter(predicate).collect(Collectors.toSet()));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		ChangeSet that = (ChangeSet) other;
		return createdFiles.equals(that.createdFiles) && modifiedFiles.equals(that.modifiedFiles)
				&& removedFiles.equals(that.removedFiles);
	}

	@Override
	public int hashCode() {
		return Objects.hash(createdFiles, modifiedFiles, removedFiles);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
