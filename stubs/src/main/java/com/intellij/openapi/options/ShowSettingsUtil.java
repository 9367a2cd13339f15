// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.options;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import com.intellij.openapi.project.Project;

/** Opens the settings dialog; the stand-in has none, so it logs and records which page was asked for. */
public class ShowSettingsUtil {

	private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

	private static final Logger LOGGER = Logger.getLogger(ShowSettingsUtil.class.getName());

	private final List<String> requestedPages = new CopyOnWriteArrayList<>();

	/** The settings opener. */
	public static ShowSettingsUtil getInstance() {
		return INSTANCE;
	}

	/** Asks for the settings page of the class (the project may be null). */
	public void showSettingsDialog(Project project, Class<? extends Configurable> configurableClass) {
		showSettingsDialog(project, configurableClass.getName());
	}

	/** Asks for the settings page with the name (the project may be null). */
	public void showSettingsDialog(Project project, String nameToSelect) {
		LOGGER.info(() -> "Settings page requested: " + nameToSelect + " for " + project);
		requestedPages.add(nameToSelect);
	}

	/** The pages asked for so far (class or page names), oldest first. */
	public List<String> getRequestedPages() {
		return new ArrayList<>(requestedPages);
	}
}
