/*
 * Configures FxCop findings for C# by passing the FxCop message manager, the tool and its display
 * name to the rule-based base class. Only the "Naming" group gets a quality indicator of its own,
 * and every other group uses the base class mapping.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.FxCopMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

/**
 * Configuration of the FxCop rules for C#.
 */
public class FxCopConfiguration extends RuleBasedToolConfigurationBase {

    /** Constructor */
    public FxCopConfiguration() throws ProjectConfigurationException {
        super(FxCopMessageManager.getInstance(), EAnalysisTool.FXCOP, "FxCop");
    }

    /**
     * Maps the "Naming" group to its own "Naming" quality indicator.
     */
    @Override
    protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
        // Because the constant is the receiver of equals, a null group name does not throw here
        // and simply falls through to the base mapping.
        if ("Naming".equals(groupName)) {
            return template.getOrCreateQualityIndicatorTemplate("Naming");
        }

        return super.determineQualityIndicator(template, groupName);
    }

    @Override
    protected Set<ELanguage> getSupportedLanguages() {
        // FxCop findings are limited to C#.
        return EnumSet.of(ELanguage.CS);
    }
}
