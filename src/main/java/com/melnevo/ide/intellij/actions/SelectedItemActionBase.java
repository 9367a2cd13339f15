package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.melnevo.ide.intellij.AdapterUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundleAction;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for an action that operates on an item selected on a tool window.
 *
 * @param <T> the type of item selected that this action operates on
 */
public abstract class SelectedItemActionBase<T> extends MessageBundleAction {

    private final Class<T> itemClass;

    /**
     * Constructor.
     *
     * @param caller    the caller used to look up the text template
     * @param itemClass the type of selected items that this action operates on
     */
    public SelectedItemActionBase(Class<?> caller, Class<T> itemClass) {
        super(caller);
        // A null item class fails here rather than at each update.
        this.itemClass = Objects.requireNonNull(itemClass);
    }

    /**
     * Final so subclasses control enablement only through isActionEnabled. A selection that does
     * not adapt hides the action instead of disabling it.
     */
    @Override
    public final void update(AnActionEvent event) {
        DataContext dataContext = event.getDataContext();
        Object selectedItems = PlatformDataKeys.SELECTED_ITEM.getData(dataContext);
        Presentation presentation = event.getPresentation();

        Optional<T> selectedItem = AdapterUtils.adapt(selectedItems, itemClass);
        if (selectedItem.isPresent()) {
            presentation.setEnabled(isActionEnabled(selectedItem.get()));
        } else {
            // Visibility is never set back to true here, so this relies on the presentation being
            // reset between updates.
            presentation.setVisible(false);
        }
    }

    /**
     * This method can be overridden to further influence if the current action is enabled. By default, this method
     * returns {@code true}. The {@code selectedItem} will certainly be of the expected type.
     */
    protected boolean isActionEnabled(@NotNull T selectedItem) {
        return true;
    }

    @Override
    public final void actionPerformed(AnActionEvent event) {
        // The selection is adapted again because it may have changed since the last update.
        DataContext dataContext = event.getDataContext();
        Object selectedItems = PlatformDataKeys.SELECTED_ITEM.getData(dataContext);

        Optional<T> selectedItem = AdapterUtils.adapt(selectedItems, itemClass);
        // Nothing happens when the selection does not adapt.
        selectedItem.ifPresent(it -> performAction(it, event));
    }

    /**
     * Performs the actual action for the given item.
     *
     * @param selectedItem the selected item, will certainly be of the expected type
     * @param event        the event that triggered the action
     */
    protected abstract void performAction(@NotNull T selectedItem, AnActionEvent event);
}
