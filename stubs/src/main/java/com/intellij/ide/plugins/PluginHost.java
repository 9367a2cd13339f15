// Stand-in host of the IntelliJ platform (not served by Maven Central): a small program that does the IDE's part for
// the Melnevo plug-in and no more. It reads the plug-in's META-INF/plugin.xml, creates the declared components, tool
// windows, settings pages, actions and groups through the stand-in, and performs actions as a user's clicks would.
// Its main creates the Melnevo project on the server and runs the plug-in against it: each action of plugin.xml once
// and both settings pages (opened, one setting changed and applied).
package com.intellij.ide.plugins;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jgit.api.Git;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.model.IntellijIDEProject;
import com.melnevo.ide.intellij.model.IntellijResource;
import com.melnevo.ide.intellij.util.ui.TreeTablePanel;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Loads the plug-in of META-INF/plugin.xml into the stand-in platform for one project and performs its actions. */
public class PluginHost {

	/** The open project. */
	public final Project project;

	/** Name under which the host configures the server in the plug-in. */
	public static final String SERVER_NAME = "local";

	/** The settings pages of plugin.xml by id; as in the platform, a page is made only when the settings are opened. */
	public final Map<String, Class<?>> settingsPages = new LinkedHashMap<>();

	/** The plug-in's logger (java.util.logging keeps loggers only while they are referenced). */
	private static final java.util.logging.Logger PLUGIN_LOGGER = java.util.logging.Logger
			.getLogger("com.melnevo.ide.intellij");

	/** The messages the plug-in logged, oldest first. */
	public static final List<String> PLUGIN_LOG = new CopyOnWriteArrayList<>();

	static {
		PLUGIN_LOGGER.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				PLUGIN_LOG.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	/** Creates the host of the project. */
	private PluginHost(Project project) {
		this.project = project;
	}

	/**
	 * Loads the plug-in: application components first, then the project's components (initialised and told the
	 * project is open), the actions and groups, the tool windows (filled by their factories); the settings pages are
	 * noted.
	 */
	public static PluginHost load(Project project) throws Exception {
		PluginHost host = new PluginHost(project);
		Element plugin;
		try (InputStream xml = PluginHost.class.getResourceAsStream("/META-INF/plugin.xml")) {
			plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		}
		SwingUtilities.invokeAndWait(() -> {
			try {
				host.create(plugin);
			} catch (Exception e) {
				throw new IllegalStateException("Loading plugin.xml failed", e);
			}
		});
		return host;
	}

	/** Creates what plugin.xml declares (on the event thread, as the platform does). */
	private void create(Element plugin) throws Exception {
		for (Element component : children(plugin, "application-components", "component")) {
			register(ApplicationManager.getApplication(), component);
		}
		List<ProjectComponent> projectComponents = new ArrayList<>();
		for (Element component : children(plugin, "project-components", "component")) {
			if (register(project, component) instanceof ProjectComponent projectComponent) {
				projectComponents.add(projectComponent);
			}
		}
		projectComponents.forEach(ProjectComponent::initComponent);
		projectComponents.forEach(ProjectComponent::projectOpened);

		ActionManager actionManager = ActionManager.getInstance();
		for (Element action : children(plugin, "actions", "action")) {
			actionManager.registerAction(action.getAttribute("id"), (AnAction) instantiate(action.getAttribute("class")));
		}
		for (Element group : children(plugin, "actions", "group")) {
			DefaultActionGroup actionGroup = new DefaultActionGroup();
			for (Element child : elements(group.getChildNodes())) {
				if (child.getTagName().equals("separator")) {
					actionGroup.addSeparator();
				} else {
					actionGroup.add(actionManager.getAction(child.getAttribute("ref")));
				}
			}
			actionManager.registerAction(group.getAttribute("id"), actionGroup);
		}

		for (Element toolWindow : children(plugin, "extensions", "toolWindow")) {
			ToolWindow window = ToolWindowManager.getInstance(project).registerToolWindow(toolWindow.getAttribute("id"));
			((ToolWindowFactory) instantiate(toolWindow.getAttribute("factoryClass"))).createToolWindowContent(project,
					window);
		}
		for (String kind : List.of("applicationConfigurable", "projectConfigurable")) {
			for (Element page : children(plugin, "extensions", kind)) {
				settingsPages.put(page.getAttribute("id"), Class.forName(page.getAttribute("instance")));
			}
		}
	}

	/** Creates a declared component and registers it under its interface (else its class); returns it. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object register(ComponentManager manager, Element component) throws Exception {
		Object instance = instantiate(text(component, "implementation-class"));
		String type = text(component, "interface-class");
		manager.registerComponent((Class) (type == null ? instance.getClass() : Class.forName(type)), instance);
		return instance;
	}

	/** Creates the class with its project constructor if it has one, else with its no-argument constructor. */
	private Object instantiate(String className) throws Exception {
		Class<?> type = Class.forName(className);
		for (Constructor<?> constructor : type.getConstructors()) {
			if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == Project.class) {
				return constructor.newInstance(project);
			}
		}
		return type.getConstructor().newInstance();
	}

	/**
	 * Performs the registered action as a click would (update, then actionPerformed if enabled and visible) with the
	 * given data in its context and the project, and waits until the tasks it started have ended.
	 */
	public void perform(String actionId, Map<DataKey<?>, Object> data) throws Exception {
		click(actionId, data);
		awaitIdle();
	}

	/**
	 * Performs the action as {@link #perform} does, but cancels the tasks still running after the given time, as the
	 * user would (e.g. the pre-commit upload's poll for results that the server does not compute), and waits until they
	 * have ended.
	 */
	public void performAndCancelAfter(String actionId, Map<DataKey<?>, Object> data, long millis) throws Exception {
		click(actionId, data);
		ProgressManager.getInstance().cancelAfter(millis);
		awaitIdle();
	}

	/** Clicks the action: update, then actionPerformed if enabled and visible, with the data and the project. */
	private void click(String actionId, Map<DataKey<?>, Object> data) throws Exception {
		AnAction action = ActionManager.getInstance().getAction(actionId);
		// The context knows only the project and the given data; unlike the platform, it does not
		// also ask the focused component.
		AnActionEvent event = AnActionEvent.createFromAnAction(action, null, "PluginHost", dataId -> {
			if ("project".equals(dataId)) {
				return project;
			}
			return data.entrySet().stream().filter(entry -> entry.getKey().is(dataId)).map(Map.Entry::getValue)
					.findFirst().orElse(null);
		});
		SwingUtilities.invokeAndWait(() -> {
			action.update(event);
			if (event.getPresentation().isEnabled() && event.getPresentation().isVisible()) {
				action.actionPerformed(event);
			}
		});
	}

	/** Opens the file in an editor, as a double click in the project view would, and waits for the started tasks. */
	public void openFile(VirtualFile file) throws Exception {
		SwingUtilities.invokeAndWait(
				() -> FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file, 0, 0), true));
		awaitIdle();
	}

	/** Waits until the started tasks have ended. */
	public void awaitIdle() throws Exception {
		ProgressManager.getInstance().awaitIdle();
	}

	/** Answers every dialog with OK after typing the text into its first text field (if it has one). */
	public static void answerDialogsWithOk(String text) {
		DialogWrapper.setHostAnswer(dialog -> {
			JTextField field = find(dialog.getContentPanel(), JTextField.class);
			if (field != null) {
				field.setText(text);
			}
			return DialogWrapper.OK_EXIT_CODE;
		});
	}

	/** The first component of the type in the component tree, or null. */
	public static <T> T find(Component component, Class<T> type) {
		return find(component, type, found -> true);
	}

	/** The first component of the type in the component tree that matches, or null. */
	public static <T> T find(Component component, Class<T> type, Predicate<T> matches) {
		if (type.isInstance(component) && matches.test(type.cast(component))) {
			return type.cast(component);
		}
		if (component instanceof JComponent parent) {
			for (Component child : parent.getComponents()) {
				T found = find(child, type, matches);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the user's step on the event thread and waits until the tasks it started have ended. */
	public void onEventThread(Runnable step) throws Exception {
		SwingUtilities.invokeAndWait(step);
		awaitIdle();
	}

	/** Types the text into the field (replacing its text) as the user would: the field hears the key released. */
	public static void type(JTextComponent field, String text) {
		// Only the key-released listeners are called, directly on this thread; real typing also
		// delivers pressed and typed events through the event queue.
		field.setText(text);
		KeyEvent release = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a');
		for (KeyListener listener : field.getKeyListeners()) {
			listener.keyReleased(release);
		}
	}

	/**
	 * Selects the file in the project view, which then holds the keyboard focus, as a click on the file there would;
	 * the stand-in has no windows, so the focus manager names the view as the focus owner.
	 */
	public void selectInProjectView(VirtualFile file) {
		JComponent projectView = new ProjectView(file);
		KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager() {
			@Override
			public Component getFocusOwner() {
				return projectView;
			}
		});
	}

	/** The project view of the stand-in: the project and one selected file. */
	private final class ProjectView extends JPanel implements DataProvider {

		/** The selected file. */
		private final VirtualFile selected;

		/** Creates the view with the selected file. */
		private ProjectView(VirtualFile selected) {
			this.selected = selected;
		}

		@Override
		public Object getData(String dataId) {
			if (CommonDataKeys.PROJECT.is(dataId)) {
				return project;
			}
			// Answers only the project and the one selected file; the platform's project view also
			// gives other keys, such as the selected files array, which are null here.
			return CommonDataKeys.VIRTUAL_FILE.is(dataId) ? selected : null;
		}
	}

	/**
	 * Opens the settings page of the class as the settings dialog does: creates the page, its component and fills it
	 * from the stored settings (reset); waits until the tasks it started have ended.
	 */
	public Configurable openSettings(String pageClass) throws Exception {
		Configurable[] page = new Configurable[1];
		onEventThread(() -> {
			try {
				page[0] = (Configurable) instantiate(pageClass);
			} catch (Exception e) {
				throw new IllegalStateException("Creating " + pageClass + " failed", e);
			}
			page[0].createComponent();
			page[0].reset();
		});
		return page[0];
	}

	/** The project's UI preferences (a project component of plugin.xml). */
	public UiPreferences uiPreferences() {
		return project.getComponent(UiPreferences.class);
	}

	/** The child elements named {@code name} of the parent's child element named {@code section}. */
	private static List<Element> children(Element parent, String section, String name) {
		return elements(parent.getChildNodes()).stream().filter(element -> element.getTagName().equals(section))
				.flatMap(element -> elements(element.getElementsByTagName(name)).stream()).collect(Collectors.toList());
	}

	/** The elements among the nodes. */
	private static List<Element> elements(NodeList nodes) {
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}

	/** The text of the element's child element with the name, or null. */
	private static String text(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/**
	 * Makes a project in a new folder with one module whose content root is the folder: a Git repository with
	 * {@code src/Main.java} committed on branch master and then changed.
	 */
	public static Project createGitProject(String name, Path folder) throws Exception {
		Path file = Files.createDirectories(folder.resolve("src")).resolve("Main.java");
		Files.writeString(file, "public class Main {\n}\n");
		try (Git git = Git.init().setDirectory(folder.toFile()).setInitialBranch("master").call()) {
			git.add().addFilepattern("src/Main.java").call();
			git.commit().setMessage("Main").setAuthor("host", "host@localhost").setCommitter("host", "host@localhost")
					.call();
		}
		Files.writeString(file, "public class Main {\n\tint unused;\n}\n");
		return openProject(name, folder);
	}

	/** Makes a project in a new folder with one module whose content root is the folder: a clone of the Git repository. */
	public static Project cloneGitProject(String name, String repository, Path folder) throws Exception {
		Git.cloneRepository().setURI(repository).setDirectory(folder.toFile()).call().close();
		return openProject(name, folder);
	}

	/** Opens the folder as a project with one module whose content root is the folder. */
	private static Project openProject(String name, Path folder) {
		Project project = new Project(name, folder.toString());
		ProjectLocator.getInstance().addProject(project);
		ModuleRootManager.getInstance(ModuleManager.getInstance(project).newModule(name))
				.addContentEntry(LocalFileSystem.getInstance().findFileByPath(project.getBasePath()));
		return project;
	}

	/** Logs in to the server with the password and returns a new access key of the user, as the user's web page does. */
	public static String createAccessKey(String serverUrl, String user, String password) throws Exception {
		String base = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
		String key = login(base, user, password).send(HttpRequest.newBuilder(URI.create(base + "api/users/" + user
				+ "/access-key")).header("Accept", "application/json").POST(HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		return key.replace("\"", "");
	}

	/**
	 * Logs in to the server with the password and creates the Melnevo project reading the Java files of the folder
	 * (a File System connector), as the server's project page does; returns the server's answer (JSON).
	 */
	public static String createProject(String serverUrl, String user, String password, String projectId, Path folder)
			throws Exception {
		String base = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
		String configuration = "{\"name\":\"" + projectId + "\",\"id\":\"" + projectId
				+ "\",\"profile\":\"Melnevo Default\",\"connectors\":[{\"type\":\"File System\",\"options\":{"
				+ "\"Input directory\":\"" + folder.toString().replace("\\", "\\\\")
				+ "\",\"Included file names\":\"**.java\"}}]}";
		return login(base, user, password).send(HttpRequest.newBuilder(URI.create(base + "create-project"))
				.header("Accept", "application/json").header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(configuration)).build(), HttpResponse.BodyHandlers.ofString())
				.body();
	}

	/** Logs in to the server (base URL with a closing slash) and returns the client holding the session. */
	private static HttpClient login(String base, String user, String password) throws Exception {
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		client.send(HttpRequest.newBuilder(URI.create(base + "login/")).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(
						"{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}"))
				.build(), HttpResponse.BodyHandlers.ofString());
		return client;
	}

	/** The notifications delivered since the given count, one per line (type, title and first line of the text). */
	public static String notificationsSince(int count) {
		return Notification.getDelivered().stream().skip(count)
				.map(notification -> notification.getType() + " " + notification.getTitle() + ": "
						+ notification.getContent().lines().findFirst().orElse(""))
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Configures the plug-in as a user does in its settings pages: the server with the user's access key, and the
	 * project mapped as a whole to the Melnevo project.
	 */
	public void configure(String serverUrl, String user, String accessKey, String melnevoProject) {
		IServiceRegistry registry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
		registry.getService(IMelnevoServerManager.class)
				.setServers(List.of(new NamedServerDetails(SERVER_NAME, serverUrl, user, accessKey)));
		IDEProjectSettings settings = new IDEProjectSettings();
		settings.setMelnevoServer(SERVER_NAME);
		settings.setMelnevoProject(melnevoProject);
		settings.addMapping(new PrefixMapping("", "", melnevoProject));
		registry.getService(IIDEProjectSettingsService.class).updateSettings(new IntellijIDEProject(project), settings);
	}

	/**
	 * The findings the plug-in holds for the file on the branch (the one the server validated for the fetch), one per
	 * line (see {@link #describe}).
	 */
	public String cachedFindings(VirtualFile file, String branch) {
		List<Finding> findings = ApplicationManager.getApplication().getComponent(IServiceRegistry.class)
				.getService(IFindingsCacheService.class).getFindings(branch, new IntellijResource(file, project).toReference());
		return findings == null ? "no findings cached" : describe(findings);
	}

	/** The findings the Findings tool window lists, one per line (see {@link #describe}). */
	public String listedFindings() {
		TreeTablePanel panel = (TreeTablePanel) ToolWindowManager.getInstance(project).getToolWindow("Findings")
				.getContentManager().getContents()[0].getComponent();
		List<Finding> findings = new ArrayList<>();
		Collections.list(panel.getRootNode().depthFirstEnumeration()).forEach(node -> {
			if (((DefaultMutableTreeNode) node).getUserObject() instanceof Finding finding) {
				findings.add(finding);
			}
		});
		return describe(findings);
	}

	/** The findings sorted by line, one per line: first line, message. */
	public static String describe(List<Finding> findings) {
		return findings.stream().sorted(Comparator.comparing(Finding::getFirstLine).thenComparing(Finding::getMessage))
				.map(finding -> finding.getFirstLine() + ": " + finding.getMessage()).collect(Collectors.joining("\n"));
	}

	/** The file of the project at the relative path. */
	public VirtualFile file(String relativePath) {
		return LocalFileSystem.getInstance().findFileByPath(project.getBasePath() + "/" + relativePath);
	}

	/**
	 * Runs the plug-in against the server given by URL, user and password (e.g. {@code http://127.0.0.1:8080/ admin
	 * admin}) for the Melnevo project named by the fourth argument (default {@code demo}), which it first creates there
	 * on the folder of the Git project, printing each step and the notifications the plug-in gave in it.
	 */
	public static void main(String[] args) throws Exception {
		try {
			run(args);
		} finally {
			// The event thread and the tool windows' timers would keep the program running.
			System.exit(0);
		}
	}

	/** Runs the steps of {@link #main(String[])}. */
	private static void run(String[] args) throws Exception {
		String melnevoProject = args.length > 3 ? args[3] : "demo";
		Path folder = Files.createTempDirectory("melnevo-ide-project");
		PluginHost host = load(createGitProject(melnevoProject, folder));
		System.out.println("Loaded plugin.xml: tool windows " + List.of("Findings", "Pre-Commit Results").stream()
				.filter(id -> ToolWindowManager.getInstance(host.project).getToolWindow(id) != null).toList()
				+ ", settings pages " + host.settingsPages.keySet());
		// The server answers that the project already exists if it does.
		System.out.println("Create project " + melnevoProject + ": "
				+ createProject(args[0], args[1], args[2], melnevoProject, folder));
		host.configure(args[0], args[1], createAccessKey(args[0], args[1], args[2]), melnevoProject);
		answerDialogsWithOk("Flagged from the plug-in host");
		VirtualFile file = host.file("src/Main.java");

		int count = Notification.getDelivered().size();
		host.openFile(file);
		System.out.println("== Findings of src/Main.java (file opened in the editor)\n" + host.cachedFindings(file, "master")
				+ "\n" + notificationsSince(count));

		count = Notification.getDelivered().size();
		// The server holds no findings (see the README), so the host selects one as the Findings tool window would.
		Finding finding = new Finding("1", "Unused field", "Unused code", "Unused field", 2, 2, EAssessment.YELLOW,
				"master", new IntellijResource(file, host.project).toReference(), RemoteResourceReference
						.forFile(SERVER_NAME, melnevoProject, "master", UniformPath.parse("src/Main.java")));
		host.perform("com.melnevo.ide.intellij.actions.FlagFindingAsFalsePositive",
				Map.of(PlatformDataKeys.SELECTED_ITEM, finding));
		System.out.println("== Flag finding " + finding.getId() + " as false positive\n" + notificationsSince(count));

		count = Notification.getDelivered().size();
		host.perform("com.melnevo.ide.intellij.actions.UploadProjectForPreCommit", Map.of());
		System.out.println("== Upload project for pre-commit\n" + notificationsSince(count));

		count = Notification.getDelivered().size();
		host.perform("com.melnevo.ide.intellij.actions.OpenInBrowser", Map.of(CommonDataKeys.VIRTUAL_FILE, file));
		System.out.println("== Open src/Main.java in browser\n" + notificationsSince(count));

		int logged = PLUGIN_LOG.size();
		host.selectInProjectView(file);
		host.perform("com.melnevo.ide.intellij.actions.RefreshFindings", Map.of());
		System.out.println("== Refresh findings (src/Main.java selected in the project view)\n" + PLUGIN_LOG.stream()
				.skip(logged).filter(line -> line.contains("started for")).collect(Collectors.joining("\n")));

		UiPreferences preferences = host.uiPreferences();
		boolean before = preferences.isFollowSelectedResource();
		host.perform("com.melnevo.ide.intellij.actions.ToggleFollowSelection", Map.of());
		System.out.println("== Toggle follow selection\nfollow selected resource: " + before + " -> "
				+ preferences.isFollowSelectedResource());
		before = preferences.isFetchPreCommitResults();
		logged = PLUGIN_LOG.size();
		host.perform("com.melnevo.ide.intellij.actions.ToggleFetchPreCommitResults", Map.of());
		System.out.println("== Toggle fetch pre-commit results\nfetch pre-commit results: " + before + " -> "
				+ preferences.isFetchPreCommitResults() + "\n" + PLUGIN_LOG.stream().skip(logged)
						.filter(line -> line.contains("started for")).collect(Collectors.joining("\n")));

		host.perform("com.melnevo.ide.intellij.actions.OpenFindingInEditor", Map.of(PlatformDataKeys.SELECTED_ITEM, finding));
		System.out.println("== Open finding " + finding.getId() + " in the editor\nsrc/Main.java open: "
				+ FileEditorManager.getInstance(host.project).isFileOpen(file) + ", at line "
				+ (FileEditorManager.getInstance(host.project).getSelectedLine() + 1));

		count = Notification.getDelivered().size();
		host.perform("com.melnevo.ide.intellij.actions.OpenFindingInBrowser", Map.of(PlatformDataKeys.SELECTED_ITEM, finding));
		System.out.println("== Open finding " + finding.getId() + " in browser\n" + notificationsSince(count));

		count = Notification.getDelivered().size();
		host.perform("com.melnevo.ide.intellij.actions.OpenRemoteResourceInBrowser",
				Map.of(PlatformDataKeys.SELECTED_ITEM, finding.getRemoteResource()));
		System.out.println("== Open the finding's remote resource in browser\n" + notificationsSince(count));

		count = Notification.getDelivered().size();
		host.perform("com.melnevo.ide.intellij.actions.FlagFindingAsTolerated", Map.of(PlatformDataKeys.SELECTED_ITEM, finding));
		System.out.println("== Flag finding " + finding.getId() + " as tolerated\n" + notificationsSince(count));

		host.perform("com.melnevo.ide.intellij.actions.ConfigurePlugin", Map.of());
		String requested = ShowSettingsUtil.getInstance().getRequestedPages().getLast();
		Configurable serversPage = host.openSettings(requested);
		JComponent serversForm = serversPage.createComponent();
		String newKey = createAccessKey(args[0], args[1], args[2]);
		count = Notification.getDelivered().size();
		host.onEventThread(() -> {
			find(serversForm, JList.class).setSelectedIndex(0);
			type(find(serversForm, JPasswordField.class), newKey);
		});
		host.onEventThread(() -> find(serversForm, JButton.class, button -> button.getText().equals("Test Connection"))
				.doClick());
		boolean modified = serversPage.isModified();
		host.onEventThread(serversPage::apply);
		IServiceRegistry registry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
		System.out.println("== Configure plug-in: settings page " + requested + "\nnew access key typed, Test Connection: "
				+ find(serversForm, JList.class).getModel().getElementAt(0) + ", page modified: " + modified
				+ ", applied, stored key is the new one: "
				+ newKey.equals(registry.getService(IMelnevoServerManager.class).getServer(SERVER_NAME).getPassword())
				+ "\n" + notificationsSince(count));

		Configurable mappingPage = host.openSettings(host.settingsPages.get("com.melnevo.ide.intellij.mappings.settings")
				.getName());
		JComponent mappingForm = mappingPage.createComponent();
		host.onEventThread(() -> find(mappingForm, JCheckBox.class).doClick());
		modified = mappingPage.isModified();
		host.onEventThread(mappingPage::apply);
		IDEProjectSettings settings = registry.getService(IIDEProjectSettingsService.class)
				.getSettings(new IntellijIDEProject(host.project));
		System.out.println("== Project mappings settings page: Melnevo disabled for the project\npage modified: " + modified
				+ ", applied, stored: server " + settings.getMelnevoServer() + ", project " + settings.getMelnevoProject()
				+ ", enabled " + settings.isMelnevoEnabled() + ", " + settings.getMappings().size() + " mapping(s)");
	}
}
