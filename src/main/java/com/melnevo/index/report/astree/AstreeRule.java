/*
 * Holds a rule from the report by name, together with the checks the handler attaches while the
 * rule element is open; getChecks returns the live list that addCheck appends to.
 */
package com.melnevo.index.report.astree;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class AstreeRule {

	private final String name;
	private final List<AstreeCheck> checks = new ArrayList<>();

	public AstreeRule(Attributes attributes) {
		name = attributes.getValue("name");
	}

	public String getName() {
		return name;
	}

	public void addCheck(AstreeCheck check) {
		getChecks().add(check);
	}

	public List<AstreeCheck> getChecks() {
		return checks;
	}

}
