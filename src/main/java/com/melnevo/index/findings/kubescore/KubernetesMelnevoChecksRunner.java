package com.melnevo.index.findings.kubescore;

import java.util.List;

import org.solmerio.engine.index.shared.IndexFinding;

/**
 * This class is responsible for executing the Melnevo-specific checks for Kubernetes manifests.
 */
public class KubernetesMelnevoChecksRunner extends KubernetesChecksRunner {

	/**
	 * Runs the Melnevo-specific checks on the file by instantiating a {@link KubernetesChecks} object and
	 * calling the checks on it.
	 */
	@Override
	protected List<IndexFinding> run(String fileContent, String uniformPath) {
		// A new handler and check object per file, so no state is kept between files.
		KubernetesManifestHandler kubernetesManifestHandler = new KubernetesManifestHandler(fileContent, uniformPath);
		return new KubernetesChecks(kubernetesManifestHandler, uniformPath).execute();
	}

}
