package eu.galriro.check.framework.util.javascript;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * The Closure dependencies of a JavaScript file: for each namespace the file declares, the namespaces
 * it uses, each with the tokens where it is used.
 */
public class ClosureDependencyResult {

	/** The used namespaces with their use tokens, by declared namespace. */
	private final Map<String, SetMap<String, IToken>> dependenciesByNamespace = new LinkedHashMap<>();

	/** Records that code of the declared namespace uses the dependency namespace at the token. */
	public void addDependency(String declaredNamespace, String dependencyNamespace, IToken token) {
		dependenciesByNamespace.computeIfAbsent(declaredNamespace, namespace -> new SetMap<>())
				.add(dependencyNamespace, token);
	}

	/** Returns the used namespaces with their use tokens, by declared namespace. */
	public Map<String, SetMap<String, IToken>> getDependenciesByNamespace() {
		return Collections.unmodifiableMap(dependenciesByNamespace);
	}
}
