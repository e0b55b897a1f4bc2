package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores server-sent device settings in the "deviceRemoteSettings" preferences under their remote
 * names.
 */
public abstract class DeviceRemoteSettings {

   private static final String tag = DebugUtils.makeLogTag("DeviceSettings");

   /**
    * Keys without a mapping return null and are skipped when saving. A key added here also needs a
    * case in the save switch, or saving throws.
    */
   private static String toRemoteKey(String key) {
      switch (key) {
         case "mes_mainMenuChoices":
            return "mesMainMenuPinnedChoices";
         case "mes_mainMenuDisabledChoices":
            return "mesMainMenuDisabledChoices";
         case "mes_attendanceMode":
            return "mes_attendanceMode";
         case "mes_disableLoginExpiration":
            return "mesDisableLoginExpiration";
         default:
            return null;
      }
   }

   public static void saveRemoteSettings(HashMap<String, String> settingsMap) {
      // A null or empty map writes nothing.
      if (settingsMap != null && !settingsMap.isEmpty()) {
         Context context = MyApplication.getAppContext();
         SharedPreferences prefs = context.getSharedPreferences("deviceRemoteSettings", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = prefs.edit();
         for (Map.Entry<String, String> entry : settingsMap.entrySet()) {
            String remoteKey = toRemoteKey(entry.getKey());
            if (remoteKey == null) {
               continue;
            }
            // A null value deletes the stored setting.
            if (entry.getValue() == null) {
               editor.remove(remoteKey);
               continue;
            }
            switch (entry.getKey()) {
               case "mes_mainMenuChoices":
               case "mes_mainMenuDisabledChoices":
                  editor.putString(remoteKey, entry.getValue());
                  break;
               case "mes_attendanceMode":
                  try {
                     int mode = Integer.parseInt(entry.getValue());
                     // Non-numeric or unadmitted modes leave the previously stored value in place.
                     if (Settings.AttendanceMode.isAdmittedValue(mode)) {
                        editor.putInt(remoteKey, mode);
                     }
                  } catch (NumberFormatException ex) {
                     ErrorsStatics.logCaughtException(ex);
                  }
                  break;
               case "mes_disableLoginExpiration":
                  // Unparseable values also leave the old value in place.
                  Boolean disable = Settings.parseBoolean(entry.getValue());
                  if (disable != null) {
                     editor.putBoolean(remoteKey, disable);
                  }
                  break;
               default:
                  throw new RuntimeException("DeviceSetting.Key " + entry.getKey() + " non supportata");
            }
         }
         // All entries are written in one synchronous commit.
         editor.commit();
      }
   }
}
