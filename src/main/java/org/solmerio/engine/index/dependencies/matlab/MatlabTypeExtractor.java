package org.solmerio.engine.index.dependencies.matlab;

import java.util.List;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Extracts types for MATLAB files. */
public class MatlabTypeExtractor extends TypeExtractorBase {

    /** {@inheritDoc} */
    @Override
    public List<Type> extractTypes(String uniformPath, String content) {
        // The type name is the file name without ".m", e.g. "dir/foo.m" gives "foo". A null name
        // yields an empty list.
        String name = getFunctionName(uniformPath);
        if (name == null) {
            return CollectionUtils.emptyList();
        }
        return toType(name);
    }

    /** Returns the name of the function in the given file or {@code null} if there is none. */
    private static String getFunctionName(String uniformPath) {
        String filename = UniformPathUtils.getElementName(uniformPath);
        return StringUtils.stripSuffix(filename, ".m");
    }

}
