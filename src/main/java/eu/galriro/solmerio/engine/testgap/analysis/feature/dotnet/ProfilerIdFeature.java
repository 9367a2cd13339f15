package eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.UniqueSingleKeyFeatureBase;
import eu.galriro.solmerio.engine.testgap.scope.traces.dotnet.DotNetTraceUtils;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A wrapper to identify profiler traces by assembly name and method token.
 */
public class ProfilerIdFeature extends UniqueSingleKeyFeatureBase {

	/** Creates a new feature from an assembly name and a method token. */
	public ProfilerIdFeature(String assemblyName, String methodToken) {
		// The getters below split the key on ':', so they assume DotNetTraceUtils joins the
		// assembly name and the token with that character.
		super(DotNetTraceUtils.createMethodKey(assemblyName, methodToken));
	}

	/** Returns the assembly name from the method key. */
	public String getAssemblyName() {
		// If the assembly name contains ':', only the text before its first colon is returned.
		return StringUtils.getFirstParts(methodKey, 1, ':');
	}

	/** Returns the method token from the method key. */
	public String getMethodToken() {
		// Takes everything after the last ':'.
		return StringUtils.getLastPart(methodKey, ':');
	}
}
