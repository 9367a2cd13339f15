package com.melnevo.ide.intellij.servers.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPasswordField;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.tasks.OpenIDEAccessKeyPageTask;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Allows users to edit the details of a specific Melnevo server (Name, Url, AccessKey). */
public class MelnevoServerDetailsEditor {

	private final MelnevoSettingsPage parentSettingsPage;

	private final INotificationService notificationService;

	private JPanel component;

	private JBTextField nameTextField;

	private JBTextField urlTextField;

	private JBTextField usernameTextField;

	private JBPasswordField accessKeyPasswordField;

	private JButton validationButton;

	private JBLabel errorLabel;

	private JButton accessKeyButton;

	private NamedServerDetails oldServerDetails;

	private final IServiceRegistry serviceRegistry;

	private final ITaskExecutor taskExecutor;

	/** Initialize editor with details of server. */
	MelnevoServerDetailsEditor(MelnevoSettingsPage parentSettingsPage,
										 @NotNull NamedServerDetails serverDetails) {

		this.parentSettingsPage = parentSettingsPage;
		this.oldServerDetails = serverDetails;
		this.$$$setupUI$$$();
		this.serviceRegistry = ApplicationManager.getApplication()
				.getComponent(IServiceRegistry.class);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);

		// Initialize text fields
		nameTextField.setText(serverDetails.getSymbolicName());
		urlTextField.setText(serverDetails.getUrl());
		usernameTextField.setText(serverDetails.getUsername());
		accessKeyPasswordField.setText(serverDetails.getPassword());

		// Attach listeners
		createContent();
		accessKeyButton.setEnabled(false);

		// Perform initial validation
		this.validateTextFields().ifPresent(this::showError);
	}

	public JComponent getComponent() {
		return component;
	}

	/** Creates a new {@link NamedServerDetails} instance filled with the values from the text fields. */
	NamedServerDetails getServerDetails() {
		return new NamedServerDetails(nameTextField.getText(), urlTextField.getText(), usernameTextField.getText(),
				new String(accessKeyPasswordField.getPassword()));
	}

	/** Applies all validations to the text fields and returns the first error message, if any. */
	Optional<String> validateTextFields() {
		// @formatter:off
		return Stream.of(
				this.validateUrl(urlTextField.getText()),
				this.validateNotEmpty(nameTextField.getText(), MessageBundles.getMessage(getClass(),"MelnevoServerDetailsEditor.nameField.name")),
				this.validateServerNameNotInUse(nameTextField.getText()),
				this.validateNotEmpty(urlTextField.getText(), MessageBundles.getMessage(getClass(),"MelnevoServerDetailsEditor.urlField.name")),
				this.validateNotEmpty(usernameTextField.getText(), MessageBundles.getMessage(getClass(),"MelnevoServerDetailsEditor.usernameField.name")),
				this.validateAccessKeyNotEmpty())
				.filter(Optional::isPresent)
				.map(Optional::get)
				.findFirst();
		// @formatter:on
	}

	private void createContent() {

		/* Delegate text changes to KeyListener as we want to know about changes immediately. */
		KeyListener listener = new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				// not needed here
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// not needed here
			}

			@Override
			public void keyReleased(KeyEvent e) {
				detailsChanged();
			}
		};
		nameTextField.addKeyListener(listener);
		urlTextField.addKeyListener(listener);
		usernameTextField.addKeyListener(listener);
		accessKeyPasswordField.addKeyListener(listener);

		validationButton.addActionListener(event -> {
			this.validateServerConnection();
		});

		accessKeyButton.addActionListener((e) -> this.openIDEAccessKeyPageInBrowser());
	}

	/** Opens the IDE access key page in the user's Browser. */
	private void openIDEAccessKeyPageInBrowser() {
		try {
			URL serverUrl = new URI(urlTextField.getText()).normalize().toURL();
			taskExecutor.execute((new OpenIDEAccessKeyPageTask(serviceRegistry, serverUrl)));
		} catch (MalformedURLException | URISyntaxException e) {
			notificationService.error(MessageBundles.getMessage(MelnevoServerDetailsEditor.class,
							"MelnevoServerDetailsEditor.ideAccessKeyFailedOpening.message"), e);
		}
	}

	/**
	 * This method validates the text fields and displays any potential error. It also updates the settings
	 * page with any new valid server details.
	 */
	@SuppressWarnings("ConstantConditions")
	private synchronized void detailsChanged() {
		Optional<String> errorMessage = validateTextFields();
		if (errorMessage.isPresent()) {
			showError(errorMessage.get());
			return;
		}
		showError(null);
		NamedServerDetails newServerDetails = getServerDetails();
		parentSettingsPage.updateServerDetails(oldServerDetails.getSymbolicName(), newServerDetails);
		oldServerDetails = newServerDetails;
	}

	/** Shows the given error message to the user, errorMessage can be null to hide the error. */
	void showError(@Nullable String errorMessage) {
		boolean isError = errorMessage != null;
		errorLabel.setText(errorMessage);
		errorLabel.setVisible(isError);
		if (isError) {
			errorLabel.setForeground(new Color(255, 0, 0));
		}
		validationButton.setEnabled(!isError);
	}

	private void validateServerConnection() {
		Optional<String> errorMessage = validateTextFields();
		if (errorMessage.isPresent()) {
			showError(errorMessage.get());
			return;
		}

		String serverName = nameTextField.getText();
		parentSettingsPage.requestServerStateForServer(serverName, (state) -> {
			showError(getServerStateSummaryText(state));
			if (state == EMelnevoServerState.REACHABLE) {
				errorLabel.setForeground(new Color(49, 169, 79));
			}
			validationButton.setEnabled(true);
		});
	}

	/** Gives short message for the {@link EMelnevoServerState}. */
	private static String getServerStateSummaryText(EMelnevoServerState state) {
		String message;
		switch (state) {
		case REACHABLE:
			message = MessageBundles.getMessage(MelnevoServerDetailsEditor.class,
					"MelnevoServerDetailsEditor.serverStateReachable.text");
			break;
		case NOT_AUTHENTICATED:
			message = MessageBundles.getMessage(MelnevoServerDetailsEditor.class,
					"MelnevoServerDetailsEditor.serverStateNotAuthenticated.text");
			break;
		case API_VERSION_MISMATCH:
			message = MessageBundles.getMessage(MelnevoServerDetailsEditor.class,
					"MelnevoServerDetailsEditor.serverStateApiMismatch.text");
			break;
		default:
			message = MessageBundles.getMessage(MelnevoServerDetailsEditor.class,
					"MelnevoServerDetailsEditor.serverStateUnreachable.text");
		}
		return message;
	}

	private Optional<String> validateNotEmpty(String fieldContent, String fieldName) {
		if (StringUtils.isEmpty(fieldContent)) {
			return Optional.of(MessageBundles.getMessage(getClass(),
					"MelnevoServerDetailsEditor.requiredKeyEmpty.pattern",
					fieldName));
		}
		return Optional.empty();
	}

	private Optional<String> validateServerNameNotInUse(String serverName) {
		if (!oldServerDetails.getSymbolicName().equals(serverName)
				&& parentSettingsPage.isServerNameInUse(serverName)) {
			return Optional.of(MessageBundles.getMessage(getClass(),
					"MelnevoServerDetailsEditor.nameInUseError.message"));
		}
		return Optional.empty();
	}

	/** Returns Url Validation Error Message or empty {@link Optional} on success. */
	private Optional<String> validateUrl(String url) {
		try {
			new URL(url);
			accessKeyButton.setEnabled(true);
			return Optional.empty();
		} catch (MalformedURLException e) {
			accessKeyButton.setEnabled(false);
			return Optional.of(MessageBundles.getMessage(getClass(),
							"MelnevoServerDetailsEditor.malformedURLError.message"));
		}
	}

	/** Returns an error message, if the IDE access key is empty, or {@link Optional#empty()} on success. */
	private Optional<String> validateAccessKeyNotEmpty() {
		if (accessKeyPasswordField.getPassword().length == 0) {
			return Optional.of(MessageBundles.getMessage(getClass(),
					"MelnevoServerDetailsEditor.requiredKeyEmpty.pattern",
					MessageBundles.getMessage(getClass(), "MelnevoServerDetailsEditor.ideAccessKeyField.name")));
		}
		return Optional.empty();
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT edit this method OR call it in your
	 * code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		final JPanel panel1 = new JPanel();
		this.component = panel1;
		panel1.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
		final JLabel label1 = new JBLabel();
		label1.setHorizontalAlignment(11);
		this.$$$loadLabelText$$$(label1,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle")
						.getString("MelnevoServerDetailsForm.nameLabel.text"));
		panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JLabel label2 = new JBLabel();
		label2.setHorizontalAlignment(11);
		this.$$$loadLabelText$$$(label2,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle")
						.getString("MelnevoServerDetailsForm.urlLabel.text"));
		panel1.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JLabel label3 = new JBLabel();
		label3.setHorizontalAlignment(11);
		this.$$$loadLabelText$$$(label3,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle")
						.getString("MelnevoServerDetailsForm.usernameLabel.text"));
		panel1.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JBTextField jBTextField1 = new JBTextField();
		this.usernameTextField = jBTextField1;
		panel1.add(jBTextField1, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		final JBTextField jBTextField2 = new JBTextField();
		this.urlTextField = jBTextField2;
		panel1.add(jBTextField2, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		final JBTextField jBTextField3 = new JBTextField();
		this.nameTextField = jBTextField3;
		panel1.add(jBTextField3, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		final JBPasswordField jBPasswordField1 = new JBPasswordField();
		this.accessKeyPasswordField = jBPasswordField1;
		jBPasswordField1.setEnabled(true);
		jBPasswordField1.setText("");
		panel1.add(jBPasswordField1, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, 28), null, null));
		final JLabel label4 = new JBLabel();
		label4.setHorizontalAlignment(11);
		this.$$$loadLabelText$$$(label4,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle")
						.getString("MelnevoServerDetailsForm.ideAccessKeyLabel.text"));
		panel1.add(label4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_EAST,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JBLabel jBLabel1 = new JBLabel();
		this.errorLabel = jBLabel1;
		jBLabel1.setForeground(new Color(-65536));
		jBLabel1.setIcon(new ImageIcon(getClass().getResource("/actions/lightning.png")));
		this.$$$loadLabelText$$$(jBLabel1,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle")
						.getString("MelnevoServerDetailsForm.errorLabel.text"));
		jBLabel1.setVisible(false);
		panel1.add(jBLabel1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
				new Dimension(300, 28), null, null));
		final Spacer spacer1 = new Spacer();
		panel1.add(spacer1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		final JButton button1 = new JButton();
		this.validationButton = button1;
		this.$$$loadButtonText$$$(button1,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle")
						.getString("MelnevoServerDetailsForm.validateConnectionButton.text"));
		panel1.add(button1, new GridConstraints(4, 2, 1, 2, GridConstraints.ANCHOR_SOUTHEAST,
				GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_FIXED, new Dimension(80, -1), null, null));
		final JButton button2 = new JButton();
		this.accessKeyButton = button2;
		this.$$$loadButtonText$$$(button2,
				ResourceBundle.getBundle("com/melnevo/ide/intellij/servers/settings/bundle")
						.getString("MelnevoServerDetailsForm.ideAccessKeyButton.text"));
		panel1.add(button2, new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return component;
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$loadLabelText$$$(JLabel component, String text) {
		StringBuffer result = new StringBuffer();
		boolean haveMnemonic = false;
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '&') {
				i++;
				if (i == text.length()) {
					break;
				}
				if (!haveMnemonic && text.charAt(i) != '&') {
					haveMnemonic = true;
					mnemonic = text.charAt(i);
					mnemonicIndex = result.length();
				}
			}
			result.append(text.charAt(i));
		}
		component.setText(result.toString());
		if (haveMnemonic) {
			component.setDisplayedMnemonic(mnemonic);
			component.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

	/**
	 * @noinspection ALL
	 */
	private void $$$loadButtonText$$$(AbstractButton component, String text) {
		StringBuffer result = new StringBuffer();
		boolean haveMnemonic = false;
		char mnemonic = '\0';
		int mnemonicIndex = -1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '&') {
				i++;
				if (i == text.length()) {
					break;
				}
				if (!haveMnemonic && text.charAt(i) != '&') {
					haveMnemonic = true;
					mnemonic = text.charAt(i);
					mnemonicIndex = result.length();
				}
			}
			result.append(text.charAt(i));
		}
		component.setText(result.toString());
		if (haveMnemonic) {
			component.setMnemonic(mnemonic);
			component.setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}

}
