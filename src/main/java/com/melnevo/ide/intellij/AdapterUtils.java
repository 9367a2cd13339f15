package com.melnevo.ide.intellij;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.precommit.FindingUpdate;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utilities for adapting objects to other types.
 */
public class AdapterUtils {

    /**
     * Tries to convert the given object to an object of the specified type. Returns {@code Optional.empty()} if that is
     * not possible.
     */
    public static <T> Optional<T> adapt(@Nullable Object object, @NotNull Class<T> targetType) {
        // A null selection never adapts to anything, whatever the target type.
        if (object == null) {
            return Optional.empty();
        }

        if (targetType.isInstance(object)) {
            return Optional.of(targetType.cast(object));
        }

        // A FindingUpdate is unwrapped to its updated finding only when the caller asks for
        // Finding or a supertype of it.
        if (targetType.isAssignableFrom(Finding.class)) {
            if (object instanceof FindingUpdate) {
                FindingUpdate findingUpdate = (FindingUpdate) object;
                // The cast holds because targetType is Finding or a supertype of it, so any
                // Finding fits.
                return Optional.of(targetType.cast(findingUpdate.getUpdatedFinding()));
            }
        }

        return Optional.empty();
    }
}
