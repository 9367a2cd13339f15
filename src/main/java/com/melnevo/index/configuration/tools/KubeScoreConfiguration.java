/*
 * Sets up kube-score analysis. The constructor hands the base class the tool, its category, the
 * descriptions folder and the mapping and option TSV paths, then exposes this class's fields as
 * options. configureProject builds an expensive parallel trigger for KubeScoreFindingsSynchronizer
 * that carries the Helm settings and the CPU-limit flag. validateTools starts kube-score, helm and
 * kustomize with "version" and checks their output. registerQualityIndicators adds the two Helm
 * fields as global options, but only when kube-score is among the requested tools.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.ToolConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.index.findings.kubescore.KubeScoreFindingsSynchronizer;
import com.melnevo.index.findings.kubescore.KubernetesKubeScoreChecksRunner;
import com.melnevo.index.findings.kubescore.KubernetesUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration for the kube-score based CCSM findings indexer.
 */
public class KubeScoreConfiguration extends ToolConfigurationBase {

    /**
     * Category under which all configuration and rendering for kube-score is grouped.
     */
    public static final String KUBE_SCORE_FINDING_CATEGORY = "kube-score";

    /**
     * Path of a directory containing Markdown files with finding descriptions for kube-score.
     */
    private static final String KUBESCORE_DESCRIPTIONS_PATH = "kubescore";

    /**
     * Path of a file containing the kube-score check mappings.
     */
    private static final String KUBESCORE_MAPPINGS_TSV = KUBESCORE_DESCRIPTIONS_PATH + "/check-mappings.tsv";

    /**
     * Path of a file containing the kube-score options.
     */
    private static final String KUBESCORE_OPTIONS_TSV = KUBESCORE_DESCRIPTIONS_PATH + "/check-options.tsv";

    /**
     * Id of the boolean option that disables the CPU limit check of kube-score.
     */
    private static final String DISABLE_CPU_LIMIT_OPTION_KEY = KUBE_SCORE_FINDING_CATEGORY + ".container-resources#"
            + KUBE_SCORE_FINDING_CATEGORY + ".container-resources" + ".disable-cpu-limit-check";

    /**
     * Passed to the trigger as "helm-value-folder" unless it is empty.
     */
    @ConfigExposed(
            name = "Helm values folder",
            description = "The folder within a Helm chart that contains additional value files, which should be used for templating.",
            visibility = ConfigExposed.EConfigVisibility.EXPERT
    )
    public String helmValueFolder = "melnevo";
    /**
     * Passed to the trigger as "helm-value-files-regex" unless it is empty; the default matches
     * any name ending in ".yaml".
     */
    @ConfigExposed(
            name = "Helm value files regex",
            description = "The regular expression that matches all value files, which should be used for templating.",
            visibility = ConfigExposed.EConfigVisibility.EXPERT
    )
    public String helmValueFilesRegex = ".*\\.yaml";

    /**
     * Constructor.
     */
    public KubeScoreConfiguration() throws ProjectConfigurationException {
        // The empty string is the last argument to the base constructor.
        super(
                EAnalysisTool.KUBE_SCORE,
                KUBE_SCORE_FINDING_CATEGORY,
                KUBESCORE_DESCRIPTIONS_PATH,
                KUBESCORE_MAPPINGS_TSV,
                KUBESCORE_OPTIONS_TSV,
                "");

        // Exposes the annotated fields, so getOptionForField can look them up later in
        // registerQualityIndicators.
        autoExpose();
    }

    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        TriggerBuilder triggerBuilder = new TriggerBuilder(KubeScoreFindingsSynchronizer.class,
                ETriggerConcurrency.PARALLEL
        );
        triggerBuilder.setCost(ETriggerCost.EXPENSIVE);
        // When the folder is empty, no parameter is set for it.
        if (!StringUtils.isEmpty(helmValueFolder)) {
            triggerBuilder.setTriggerParameter("helm-value-folder", helmValueFolder);
        }
        if (!StringUtils.isEmpty(helmValueFilesRegex)) {
            triggerBuilder.setTriggerParameter("helm-value-files-regex", helmValueFilesRegex);
        }
        // The key expands to
        // "kube-score.container-resources#kube-score.container-resources.disable-cpu-limit-check",
        // and it is read from the default code scope only, whatever scopes the project has.
        Boolean disableCpuLimit = (Boolean) valueByOptionsId.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE).get(DISABLE_CPU_LIMIT_OPTION_KEY);
        triggerBuilder.setTriggerParameter("disable-cpu-limit-check", disableCpuLimit);
        // The trigger is created only after all of its parameters are set, and the base
        // configuration runs after that.
        proxy.createTrigger(triggerBuilder);
        super.configureProject(proxy);
    }

    @Override
    public void validateTools() throws ProjectConfigurationException {
        // The three checks run in order, so the first tool that fails stops validation with its
        // exception.
        checkProgramAvailability(KubernetesKubeScoreChecksRunner.loadConfiguredKubescoreExe(), "kube-score version:");
        checkProgramAvailability(KubernetesUtils.loadConfiguredHelmExe(), "version.BuildInfo{Version:");
        // Only kustomize output containing "v5." passes, so a version 4 build fails the check.
        checkProgramAvailability(KubernetesUtils.loadConfiguredKustomizeExe(), "v5.");
    }

    private static void checkProgramAvailability(String executablePath, String expectedVersionString) throws ProjectConfigurationException {
        try {
            String[] pathAndArgument = {executablePath, "version"};
            ProcessUtils.ExecutionResult result = ProcessUtils.execute(pathAndArgument);
            // Both conditions must hold: an exit code of 0 is not enough if the output lacks the
            // expected text.
            Predicate<ProcessUtils.ExecutionResult> availabilityPredicate = executionResult
                    -> executionResult.getReturnCode() == 0 && executionResult.getStdout().contains(expectedVersionString);
            if (!availabilityPredicate.test(result)) {
                // The message quotes stdout only, so a failing return code with an empty stdout
                // gives a message ending in ''.
                throw new ProjectConfigurationException("Output of command '" + String.join(" ", pathAndArgument) +
                        "' did not contain expected string '" + expectedVersionString + "' but only '" +
                        result.getStdout() + "'");
            }
        } catch (IOException e) {
            // A failure to start the process becomes a configuration error that keeps the
            // IOException as its cause.
            throw new ProjectConfigurationException("Could not execute " + executablePath + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
                                          Set<EAnalysisTool> tools) throws ProjectConfigurationException {
        // Returning early here means none of the base indicators or global options are registered
        // unless kube-score is in use.
        if (!tools.contains(EAnalysisTool.KUBE_SCORE)) {
            return;
        }

        super.registerQualityIndicators(template, languages, tools);
        template.registerGlobalOption(getOptionForField("helmValueFolder"));
        template.registerGlobalOption(getOptionForField("helmValueFilesRegex"));
    }
}
