package com.melnevo.ide.intellij.mappings.settings;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.ui.AncestorListenerAdapter;
import com.intellij.ui.JBColor;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.melnevo.ide.commons.client.tasks.FetchProjectsTask;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.tasks.PrefixMappingTask;
import com.melnevo.ide.commons.mappings.tasks.MelnevoMappingException;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskCallback;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.swing.MappingTableModel;
import com.melnevo.ide.intellij.model.IntellijIDEProject;
import com.melnevo.ide.intellij.plugin.util.TasksCallbacks;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.AncestorEvent;

public class MappingList {

    private final IIDEProject ideProject;
    private IDEProjectSettings ideProjectSettings;

    private JComponent component;
    private JBCheckBox checkBoxEnableMelnevo;
    private JComboBox<String> comboBoxServer;
    private JComboBox<String> comboBoxProject;
    private JPanel mappingPanel;
    private JTable mappingTable;
    private JBLabel labelError;
    private JButton btnCreatePrefixes;
    private String selectedServer;
    private List<PrefixMapping> mappings;
    private boolean modified;
    private final IServiceRegistry serviceRegistry;
    private final ITaskExecutor taskExecutor;
    private final IMelnevoServerManager serverManager;
    private final IIDEProjectSettingsService projectSettingsService;


    MappingList(Project project) {
        setupUI();
        this.mappings = new ArrayList<>();
        this.modified = false;
        this.ideProject = new IntellijIDEProject(project);
        this.serviceRegistry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
        this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
        this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
        this.projectSettingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);

        createUIComponents();
    }

    private void createUIComponents() {
        mappingTable = new JBTable();

        mappingTable.setColumnSelectionAllowed(false);
        mappingTable.setRowSelectionAllowed(true);

        ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(mappingTable);
        toolbarDecorator.setAddAction(anActionButton -> add());
        toolbarDecorator.setEditAction(anActionButton -> edit());
        toolbarDecorator.setRemoveAction(anActionButton -> remove());
        mappingPanel.add(toolbarDecorator.createPanel(), BorderLayout.CENTER);

        prefillUI();
        hookListenersServerProjectSettings();

        btnCreatePrefixes.addActionListener(e -> autoCreatePrefixMappings());
    }

    private void fillServerNames() {
        ApplicationManager.getApplication().invokeLater(() -> {
            comboBoxServer.setModel(new StringComboBoxModel(serverManager.getServerNames(), selectedServer));
        }, ModalityState.any());
    }

    private void autoCreatePrefixMappings() {
        clearStatus();
        String serverName = getSelectedServer();
        String melnevoProject = getSelectedProject();
        if (serverName == null || melnevoProject == null) {
            indicateStatus(MessageBundles.getMessage(getClass(), "MappingList.currentOperationStatus.noServerOrProject"), true);
            return;
        }
        indicateStatus(MessageBundles.getMessage(getClass(), "MappingList.currentOperationStatus.computingMappings"), false);
        taskExecutor.execute(new PrefixMappingTask(serviceRegistry, ideProject, serverName, melnevoProject, TasksCallbacks.invokedLater(new PrefixMappingTaskCallback(), ModalityState.any())));
    }

    private void hookListenersServerProjectSettings() {
        checkBoxEnableMelnevo.addActionListener(e -> modified = true);

        comboBoxServer.addAncestorListener(new AncestorListenerAdapter() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                fillServerNames();
            }
        });
        comboBoxServer.addActionListener(e -> {
            modified = true;
            labelError.setVisible(false);
            comboBoxProject.setModel(new StringComboBoxModel(Collections.emptyList(), null));

            selectedServer = (String) comboBoxServer.getSelectedItem();
            if (selectedServer != null) {
                reloadProjects(selectedServer, null);
            }
        });
        comboBoxProject.addActionListener(e -> modified = true);
    }

    void clearUIInputs() {
        checkBoxEnableMelnevo.setSelected(false);
        comboBoxProject.setSelectedItem(null);
        comboBoxServer.setSelectedItem(null);
        mappingTable.setModel(new MappingTableModel(Collections.emptyList()));
    }

    void prefillUI() {
        ideProjectSettings = projectSettingsService.getSettings(ideProject);
        if (ideProjectSettings == null) {
            return;
        }
        checkBoxEnableMelnevo.setSelected(ideProjectSettings.isMelnevoEnabled());
        mappings = new ArrayList<>(ideProjectSettings.getMappings());
        selectedServer = ideProjectSettings.getMelnevoServer();
        fillServerNames();
        reloadProjects(selectedServer, ideProjectSettings.getMelnevoProject());
        refreshMappingList();
        modified = false;
    }

    public JComponent getComponent() {
        return component;
    }

    private void refreshMappingList() {
        mappingTable.setModel(new MappingTableModel(mappings));
    }

    private void clearStatus() {
        labelError.setText("");
        labelError.setVisible(false);
    }

    private void indicateStatus(String message, boolean isError) {
        Color color;
        if (isError) {
            color = JBColor.RED;
        } else {
            color = JBColor.GRAY;
        }
        labelError.setText(message);
        labelError.setForeground(color);
        labelError.setVisible(true);
    }

    private void reloadProjects(String selectedServer, String selectedProject) {
        indicateStatus(MessageBundles.getMessage(getClass(), "MappingList.currentOperationStatus.retrievingProject"), false);
        taskExecutor.execute(new FetchProjectsTask(serviceRegistry, selectedServer, TasksCallbacks.invokedLater(new ITaskCallback<List<String>>() {
            @Override
            public void success(List<String> projects) {
                updateProjectList(projects, selectedProject);
            }

            @Override
            public void error(Throwable exception) {
                updateProjectList(Collections.emptyList(), selectedProject);
                indicateStatus(MessageBundles.getMessage(getClass(), "MappingList.currentOperationStatus.noConnection"), true);
            }

        }, ModalityState.any())));
    }

    private void updateProjectList(List<String> projects, String selectedProject) {
        if (selectedProject == null && !projects.isEmpty()) {
            selectedProject = projects.get(0);
        }
        StringComboBoxModel model = new StringComboBoxModel(projects, selectedProject);
        comboBoxProject.setModel(model);
        clearStatus();
    }

    private void add() {
        PrefixMappingDetailsDialog.showAddMappingDialog(component, mappings).ifPresent(mappingToAdd -> {
            mappings.add(mappingToAdd);
            refreshMappingList();
            modified = true;
        });
    }

    private void edit() {
        int mappingIndex = mappingTable.getSelectedRow();
        if (mappingIndex == -1) {
            return;
        }
        String localPrefix = (String) mappingTable.getValueAt(mappingIndex, 0);
        String melnevoPrefix = (String) mappingTable.getValueAt(mappingIndex, 1);
        PrefixMapping editedMapping = new PrefixMapping(localPrefix, melnevoPrefix);
        PrefixMappingDetailsDialog.showEditMappingDialog(component, mappings, editedMapping).ifPresent(mappingToUpdate -> {
            mappings.set(mappingIndex, mappingToUpdate);
            refreshMappingList();
            modified = true;
        });
    }

    private void remove() {
        if (mappingTable.getSelectedRow() == -1) {
            return;
        }
        int[] selection = mappingTable.getSelectedRows();
        Arrays.sort(selection);
        // Remove from the highest index down so earlier removals don't shift later indices.
        for (int i = selection.length - 1; i >= 0; i--) {
            mappings.remove(selection[i]);
        }
        refreshMappingList();
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    boolean isMelnevoEnabled() {
        return checkBoxEnableMelnevo.isSelected();
    }

    String getSelectedServer() {
        return (String) comboBoxServer.getSelectedItem();
    }

    String getSelectedProject() {
        return (String) comboBoxProject.getSelectedItem();
    }

    public ImmutableList<PrefixMapping> getMappings() {
        return ImmutableList.copyOf(mappings);
    }

    private void setupUI() {
        JPanel panel1 = new JPanel();
        component = panel1;
        panel1.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel2 = new JPanel();
        mappingPanel = panel2;
        panel2.setLayout(new BorderLayout(0, 0));
        panel1.add(panel2, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JBLabel jBLabel1 = new JBLabel();
        labelError = jBLabel1;
        jBLabel1.setForeground(new Color(-65536));
        jBLabel1.setIcon(new ImageIcon(getClass().getResource("/actions/lightning.png")));
        jBLabel1.setText("Error");
        jBLabel1.setVisible(false);
        panel1.add(jBLabel1, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, 20), null));
        final JComboBox jComboBox1 = new JComboBox();
        comboBoxProject = jComboBox1;
        panel1.add(jComboBox1, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, -1), new Dimension(-1, 26), new Dimension(300, -1)));
        final JComboBox jComboBox2 = new JComboBox();
        comboBoxServer = jComboBox2;
        jComboBox2.setModel(new DefaultComboBoxModel());
        panel1.add(jComboBox2, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(300, -1), new Dimension(-1, 26), new Dimension(300, -1)));
        final com.intellij.ui.components.JBLabel jBLabel2 = new com.intellij.ui.components.JBLabel();
        this.$$$loadLabelText$$$(jBLabel2, ResourceBundle.getBundle("com/melnevo/ide/intellij/mappings/settings/bundle").getString("ProjectSettingsPanel.serverLabel.text"));
        panel1.add(jBLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 26), null, new Dimension(-1, 26)));
        final com.intellij.ui.components.JBLabel jBLabel3 = new com.intellij.ui.components.JBLabel();
        this.$$$loadLabelText$$$(jBLabel3, ResourceBundle.getBundle("com/melnevo/ide/intellij/mappings/settings/bundle").getString("ProjectSettingsPanel.projectLabel.text"));
        panel1.add(jBLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 26), null, new Dimension(-1, 26)));
        final JBCheckBox jBCheckBox1 = new JBCheckBox();
        checkBoxEnableMelnevo = jBCheckBox1;
        jBCheckBox1.setHorizontalAlignment(2);
        jBCheckBox1.setHorizontalTextPosition(11);
        this.$$$loadButtonText$$$(jBCheckBox1, ResourceBundle.getBundle("com/melnevo/ide/intellij/mappings/settings/bundle").getString("ProjectSettingsPanel.enableMelnevoCheckBox.text"));
        panel1.add(jBCheckBox1, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JButton jButton1 = new JButton();
        btnCreatePrefixes = jButton1;
        this.$$$loadButtonText$$$(jButton1, ResourceBundle.getBundle("com/melnevo/ide/intellij/mappings/settings/bundle").getString("ProjectSettingsPanel.autoCreateMappingsButton.text"));
        panel1.add(jButton1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final ButtonGroup buttonGroup1;
        buttonGroup1 = new ButtonGroup();
    }

    public JComponent $$$getRootComponent$$$() {
        return component;
    }

    /**
     * This method's contents have been generated with IntelliJ IDEA GUI Designer extracting property values from
     * bundles during component binding. NOTE: do NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$loadLabelText$$$(javax.swing.JLabel component, String text) {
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
     * This method's contents have been generated with IntelliJ IDEA GUI Designer extracting property values from
     * bundles during component binding. NOTE: do NOT edit this method OR call it in your code!
     *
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

    private class PrefixMappingTaskCallback implements
            ITaskCallback<List<PrefixMapping>> {
        @Override
        public void success(List<PrefixMapping> mappings) {
            MappingList.this.mappings = mappings;
            refreshMappingList();
            modified = true;
            indicateStatus(
                    MessageBundles.getMessage(getClass(), "MappingList.currentOperationStatus.computingMappingsSuccess"),
                    false);
        }

        @Override
        public void error(Throwable e) {
            if (e instanceof MelnevoMappingException) {
                error((MelnevoMappingException) e);
            } else {
                indicateStatus(
                        MessageBundles.getMessage(getClass(), "MappingList.currentOperationStatus.computingMappingsFail"),
                        true);
            }
        }

        private void error(MelnevoMappingException e) {
            StringBuilder errorMessage = new StringBuilder(e.getMessage());
            if (mappings.isEmpty()) {
                mappings.add(new PrefixMapping("", ""));
                refreshMappingList();
                modified = true;
                errorMessage.append(' ').append(MessageBundles
                        .getMessage(getClass(), "MappingList.currentOperationStatus.addedDefaultMapping"));
            }

            indicateStatus(errorMessage.toString(), true);
        }
    }
}
