/*
 * Enumerates the two kinds of finding blacklisting and derives finding property names from each
 * readable name by appending a fixed suffix.
 */
package org.solmerio.engine.service.shared.data;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EFindingBlacklistType {

    FALSE_POSITIVE("False Positive"), TOLERATION("Toleration");

    private final String readableName;

    EFindingBlacklistType(String readableName) {
        this.readableName = readableName;
    }

    /**
     * For FALSE_POSITIVE this yields "False Positive Date"; the rationale and reporter getters
     * follow the same pattern with their own suffixes.
     */
    public String getBlacklistDateFindingProperty() {
        return readableName + " Date";
    }

    public String getBlacklistRationaleFindingProperty() {
        return readableName + " Rationale";
    }

    public String getReadableName() {
        return readableName;
    }

    public String getTolerationUserFindingProperty() {
        return readableName + " Reporter";
    }

}
