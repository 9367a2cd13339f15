package com.melnevo.ide.intellij.util.actionsystem;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataContextWrapper;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.Separator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Utils for the package {@link com.intellij.openapi.actionSystem}. */
public class ActionSystemUtils {

	/**
	 * Enriches the supplied action with additional data. This action is meant to be used, when
	 * you do not have control over what and how data is populated in the supplied action (as
	 * opposed to writing your own action).
	 *
	 * @param action The action to enrich with additional data.
	 * @param key The key of the additional data.
	 * @param value The value of the additional data (can be <code>null</code> as long as it fits
	 *              the <code>DataKey</code>'s requirements).
	 * @return An {@link AnAction} that wraps the one given.
	 */
	public static <T> @NotNull AnAction enrichDataContext(@NotNull AnAction action, @NotNull DataKey<T> key, @Nullable T value) {
		// Separators are returned unwrapped because they carry no behaviour that could read the
		// extra data.
		if (action instanceof Separator) {
			return action;  // separators don't need to be enriched
		}
		// Every update and actionPerformed call is forwarded with a fresh event whose data context
		// also answers the given key.
		AnAction enrichedAction = new AnAction() {

			@Override
			public void update(AnActionEvent e) {
				AnActionEvent enrichedEvent = enrichDataContext(e, key, value);
				action.update(enrichedEvent);
			}

			@Override
			public void actionPerformed(AnActionEvent e) {
				AnActionEvent enrichedEvent = enrichDataContext(e, key, value);
				action.actionPerformed(enrichedEvent);
			}
		};
		// Copies text, description, icon and shortcuts so the wrapper looks like the wrapped
		// action in menus.
		enrichedAction.copyFrom(action);
		return enrichedAction;
	}

	/**
	 * @see #enrichDataContext(DataContext, DataKey, Object)
	 */
	public static <T> @NotNull AnActionEvent enrichDataContext(@NotNull AnActionEvent event, @NotNull DataKey<T> key, @Nullable T value) {
		// The new event reuses the original input event, place, presentation and modifiers; only
		// the data context differs.
		@NotNull DataContext dataContext = enrichDataContext(event.getDataContext(), key, value);
		return new AnActionEvent(event.getInputEvent(), dataContext, event.getPlace(),
				event.getPresentation(), event.getActionManager(), event.getModifiers());
	}

	/**
	 * Enriches the supplied {@link DataContext} with additional data. Meant to be used to enrich
	 * data which it also wrapped by another <code>AnActionEvent</code>.
	 *
	 * @param dataContext The dataContext to enrich
	 * @param key The key of the additional data.
	 * @param value The value of the additional data (can be <code>null</code> as long as it fits
	 * 				the <code>DataKey</code>'s requirements).
	 */
	public static <T> @NotNull DataContext enrichDataContext(@NotNull DataContext dataContext, @NotNull DataKey<T> key, @Nullable T value) {
		// Only the given key is overridden; every other data id falls through to the wrapped
		// context.
		return new DataContextWrapper(dataContext) {
			@Override
			public @Nullable Object getData(String dataId) {
				if (key.is(dataId)) {
					// Returned even when null, so a null value hides any value the wrapped context
					// has for this key.
					return value;
				} else {
					return super.getData(dataId);
				}
			}
		};
	}
}
