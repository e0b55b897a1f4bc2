package it.mimedex.iriday;

import android.text.TextUtils;

import java.util.Locale;

abstract class UserSettingsValidator {

   private static final String tag = DebugUtils.makeLogTag("UserSettings");

   /**
    * An empty key is invalid and a null value is always valid. An unknown key throws instead of
    * returning false.
    */
   static boolean isValidValue(String key, String value) {
      if (TextUtils.isEmpty(key)) {
         return false;
      } else if (value == null) {
         return true;
      } else {
         // Lowercasing first lets "TRUE" pass the boolean checks.
         value = value.toLowerCase(Locale.getDefault());
         switch (key) {
            case "viewparams_articles":
            case "viewparams_articlestages":
            case "viewparams_customerorders":
            case "viewparams_productionorders":
               return StringUtils.isBinaryString(value);
            case "mes_mainMenuChoices":
            case "mes_mainMenuDisabledChoices":
               return true;
            case "mes_loginExpirationSeconds":
            case "attendances_loginExpirationSeconds":
            case "as_reopening_limit":
               try {
                  int result = Integer.parseInt(value);
                  // Negative values are rejected; 0 is allowed.
                  return result >= 0;
               } catch (NumberFormatException ex) {
                  ErrorsStatics.logCaughtException(ex);
                  return false;
               }
            case "enableMachineUnavailabilityEnding":
            case "manage_article_image":
            case "userActivitiesPauseOnNewStart":
            case "is_add_documents_enabled":
               return "true".equals(value) || "false".equals(value);
            case "orderedArticleStagesLimit":
               try {
                  // Any int passes, negatives included.
                  Integer.parseInt(value);
                  return true;
               } catch (NumberFormatException ex) {
                  ErrorsStatics.logCaughtException(ex);
                  return false;
               }
            case "articlestages_navigation_mode":
               try {
                  int navigationModeId = Integer.parseInt(value);
                  // The value must be a NavigationMode id, so 7 or 12 fail.
                  return NavigationMode.isPossibleId(navigationModeId);
               } catch (NumberFormatException ex) {
                  ErrorsStatics.logCaughtException(ex);
                  return false;
               }
            case "deferred_insert":
               return "true".equals(value) || "false".equals(value);
            default:
               throw new RuntimeException("UserSetting.Key " + key + " non supportata");
         }
      }
   }
}
