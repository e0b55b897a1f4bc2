/*
 * Shows a list of menu entries in a dialog and reports the picked entry to the owner activity when
 * that activity implements MenuChoiceListener. showMenu stores the entries and the user-enabled
 * flag in the fragment arguments. onCreateDialog reads them back, preferring the saved flag after
 * recreation, and inflates one row per entry. Rows are disabled when the user is not enabled,
 * except ANNULLA and, when the flag allows, REPORTS. A tap sends the row's entry and dismisses the
 * dialog, and a cancel sends ANNULLA.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import java.util.ArrayList;

public class UserMenuDialog extends DialogFragment implements View.OnClickListener {
	private static final String logTag = DebugUtils.makeLogTag("UserMenuDF");

	/**
	 * Set in onCreateDialog; populateChoices adds the rows to it, so it must be set before that
	 * call.
	 */
	private LinearLayout container;
	/**
	 * True only between a successful onCreateDialog and onDismiss.
	 */
	private boolean dialogShown = false;
	private boolean userEnabled;
	private ArrayList<ChoiceItem> choiceItems = new ArrayList<>();

	/**
	 * Set in onAttach only when the activity implements MenuChoiceListener, and cleared in
	 * onDetach, so every callback checks it for null.
	 */
	private MenuChoiceListener listener;

	/**
	 * Each row's tag holds its MenuChoice, which onClick reads back. The icon is tinted with the
	 * entry's color state list, so disabled rows use the disabled color.
	 */
	private void populateChoices(ArrayList<MenuChoice> choices) {
		final LayoutInflater inf = LayoutInflater.from(container.getContext());
		for (MenuChoice choice : choices) {
			View itemView = inf.inflate(LayoutIds.userMenuItem, container, false);

			itemView.setOnClickListener(this);
			itemView.setTag(choice);
			container.addView(itemView);

			AppCompatImageView iconView = itemView.findViewById(ResourceIds.menuItemIcon);
			iconView.setImageResource(choice.getIconResId());
			ImageViewCompat.setImageTintList(iconView, ContextCompat.getColorStateList(
					MyApplication.getAppContext(), choice.getIconColorStateListResId()));

			TextView labelView = itemView.findViewById(ResourceIds.menuItemLabel);
			labelView.setText(choice.getLabelResId());

			ChoiceItem choiceItem = new ChoiceItem(choice, itemView, iconView, labelView);
			choiceItems.add(choiceItem);
			// A user who is not enabled can still use cancel, and REPORTS when
			// IS_REPORTS_ENABLED_WHEN_ATTENDANCE_NOT_RECORDED is true. For example, with
			// userEnabled false and the flag true, only ANNULLA and REPORTS are clickable.
			choiceItem.setItemsEnabled(userEnabled ||
					choice == MenuChoice.ANNULLA ||
					(MenuChoice.IS_REPORTS_ENABLED_WHEN_ATTENDANCE_NOT_RECORDED &&
					choice == MenuChoice.REPORTS));
		}
	}

	/**
	 * Arguments survive fragment recreation, which is why choices and the flag go there and not
	 * into fields.
	 */
	public static UserMenuDialog showMenu(Activity ownerActivity, ArrayList<MenuChoice> choices, boolean isUserEnabled) {
		UserMenuDialog dialog = new UserMenuDialog();
		Bundle args = new Bundle();
		args.putSerializable("choices", choices);
		args.putBoolean("isUserEnabled", isUserEnabled);
		dialog.setArguments(args);
		FragmentManager fm = ownerActivity.getFragmentManager();
		dialog.show(fm, "UserMenuDF");
		return dialog;
	}

	public static UserMenuDialog showLogoutMenu(Activity ownerActivity) {
		ArrayList<MenuChoice> choices = MenuChoice.getChoicesForlogoutMenu();
		// The logout menu is always shown with the user enabled, so HOME, LOGOUT and ANNULLA are
		// all clickable.
		return showMenu(ownerActivity, choices, true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MenuChoiceListener)
			listener = (MenuChoiceListener) activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back press or an outside tap counts as choosing ANNULLA.
		if (listener != null)
			listener.onMenuChoice(MenuChoice.ANNULLA, true);
		super.onCancel(dialog);
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			// Disabled rows get no clicks, so any tag read here belongs to an enabled entry.
			MenuChoice choice = (MenuChoice) view.getTag();
			listener.onMenuChoice(choice, true);
		}
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//Usa getArguments() se savedInstanceState==null altrimenti usa quest'ultimo
		if (savedInstanceState == null)
			userEnabled = getArguments().getBoolean("isUserEnabled");
		else
			userEnabled = savedInstanceState.getBoolean("isUserEnabled");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppThemeRes.dialogThemeId);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Choices always come from the arguments, including after recreation; only the flag is
		// also saved in onSaveInstanceState.
		ArrayList<MenuChoice> choices = (ArrayList<MenuChoice>) getArguments().getSerializable("choices");
		if (choices == null) {
			// Missing choices close the fragment right away, but a dialog must still be returned,
			// so an empty one is built.
			dismiss();
			return builder.create();
		}
		View view = inflater.inflate(LayoutIds.userMenuDialog, null);
		container = view.findViewById(ResourceIds.menuItemsContainer);
		populateChoices(choices);
		builder.setView(view);
		dialogShown = true;
		return builder.create();
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		dialogShown = false;
		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the flag across recreation so onCreateDialog can read it from savedInstanceState.
		outState.putBoolean("isUserEnabled", userEnabled);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Keeps a row's views together so one call enables or disables the row, its icon and its
	 * label.
	 */
	private static class ChoiceItem {
		MenuChoice choice;
		View view;
		View iconView;
		View labelView;

		public ChoiceItem(MenuChoice choice, View view, View iconView, View labelView) {
			this.choice = choice;
			this.view = view;
			this.iconView = iconView;
			this.labelView = labelView;
		}

		public void setItemsEnabled(boolean enabled) {
			view.setEnabled(enabled);
			iconView.setEnabled(enabled);
			labelView.setEnabled(enabled);
		}
	}
}
