/*
 * Static helpers for the UI: a small selection holder, HTML and colour conversion, name joining,
 * navigation to home or splash, image tinting and toasts.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/** Metodi statici di supporto per la UI. */
public abstract class UiHelper {

	/**
	 * selected tells "nothing chosen" apart from "chosen with a null id", since select(null) still
	 * sets selected.
	 */
	static class UserSelection {
		boolean selected;
		Integer userId;
		public void clear() { selected = false; userId = null; }
		public void select(Integer userId) { selected = true; this.userId = userId; }
	}

	private static final String logTag = DebugUtils.makeLogTag("UiStatics");

	public static boolean isDialogShowing(DialogFragment dialogFragment) {
		// False for a null fragment or one whose dialog has not been created yet.
		return dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing();
	}

	static Spanned htmlToSpanned(String html) {
		if (html == null) return null;
		// On API 24 and above, legacy mode is passed explicitly, which matches the one-argument
		// form used on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			//noinspection deprecation
			return Html.fromHtml(html);
		}
	}

	/**
	 * Resolves against the application context, so callers need no Context of their own.
	 */
	static int getColor(int id) { return ContextCompat.getColor(MyApplication.getAppContext(), id); }

	/** Unisce nome e cognome nell'ordine indicato. */
	static String joinNames(String given, String family, boolean givenFirst) {
		// Example: given "X", family "Y", givenFirst false gives "Y X". With one part null, no
		// stray space is left after trim().
		if (TextUtils.isEmpty(given) && TextUtils.isEmpty(family)) return "";
		String first = givenFirst ? given : family;
		String last = givenFirst ? family : given;
		String title = "";
		if (first != null) title += first + " ";
		if (last != null) title += last;
		return title.trim();
	}

	static void goHomeIfNotKiosk(Context context) {
		// Stays put while the device is in lock task mode with kiosk enabled; otherwise it sends
		// the user to the home screen.
		if (KioskUtils.isInLockTaskMode() && KioskUtils.isKioskEnabled()) return;
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		context.startActivity(i);
	}

	static void restartToSplash(Activity activity) { restartToSplashWithUser(activity, null); }

	static void restartToSplashWithUser(Activity activity, Integer userId) {
		// finishAffinity closes this activity and those below it with the same affinity before the
		// splash starts. A null userId adds no "loggedUserId" extra.
		activity.finishAffinity();
		Intent intent = new Intent(activity, SplashScreenActivity.class);
		if (userId != null) intent.putExtra("loggedUserId", userId);
		activity.startActivity(intent);
	}

	static void tintImage(ImageView image, int colorId) {
		// SRC_ATOP paints the colour over the image's opaque pixels and keeps transparent ones
		// clear.
		image.setColorFilter(ContextCompat.getColor(MyApplication.getAppContext(), colorId),
				PorterDuff.Mode.SRC_ATOP);
	}

	public static void showToast(String msg) {
		showToastWithDuration(msg, false);
	}

	static void showToastWithDuration(String msg, boolean longDuration) {
		// Uses the application context, so it works without an activity.
		Toast.makeText(MyApplication.getAppContext(), msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
