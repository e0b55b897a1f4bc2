package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows the outcome of an automatic clock action. It closes after displaySeconds, on tap, on touch
 * outside or on pause.
 */
public class PinAutomaticDialogFragment extends DialogFragment {

   private static final String tag = DebugUtils.makeLogTag("PinAutomaticDF");

   /**
    * 4 gives a 4000 ms auto-dismiss delay.
    */
   private static int displaySeconds = 4;

   private Handler handler;

   public static PinAutomaticDialogFragment show(Activity activity, int userId, String firstName,
                                                 String lastName, Bitmap photo, int photoStateId,
                                                 boolean login) {
      PinAutomaticDialogFragment newFragment = new PinAutomaticDialogFragment();
      Bundle args = new Bundle();
      args.putInt("userId", userId);
      args.putString("firstName", firstName);
      args.putString("lastName", lastName);
      args.putParcelable("photo", photo);
      args.putInt("photoStateId", photoStateId);
      args.putBoolean("isEntry", login);
      newFragment.setArguments(args);
      newFragment.show(activity.getFragmentManager(), "PinAutomaticActionDialogFragment");
      return newFragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // One timestamp serves both the attendance record and the time shown, so they always match.
      long timestamp = ServerTimeClock.now();
      // The attendance switch happens here, every time the dialog is created. A sync starts only
      // when an action was recorded.
      PinStatics.ClockAction action = PinStatics.switchAttendance(getArguments().getInt("userId"), timestamp);
      if (action != PinStatics.ClockAction.NULL) {
         new MainSyncManager().syncNow();
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.dialogPinAutomatic, null);
      dialogView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismiss();
         }
      });
      ((TextView) dialogView.findViewById(ResourceIds.autoFirstName)).setText(getArguments().getString("firstName"));
      ((TextView) dialogView.findViewById(ResourceIds.autoLastName)).setText(getArguments().getString("lastName"));
      PinStatics.setPhotoImage(dialogView.findViewById(ResourceIds.autoPhoto),
              dialogView.findViewById(ResourceIds.autoPhotoBadge),
              getArguments().getParcelable("photo"), getArguments().getInt("photoStateId"));
      int colorResId;
      int textResId;
      int drawableResId;
      switch (action) {
         case LOGIN:
            colorResId = ColorIds.colorLogin;
            textResId = StringIds.loginMessage;
            drawableResId = DrawableIds.loginIcon;
            break;
         case LOGOUT:
            colorResId = ColorIds.colorWarning;
            textResId = StringIds.logoutMessage;
            drawableResId = DrawableIds.logoutIcon;
            break;
         default:
            colorResId = ColorIds.colorAccent;
            textResId = StringIds.defaultMessage;
            drawableResId = DrawableIds.noActionIcon;
            break;
      }
      dialogView.setBackgroundColor(UiHelper.getColor(colorResId));
      ((TextView) dialogView.findViewById(ResourceIds.autoMessage)).setText(textResId);
      ((ImageView) dialogView.findViewById(ResourceIds.autoActionIcon)).setImageResource(drawableResId);
      // With no action, the time row is hidden.
      if (action == PinStatics.ClockAction.NULL) {
         dialogView.findViewById(ResourceIds.autoTime).setVisibility(View.GONE);
      } else {
         TextView timeTextView = dialogView.findViewById(ResourceIds.autoTime);
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(timestamp);
         timeTextView.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(calendar.getTime()));
         timeTextView.setVisibility(View.VISIBLE);
      }
      builder.setView(dialogView);

      Dialog result = builder.create();
      result.setCanceledOnTouchOutside(true);

      // The handler is created here, and onPause relies on it existing.
      handler = new Handler();
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            dismiss();
         }
      }, displaySeconds * 1000);

      return result;
   }

   @Override
   public void onPause() {
      super.onPause();
      // The pending auto-dismiss is dropped and the dialog closed, so it never outlives a pause.
      handler.removeCallbacksAndMessages(null);
      dismiss();
   }
}
