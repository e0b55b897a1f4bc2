/*
 * Runs the app's main two-way sync with the server and applies the server's answer to local
 * storage. doSync gathers local changes made since the last sync: attendances and geolocations
 * whose DbVersion falls in a range, plus the push token and device model when they still need to
 * be sent. It serializes them with Gson and posts them through SyncQuery, retrying once with a
 * fresh token after a 401. On a 200 answer, applyServerData writes the returned settings, users,
 * documents and other rows through the content provider, then cleanupFiles and a database analyze
 * may run. The first sync starts from a cleaned database and bulk-inserts everything, while later
 * syncs send batched updates, deletes and upserts. Progress state lives in MainSyncManager, in
 * SharedPreferences files and in the DbVersion stamps written on rows.
 */
package it.mimedex.iriday;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import it.mimedex.iriday.serverquery.Models$AppInputData;
import it.mimedex.iriday.serverquery.Models$AppOutputData;
import it.mimedex.iriday.serverquery.Models$AttendanceGeoLocation;
import it.mimedex.iriday.serverquery.Models$AttendanceInput;
import it.mimedex.iriday.serverquery.Models$AttendanceOutput;
import it.mimedex.iriday.serverquery.Models$Document;
import it.mimedex.iriday.serverquery.Models$ServerNotifInput;
import it.mimedex.iriday.serverquery.Models$SkDocument;
import it.mimedex.iriday.serverquery.Models$ToBeDownloadedUserPhotoData;
import it.mimedex.iriday.serverquery.Models$User;
import it.mimedex.iriday.serverquery.Models$UserSettingModel;
import it.mimedex.iriday.serverquery.SyncQuery;
import it.mimedex.iriday.serverquery.TimeQuery;

import java.util.ArrayList;

public class MainSyncTask extends SyncTask {
    public static ActivationGate syncInProgress = new ActivationGate();

    /**
     * Instance-level sync state returned by getSyncState and used by cleanupFiles for purge
     * timing. doSync creates its own separate MainSyncManager for the last synced DbVersion and
     * the server time, so the two objects are not the same instance.
     */
    private SyncManager syncState = new MainSyncManager();

    private static final String logTag3 = DebugUtils.makeLogTag("MainSync");

    /**
     * Applies a successful server response in a fixed order: acknowledged deletions, settings,
     * users, user settings, attendances, geolocations, photos, documents, images and finally
     * notifications and the image purge on first sync. firstSync picks between bulkInsert into
     * freshly cleaned tables and applyBatch with updates, deletes and upserts. Provider exceptions
     * are not caught here, so they reach doSync and become DATABASE_ERROR. Each list in data is
     * set to null once applied, which drops the reference that data holds to it.
     */
    private void applyServerData(ContentResolver resolver, Models$AppInputData data, long dbVersion, boolean firstSync) throws OperationApplicationException, RemoteException {

        // Only reached after the server accepted a request built from local versions up to
        // dbVersion, so rows of the DELETED route stamped at or below that version are removed.
        // The first sync skips this step because doSync cleared the database before sending.
        if (!firstSync) {
            String deleteCriterion = "DbVersion <= " + dbVersion;
            resolver.delete(IridayProvider.UriRoute.DELETED.getUri(), deleteCriterion, null);
        }

        // Each setting below is written only when the server sent a non-null value, so a missing
        // field leaves the stored preference as it was. All edits go into one editor and are
        // committed together further down.
        if (data.settings != null) {

            SharedPreferences settingPrefs = MyApplication.getAppContext().getSharedPreferences("settingPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settingPrefs.edit();

            // Only lengths from 1 to 10 are stored. For example, 0 or 12 is ignored and the
            // previous length stays in force.
            if (data.settings.badgeLength != null && data.settings.badgeLength > 0 && data.settings.badgeLength <= 10) {
                settingsEditor.putInt("pinLenght", data.settings.badgeLength);
            }

            // A photo mode outside Settings.ADMITTED_ATTENDANCE_VALUES is dropped instead of being
            // stored.
            if (data.settings.usersPhotoMode != null && Settings.ADMITTED_ATTENDANCE_VALUES.contains(data.settings.usersPhotoMode)) {
                settingsEditor.putInt("usersPhotoMode", data.settings.usersPhotoMode);
            }

            // configurazioni mes
            if (data.settings.articleStagesNavigationStart != null && NavigationMode.isPossibleId(data.settings.articleStagesNavigationStart)) {
                settingsEditor.putInt("articleStagesNavigation", data.settings.articleStagesNavigationStart);
            }

            // An attendance mode that AttendanceMode.isAdmittedValue rejects is ignored, and the
            // previous value is kept.
            if (data.settings.mesAttendanceMode != null && Settings.AttendanceMode.isAdmittedValue(data.settings.mesAttendanceMode)) {
                settingsEditor.putInt("mesAttendacesMode", data.settings.mesAttendanceMode);
            }

            if (data.settings.mesRejectedQuantities != null) {
                settingsEditor.putBoolean("mesRejectedQuantities", data.settings.mesRejectedQuantities);
            }

            if (data.settings.mesDeferredInsert != null) {
                settingsEditor.putBoolean("mesDeferredInsert", data.settings.mesDeferredInsert);
            }

            // The deferred insert step must be one of Settings.intervalOptions. Any other number
            // is not stored.
            if (data.settings.mesDeferredInsertStep != null && Settings.intervalOptions.contains(data.settings.mesDeferredInsertStep)) {
                settingsEditor.putInt("mesDeferredInsertStep", data.settings.mesDeferredInsertStep);
            }

            if (data.settings.mesCompletedHidingTime != null) {
                settingsEditor.putInt("mesHidingTime", data.settings.mesCompletedHidingTime);
            }

            if (data.settings.mesViewParamsCustomerOrders != null) {
                // When a view-params value is not a binary string, the stored key is removed
                // rather than left holding an older value. The same rule holds for the three
                // view-params blocks that follow.
                if (StringUtils.isBinaryString(data.settings.mesViewParamsCustomerOrders))
                    settingsEditor.putString("viewParamsCustomerOrders", data.settings.mesViewParamsCustomerOrders);
                else
                    settingsEditor.remove("viewParamsCustomerOrders");
            }

            if (data.settings.mesViewParamsProductionOrders != null) {
                if (StringUtils.isBinaryString(data.settings.mesViewParamsProductionOrders))
                    settingsEditor.putString("viewParamsProductionOrders", data.settings.mesViewParamsProductionOrders);
                else
                    settingsEditor.remove("viewParamsProductionOrders");
            }

            if (data.settings.mesViewParamsArticles != null) {
                if (StringUtils.isBinaryString(data.settings.mesViewParamsArticles))
                    settingsEditor.putString("viewParamsArticles", data.settings.mesViewParamsArticles);
                else
                    settingsEditor.remove("viewParamsArticles");
            }

            if (data.settings.mesViewParamsArticleStages != null) {
                if (StringUtils.isBinaryString(data.settings.mesViewParamsArticleStages))
                    settingsEditor.putString("viewParamsArticleStages", data.settings.mesViewParamsArticleStages);
                else
                    settingsEditor.remove("viewParamsArticleStages");
            }

            // Stored as sent, without the binary-string check that the other view-params values go
            // through.
            if (data.settings.mesViewParamsDeferred != null) {
                settingsEditor.putString("mesViewParamsDeferred", data.settings.mesViewParamsDeferred);
            }

            if (data.settings.mesIsAddDocumentsEnabled != null) {
                settingsEditor.putBoolean("mesIsAddDocumentsEnabled", data.settings.mesIsAddDocumentsEnabled);
            }

            if (data.settings.mesShowCustomerRefCodeOnOrder != null) {
                settingsEditor.putBoolean("mesShowCustomerRefCodeOnOrder", data.settings.mesShowCustomerRefCodeOnOrder);
            }


            if (data.settings.mesShowCustomerRefCodeOnOrderArticle != null) {
                settingsEditor.putBoolean("mesShowCustomerRefCodeOnOrderArticle", data.settings.mesShowCustomerRefCodeOnOrderArticle);
            }

            if (data.settings.mesManageArticleImage != null) {
                settingsEditor.putBoolean("mesManageArticleImage", data.settings.mesManageArticleImage);
            }

            // Checked against Settings.intervalChoices, which is a different set from the
            // intervalOptions used for the deferred insert step.
            if (data.settings.mesNotSupervisedEndMinutesStep != null && Settings.intervalChoices.contains(data.settings.mesNotSupervisedEndMinutesStep)) {
                settingsEditor.putInt("mesNotSupervisedEndMinutesStep", data.settings.mesNotSupervisedEndMinutesStep);
            }

            if (data.settings.mesArticleStageReopeningTimeLimit != null) {
                settingsEditor.putInt("mesArticleStageReopeningTimeLimitMinutes", data.settings.mesArticleStageReopeningTimeLimit);
            }

            if (data.settings.mesUnsupervisedOwnership != null) {
                settingsEditor.putBoolean("mesUnsupervisedOwnership", data.settings.mesUnsupervisedOwnership);
            }

            if (data.settings.attendancesLoginExpiration != null) {


                // Zero and positive values are stored as given. A negative value is replaced by
                // 30, so -5 ends up as 30 seconds.
                if (data.settings.attendancesLoginExpiration >= 0)
                    settingsEditor.putInt("attendancesLoginExpirationSeconds", data.settings.attendancesLoginExpiration);
                else
                    settingsEditor.putInt("attendancesLoginExpirationSeconds", 30);
            }

            if (data.settings.mesLoginExpiration != null) {

                // Works the same way as the attendances expiry, but a negative value becomes 60
                // seconds.
                if (data.settings.mesLoginExpiration >= 0)
                    settingsEditor.putInt("mesLoginExpirationSeconds", data.settings.mesLoginExpiration);
                else
                    settingsEditor.putInt("mesLoginExpirationSeconds", 60);
            }

            if(data.settings.mesArticleStageQuantityOnCompletion!=null){
                settingsEditor.putBoolean("mesArticleStageQuantityOnCompletion", data.settings.mesArticleStageQuantityOnCompletion);
            }

            if(data.settings.mesArticleStageSequencingMode!=null){
                settingsEditor.putInt("merArticleStageSequencingMode", data.settings.mesArticleStageSequencingMode);
            }

            if(data.settings.mesQualityControlExecutedDefault!=null){
                settingsEditor.putBoolean("mesQualityControlExecutedDefault", data.settings.mesQualityControlExecutedDefault);
            }

            if(data.settings.mesShowGroupedArticleStages!=null){
                settingsEditor.putBoolean("mesShowGroupedArticleStages", data.settings.mesShowGroupedArticleStages);
            }

            if (data.settings.mesArticleStageQuantityOnPause != null) {
                settingsEditor.putBoolean("mesArticleStageQuantityOnPause", data.settings.mesArticleStageQuantityOnPause);
            }

            if (data.settings.mesComponentsUseQuantityOnCompletion != null) {
                settingsEditor.putBoolean("mesComponentsUseQuantityOnPause", data.settings.mesComponentsUseQuantityOnCompletion);
            }

            if (data.settings.mesMachineStationQuantityUnitaryIncrement != null) {
                settingsEditor.putBoolean("MesMachineStationQuantityUnitaryIncrement", data.settings.mesMachineStationQuantityUnitaryIncrement);
            }

            if (data.settings.mesEnableArticleStageUserPriorities != null) {
                settingsEditor.putBoolean("MesEnableArticleStageUserPriorities", data.settings.mesEnableArticleStageUserPriorities);
            }

            if (data.settings.mesEnableArticleStageMachinePriorities != null) {
                settingsEditor.putBoolean("MesEnableArticleStageMachinePriorities", data.settings.mesEnableArticleStageMachinePriorities);
            }

            if(data.settings.mesUserActivitiesPauseOnNewStart!=null){
                settingsEditor.putBoolean("MesUserActivitiesPauseOnNewStart", data.settings.mesUserActivitiesPauseOnNewStart);
            }

            if (data.settings.mesEnableDoneArticleStageActions!=null){
                settingsEditor.putBoolean("mesEnableDoneArticleStageActions", data.settings.mesEnableDoneArticleStageActions);
            }

            if (data.settings.mesShowProducedQuantityAlways!=null){
                settingsEditor.putBoolean("mesShowProducedQuantityAlways",data.settings.mesShowProducedQuantityAlways);
            }

            if(data.settings.mesEnablePickingList!=null){
                settingsEditor.putBoolean("mesEnablePickingList", data.settings.mesEnablePickingList);
            }

            if(data.settings.mesManageArticleStageRequiredQuantities!=null){
                settingsEditor.putBoolean("mesManageArticleStageRequiredQuantities", data.settings.mesManageArticleStageRequiredQuantities);
            }

            if(data.settings.mesEnableLotManagement!=null){
                settingsEditor.putBoolean("mesEnableLotManagement ", data.settings.mesEnableLotManagement);
            }

            if(data.settings.mesEnableStoreManagement!=null){
                settingsEditor.putBoolean("mesEnableStoreManagement ", data.settings.mesEnableStoreManagement);
            }

            if(data.settings.mesEventEditMode!=null){
                settingsEditor.putInt("mesEventEditMode", data.settings.mesEventEditMode);
            }

            if(data.settings.mesGuidelinesOnActivityStart!=null){
                settingsEditor.putInt("mesGuidelinesOnActivityStart", data.settings.mesGuidelinesOnActivityStart);
            }

            if(data.settings.mesQualityControlsOnActivityStart!=null){
                settingsEditor.putInt("mesQualityControlsOnActivityStart", data.settings.mesQualityControlsOnActivityStart);
            }

            if(data.settings.mesEnableBomUpdate!=null){
                settingsEditor.putBoolean("mesEnableBomUpdate", data.settings.mesEnableBomUpdate);
            }

            if(data.settings.mesDeferredEditableDays!=null){
                // A negative number removes the key entirely, while 0 is kept as a real value.
                if(data.settings.mesDeferredEditableDays>=0)
                    settingsEditor.putInt("mesDeferredEditableDays", data.settings.mesDeferredEditableDays);
                else
                    settingsEditor.remove("mesDeferredEditableDays");
            }

            if(data.settings.mesMainMenuChoices!=null){
                settingsEditor.putString("mesMainMenuPinnedChoices", data.settings.mesMainMenuChoices);
            }

            if(data.settings.mesMainMenuDisabledChoices!=null){
                settingsEditor.putString("mesMainMenuDisabledChoices", data.settings.mesMainMenuDisabledChoices);
            }

            if(data.settings.mesPlannedStartFilterToleranceDays!=null){
                // Values from -1 upward are stored, so -1 is accepted. Anything lower, for example
                // -3, is stored as 0.
                if(data.settings.mesPlannedStartFilterToleranceDays>=-1)
                    settingsEditor.putInt("mesPlannedStartFilterToleranceDays", data.settings.mesPlannedStartFilterToleranceDays);
                else
                    settingsEditor.putInt("mesPlannedStartFilterToleranceDays", 0);
            }

            if(data.settings.attendancesEnablePin!=null){
                settingsEditor.putBoolean("attendancesEnablePin", data.settings.attendancesEnablePin);
            }

            if(data.settings.attendancesEnableBadgeHardware!=null){
                settingsEditor.putBoolean("attendancesEnableBadgeHardware", data.settings.attendancesEnableBadgeHardware);
            }

            if(data.settings.attendancesEnableBadgeHardwareAutomaticAction!=null){
                settingsEditor.putBoolean("attendancesEnableBadgeHardwareAutomaticAction", data.settings.attendancesEnableBadgeHardwareAutomaticAction);
            }

            if(data.settings.mesEnablePin!=null){
                settingsEditor.putBoolean("mesEnablePin", data.settings.mesEnablePin);
            }

            if(data.settings.mesEnableBadgeHardware!=null){
                settingsEditor.putBoolean("mesEnableBadgeHardware", data.settings.mesEnableBadgeHardware);
            }

            if(data.settings.mesArticleStageGroupQuantityCoverage!=null){
                settingsEditor.putInt("mesArticleStageGroupQuantityCoverage", data.settings.mesArticleStageGroupQuantityCoverage);
            }

            if(data.settings.mesPrintArticleStagesEnabled!=null){
                settingsEditor.putInt("mesPrintArticleStagesEnabled", data.settings.mesPrintArticleStagesEnabled);
            }

            if(data.settings.mesLabelPrintForRootOnCompletion!=null){
                settingsEditor.putInt("mesLabelPrintForRootOnCompletion", data.settings.mesLabelPrintForRootOnCompletion);
            }

            if(data.settings.mesLabelPrintForComponentOnCompletion!=null){
                settingsEditor.putInt("MesLabelPrintForComponentOnCompletion", data.settings.mesLabelPrintForComponentOnCompletion);
            }

            if(data.settings.mesShowArticleStageProgress!=null){
                settingsEditor.putBoolean("mesShowArticleStageProgress", data.settings.mesShowArticleStageProgress);
            }

            if(data.settings.mesStoreLoadDefaultStorePresel!=null){
                settingsEditor.putBoolean("mesStoreLoadDefaultStorePresel", data.settings.mesStoreLoadDefaultStorePresel);
            }

            if (data.settings.mesStoreUnloadDefaultStorePresel!=null){
                settingsEditor.putBoolean("mesStoreUnloadDefaultStorePresel", data.settings.mesStoreUnloadDefaultStorePresel);
            }

            if (data.settings.mesOrderedArticleStagesLimit!=null){
                settingsEditor.putInt("mesOrderedArticleStagesLimit", data.settings.mesOrderedArticleStagesLimit);
            }

            if (data.settings.mesAsQuantityExceededCheck!=null){
                settingsEditor.putInt("mesAsQuantityExceededCheck", data.settings.mesAsQuantityExceededCheck);
            }

            if (data.settings.mesAsQuantityNotReachedCheck!=null){
                settingsEditor.putInt("mesAsQuantityNotReachedCheck", data.settings.mesAsQuantityNotReachedCheck);
            }

            if (data.settings.mesShowOrphanRequiredQuantitiesOnStageDetails!=null){
                settingsEditor.putBoolean("mesShowOrphanRequiredQuantitiesOnStageDetails",data.settings.mesShowOrphanRequiredQuantitiesOnStageDetails);
            }

            if (data.settings.mesEnableActualActivityCustomId!=null){
                settingsEditor.putBoolean("mesEnableActualActivityCustomId",data.settings.mesEnableActualActivityCustomId);
            }

            if (data.settings.mesEnableTickets!=null){
                settingsEditor.putBoolean("mesEnableTickets",data.settings.mesEnableTickets);
            }

            if (data.settings.mesEnableTicketFromArticleStage!=null){
                settingsEditor.putBoolean("mesEnableTicketFromArticleStage",data.settings.mesEnableTicketFromArticleStage);
            }

            if (data.settings.mesIsLotMovementAutomaticEnabled!=null){
                settingsEditor.putBoolean("MesIsLotMovementAutomaticEnabled",data.settings.mesIsLotMovementAutomaticEnabled);
            }

            if (data.settings.mesEnableLocalProcessedCounter!=null){
                settingsEditor.putBoolean("mesEnableLocalProcessedCounter",data.settings.mesEnableLocalProcessedCounter);
            }

            if(data.settings.mesQualityControlsOnArticleStageCompletion!=null){
                settingsEditor.putInt("mesQualityControlsOnArticleStageCompletion",data.settings.mesQualityControlsOnArticleStageCompletion);
            }

            if(data.settings.mesEnableProductionOrderOrdering!=null){
                settingsEditor.putBoolean("MesEnableProductionOrderOrdering", data.settings.mesEnableProductionOrderOrdering);
            }

            if(data.settings.mesHideNotPlannedProductionOrders!=null){
                settingsEditor.putBoolean("mesHideNotPlannedProductionOrders",data.settings.mesHideNotPlannedProductionOrders);
            }

            if(data.settings.mesEnableMachineUnavailabilityEnding!=null){
                settingsEditor.putBoolean("mesEnableMachineUnavailabilityEnding",data.settings.mesEnableMachineUnavailabilityEnding);
            }

            if(data.settings.mesEnableArticleStageGenericSignature!=null){
                settingsEditor.putBoolean("mesEnableArticleStageGenericSignature",data.settings.mesEnableArticleStageGenericSignature);
            }

            if(data.settings.mesEnableActivityTeamManagement!=null){
                settingsEditor.putBoolean("mesEnableActivityTeamManagement",data.settings.mesEnableActivityTeamManagement);
            }

            // commit() writes synchronously, before any database work in this method. Settings
            // therefore persist even if a later provider call throws and the sync is reported as a
            // database error.
            settingsEditor.commit();

            // Boolean.TRUE.equals treats a null flag as false, so cover documents are deleted only
            // on an explicit true.
            if (Boolean.TRUE.equals(data.settings.isPinCoverDeleted)) {
                resolver.delete(IridayProvider.UriRoute.DOCUMENTS.getUri(), "TableName = 'PinCover'", null);
            }
        }

        // Called on every applied response, whatever data.settings held.
        DeviceRemoteSettings.saveRemoteSettings(data.updatedDeviceSettings);

        // Deleted users are removed only on incremental syncs, since the first sync starts from a
        // cleaned database. The id list becomes an SQL IN clause through DbStatics.toIntList.
        if (!firstSync && data.deletedUsersId != null && data.deletedUsersId.size() > 0) {
            String selection = BaseColumns._ID + " IN " + DbStatics.toIntList(data.deletedUsersId);
            resolver.delete(IridayProvider.UriRoute.USERS.getUri(), selection, null);
            data.deletedUsersId = null;
        }

        // sincronizzo gli utenti
        if (data.updatedUsers != null && data.updatedUsers.size() > 0) {
            // On the first sync the rows are bulk-inserted into the plain USERS route. Later syncs
            // send update operations to a URI tagged with upsert=true, each selecting its row by
            // _id.
            Uri targetUri = IridayProvider.UriRoute.USERS.getUri();
            ContentValues[] cvalues = null;
            ArrayList<ContentProviderOperation> ops = null;
            if (firstSync) {
                cvalues = new ContentValues[data.updatedUsers.size()];
            } else {
                ops = new ArrayList<>();
                targetUri = targetUri.buildUpon().appendQueryParameter("upsert", "true").build();
            }

            int idx = 0;
            for (Models$User user : data.updatedUsers) {
                ContentValues cvUser = new ContentValues();
                cvUser.put("FirstName", user.firstName);
                cvUser.put("LastName", user.lastName);
                cvUser.put("Badge", user.badge);
                cvUser.put("BadgeHw", user.badgeHw);
                cvUser.put("_id", user._id);
                cvUser.put("IsDisabled", user.isDisabled);
                // idx advances only on the first sync. The array was sized to the list length, so
                // every slot is filled before bulkInsert.
                if (firstSync) {
                    cvalues[idx++] = cvUser;
                } else {

                    ops.add(ContentProviderOperation.newUpdate(targetUri)
                            .withValues(cvUser)
                            .withSelection("_id = " + user._id, null)
                            .build());
                }
            }
            if (firstSync) {
                resolver.bulkInsert(targetUri, cvalues);
            } else {
                // The whole list of operations goes to the provider under this authority in one
                // applyBatch call. A failure throws OperationApplicationException or
                // RemoteException up to doSync.
                resolver.applyBatch("it.mimedex.iriday.attendance.contentprovider", ops);
            }

            data.updatedUsers = null;
        }

        // sincronizzo le impostazioni utente
        if (data.updatedUserSettings != null && data.updatedUserSettings.size() > 0) {
            // The replace=true parameter is set on the URI for both the bulk insert and the batch
            // path.
            Uri targetUri = IridayProvider.UriRoute.USER_SETTINGS.getUri().buildUpon()
                    .appendQueryParameter("replace", "true").build();
            ArrayList<ContentValues> cvalues = null;
            ArrayList<ContentProviderOperation> ops = null;
            if (firstSync) {
                cvalues = new ArrayList<>();
            } else {
                ops = new ArrayList<>();
            }

            for (Models$UserSettingModel setting : data.updatedUserSettings) {

                // A setting that fails validation is skipped completely: it is neither inserted
                // nor deleted, and any local row for it stays unchanged.
                if (!UserSettingsValidator.isValidValue(setting.settingKey,setting.value))
                    continue;

                // On incremental syncs a null value means the setting was removed, so its row is
                // deleted by _id. On the first sync a null value that passes validation is
                // inserted with a null Value.
                if (!firstSync && setting.value == null) {
                    String selection = "_id = " + setting._id;
                    ops.add(ContentProviderOperation.newDelete(targetUri)
                            .withSelection(selection, null)
                            .build());
                } else {

                    ContentValues cvSetting = new ContentValues();
                    cvSetting.put("_id", setting._id);
                    cvSetting.put("UserId", setting.userId);
                    cvSetting.put("SettingKey", setting.settingKey);
                    cvSetting.put("Value", setting.value);
                    if (firstSync) {
                        cvalues.add(cvSetting);

                    } else {
                        ops.add(ContentProviderOperation.newInsert(targetUri).withValues(cvSetting).build());
                    }
                }
            }
            if (firstSync) {
                // Validation may have skipped every entry, so the bulk insert and the batch run
                // only when something was collected.
                if (cvalues.size() > 0) {
                    resolver.bulkInsert(targetUri, cvalues.toArray(new ContentValues[cvalues.size()]));
                }
            } else {
                if (ops.size() > 0) {
                    resolver.applyBatch("it.mimedex.iriday.attendance.contentprovider", ops);
                }
            }
            data.updatedUserSettings = null;
        }
        // On the first sync attendances are bulk-inserted into ATTENDANCES. Later syncs insert
        // through ATTENDANCES_MERGE after deleting older rows for the same user.
        if (data.attendances != null && data.attendances.size() > 0) {
            Uri targetUri;
            ArrayList<ContentValues> cvalues = null;
            ArrayList<ContentProviderOperation> ops = null;
            if (firstSync) {
                cvalues = new ArrayList<>();
                targetUri = IridayProvider.UriRoute.ATTENDANCES.getUri();
            } else {
                ops = new ArrayList<>();
                targetUri = IridayProvider.UriRoute.ATTENDANCES_MERGE.getUri();
            }
            for (Models$AttendanceInput attendance : data.attendances) {

                if (!firstSync) {
                    // Only rows at or below dbVersion are deleted. Rows written locally after
                    // doSync read dbVer carry a higher version and survive the server's
                    // replacement data.
                    String selection = "UserId = " + attendance.userId + " AND " + "DbVersion <= " + dbVersion;
                    ops.add(ContentProviderOperation.newDelete(IridayProvider.UriRoute.ATTENDANCES.getUri())
                            .withSelection(selection, null)
                            .build());
                }

                // An entry without an entry timestamp inserts nothing. On incremental syncs it
                // still queues the delete above, which clears that user's synced attendances.
                if (attendance.entryTimestamp != null) {
                    ContentValues cvAttendance = new ContentValues();
                    cvAttendance.put("UserId", attendance.userId);
                    cvAttendance.put("EntryTimestamp", attendance.entryTimestamp);
                    cvAttendance.put("ServerAttendanceId", attendance.serverAttendanceId);
                    // Stamping dbVersion keeps these rows out of the next upload. doSync records
                    // dbVer as the last synced version, so with dbVer 42 the next query asks for
                    // DbVersion 43 and up.
                    cvAttendance.put("DbVersion", dbVersion);
                    if (firstSync) {
                        cvalues.add(cvAttendance);
                    } else {
                        ops.add(ContentProviderOperation.newInsert(targetUri).withValues(cvAttendance).build());
                    }

                }
            }
            if (firstSync) {
                if (cvalues.size() > 0)
                    resolver.bulkInsert(targetUri, cvalues.toArray(new ContentValues[cvalues.size()]));
            } else {
                // The batch runs while holding DatabaseSchema.writeLock, which serializes it with
                // other holders of that lock.
                synchronized (DatabaseSchema.writeLock) {
                    resolver.applyBatch("it.mimedex.iriday.attendance.contentprovider", ops);
                }
            }

        }

        // Runs on every applied response, first sync included. It removes the geolocations with
        // versions up to dbVersion, which is the range doSync has just sent.
        String attendanceGeolocationDeleteCriterion = "DbVersion <= " + dbVersion;
        resolver.delete(IridayProvider.UriRoute.ATTENDANCE_GEOLOCATIONS.getUri(), attendanceGeolocationDeleteCriterion, null);


        // sincronizzo le foto utente mancanti sul dispositivo, queste verranno scaricate
        if (data.photosData != null && data.photosData.size() > 0) {
            // Both paths use the USER_IMAGE_UPSERT route. Each row records a server photo that
            // still has to be fetched, with a zero transfer attempt count.
            Uri targetUri = IridayProvider.UriRoute.USER_IMAGE_UPSERT.getUri();
            ContentValues[] cvalues = null;
            ArrayList<ContentProviderOperation> ops = null;
            if (firstSync) {
                cvalues = new ContentValues[data.photosData.size()];
            } else {
                ops = new ArrayList<>();
            }

            int idx = 0;

            for (Models$ToBeDownloadedUserPhotoData photoData : data.photosData) {

                ContentValues cvPhotoData = new ContentValues();
                cvPhotoData.put("ServerDocumentId", photoData.documentId);
                cvPhotoData.put("SyncKey", photoData.syncKey);
                cvPhotoData.put("StateId", 2);
                cvPhotoData.put("TransferAttempt", 0);
                cvPhotoData.put("ImageTimestamp", photoData.photoTimestamp);
                cvPhotoData.put("DbVersion", dbVersion);
                cvPhotoData.put("TypeId", 0);
                // Code holds the user id as a decimal string, so user 17 is stored as "17".
                cvPhotoData.put("Code", Integer.toString(photoData.userId));
                //dati di riferimento
                cvPhotoData.put("_userId", photoData.userId);

                if (firstSync) {
                    cvalues[idx++] = cvPhotoData;
                } else {
                    // These update operations carry no selection. Which row they touch is left to
                    // the USER_IMAGE_UPSERT route.
                    ops.add(ContentProviderOperation.newUpdate(targetUri)
                            .withValues(cvPhotoData)
                            .build());

                }
            }
            if (firstSync) {
                resolver.bulkInsert(targetUri, cvalues);
            } else {
                // This batch synchronizes on DatabaseSchema.readLock, so it is mutually exclusive
                // only with other blocks that lock that same object, not with holders of
                // writeLock.
                synchronized (DatabaseSchema.readLock) {
                    resolver.applyBatch("it.mimedex.iriday.attendance.contentprovider", ops);
                }
            }
            data.photosData = null;
        }
        // cancello i documenti eliminati sul server
        if (!firstSync && data.deletedDocumentsSyncKeys != null && data.deletedDocumentsSyncKeys.size() > 0) {
            String selection = "SyncKey IN " + DbStatics.toStringList(data.deletedDocumentsSyncKeys);
            resolver.delete(IridayProvider.UriRoute.DOCUMENTS.getUri(), selection, null);
        }

        //sysncronizzo i documenti di qualsiasi tipo
        if (data.updatedDocuments != null && data.updatedDocuments.size() > 0) {

            // First sync bulk-inserts into DOCUMENTS. Later syncs send insert operations to
            // DOCUMENT_UPSERT.
            Uri targetUri;
            ContentValues[] cvalues = null;
            ArrayList<ContentProviderOperation> ops = null;
            if (firstSync) {
                cvalues = new ContentValues[data.updatedDocuments.size()];
                targetUri = IridayProvider.UriRoute.DOCUMENTS.getUri();
            } else {
                ops = new ArrayList<>();
                targetUri = IridayProvider.UriRoute.DOCUMENT_UPSERT.getUri();
            }

            int idx = 0;

            for (Models$Document document : data.updatedDocuments) {

                // For each incoming cover document a delete of all PinCover rows is queued ahead
                // of its insert, so existing covers are removed before the new one is written in
                // the same batch.
                if (!firstSync && "PinCover".equals(document.tableName)) {
                    // cancello i documenti copertina esistenti
                    ops.add(ContentProviderOperation.newDelete(IridayProvider.UriRoute.DOCUMENTS.getUri())
                            .withSelection("TableName = 'PinCover'", null)
                            .build());
                }

                ContentValues cvDocument = new ContentValues();
                cvDocument.put("SyncKey", document.syncKey);
                cvDocument.put("DocumentTimestamp", document.documentTimestamp);
                cvDocument.put("DocumentTypologyId", document.documentTypologyId);
                cvDocument.put("FileTitle", document.fileTitle);
                cvDocument.put("FileExtension", document.fileExtension);
                cvDocument.put("FileMime", document.fileMime);
                cvDocument.put("TableName", document.tableName);
                cvDocument.put("ReferenceTableRowId", document.referenceTableRowId);
                cvDocument.put("CreatedUserId", document.createdUserId);
                cvDocument.put("DbVersion", dbVersion);
                // The server id goes into ServerDocumentId. The local _id is not set from the
                // server.
                cvDocument.put("ServerDocumentId", document._id);
                cvDocument.put("DocumentTimestamp", document.documentTimestamp);

                if (firstSync) {
                    cvalues[idx++] = cvDocument;
                } else {
                    ops.add(ContentProviderOperation.newInsert(targetUri)
                            .withValues(cvDocument)
                            .build());

                }
            }
            if (firstSync) {
                resolver.bulkInsert(targetUri, cvalues);
            } else {
                synchronized (DatabaseSchema.readLock) {
                    resolver.applyBatch("it.mimedex.iriday.attendance.contentprovider", ops);
                }

            }
            data.updatedDocuments = null;
        }


        // Handled like the documents above, with ReferenceTableRowSyncKey added so the row is also
        // linked to its referenced row by sync key.
        if (data.updatedSkDocuments != null && data.updatedSkDocuments.size() > 0) {

            Uri targetUri;
            ContentValues[] cvalues = null;
            ArrayList<ContentProviderOperation> ops = null;
            if (firstSync) {
                cvalues = new ContentValues[data.updatedSkDocuments.size()];
                targetUri = IridayProvider.UriRoute.DOCUMENTS.getUri();
            } else {
                ops = new ArrayList<>();
                targetUri = IridayProvider.UriRoute.DOCUMENT_UPSERT.getUri();
            }

            int idx = 0;

            for (Models$SkDocument document : data.updatedSkDocuments) {
                ContentValues cvDocument = new ContentValues();
                cvDocument.put("SyncKey", document.syncKey);
                cvDocument.put("DocumentTimestamp", document.documentTimestamp);
                cvDocument.put("DocumentTypologyId", document.documentTypologyId);
                cvDocument.put("FileTitle", document.fileTitle);
                cvDocument.put("FileExtension", document.fileExtension);
                cvDocument.put("FileMime", document.fileMime);
                cvDocument.put("TableName", document.tableName);
                cvDocument.put("ReferenceTableRowId", document.referenceTableRowId);
                cvDocument.put("CreatedUserId", document.createdUserId);
                cvDocument.put("DbVersion", dbVersion);
                cvDocument.put("ServerDocumentId", document._id);
                cvDocument.put("DocumentTimestamp", document.documentTimestamp);
                cvDocument.put("ReferenceTableRowSyncKey", document.referenceTableRowSyncKey);

                if (firstSync) {
                    cvalues[idx++] = cvDocument;
                } else {
                    ops.add(ContentProviderOperation.newInsert(targetUri)
                            .withValues(cvDocument)
                            .build());

                }
            }
            if (firstSync) {
                resolver.bulkInsert(targetUri, cvalues);
            } else {
                synchronized (DatabaseSchema.readLock) {
                    resolver.applyBatch("it.mimedex.iriday.attendance.contentprovider", ops);
                }

            }

            data.updatedSkDocuments = null;
        }

        // cancello le immagini locali usando la sync key
        if (data.deletedDocumentsSyncKeys != null && data.deletedDocumentsSyncKeys.size() > 0) {
            String selection = "SyncKey IN " + DbStatics.toStringList(data.deletedDocumentsSyncKeys);
            resolver.delete(IridayProvider.UriRoute.IMAGES.getUri(), selection, null);
        }

        // salvo le notifiche ricevute dal server
        if(firstSync){
            Models$ServerNotifInput notifInput = new Models$ServerNotifInput(true,true);
            notifInput.updatedNotifications = data.updatedNotifications;
            notifInput.updatedNotificationTargetUsers = data.updatedNotificationTargetUsers;
            notifInput.updatedNotificationUserServerData = data.updatedNotificationUserServerData;
            notifInput.maxNotificationsPerUser = data.maxNotificationsPerUser;
            NotifSyncStatics.syncNotifications(resolver, notifInput, dbVersion);
        }

        // solo in caso di first sync: purge delle immagini
        if (firstSync) {
            resolver.delete(IridayProvider.UriRoute.IMAGES_PURGE.getUri(), null, null);
        }
    }

    /**
     * Runs a purge only when syncState says one is due, and returns true in that case so doSync
     * can force a database analyze. Each of the three steps has its own try block, so one failure
     * is logged and the remaining steps still run. markPurged is called once the block runs, even
     * if some steps failed.
     */
    private boolean cleanupFiles(ContentResolver contentResolver) {

        if (syncState.isPurgeDue()) {
            // per prima cosa cancella i vecchi documenti marcati cancellati
            try {
                // Purges image rows through the IMAGES_PURGE route before the orphan file scans,
                // so files belonging to purged rows are then found unreferenced.
                contentResolver.delete(IridayProvider.UriRoute.IMAGES_PURGE.getUri(), null, null);
            } catch (Exception e) {
                ErrorsStatics.logCaughtException(e);
            }
            try {
                // Image files are checked against both the Path and FullSizeImagePath columns, so
                // a file referenced by either column is kept.
                FileStatics.deleteOrphanFiles(contentResolver,
                        StorageDirectory.IMMAGINI,
                        IridayProvider.UriRoute.IMAGES.getUri(),
                        new String[]{"Path", "FullSizeImagePath"});
            } catch (Exception e) {
                ErrorsStatics.logCaughtException(e);
            }
            try {
                FileStatics.deleteOrphanFiles(contentResolver,
                        StorageDirectory.DOCUMENTI,
                        IridayProvider.UriRoute.DOCUMENTS.getUri(),
                        new String[]{"Path"});
            } catch (Exception e) {
                ErrorsStatics.logCaughtException(e);
            }
            syncState.markPurged();
            return true;
        }
        return false;


    }

    @Override
    public SyncType getSyncType() {
        return SyncType.MAIN;
    }

    /**
     * Returns the instance field, not the MainSyncManager that doSync creates for each run.
     */
    @Override
    public SyncManager getSyncState() {
        return syncState;
    }

    /**
     * Broadcasts the end of a sync with SUCCESS true only for SUCCESSO. File transfers restart
     * only after success, while error posting is scheduled for every result.
     */
    @Override
    public void onSyncResult(SyncResult result) {
        // notifica agli eventuali helper in ascolto
        Intent intent = new Intent("it.mimedex.iriday.action.syncEnd");
        intent.putExtra("SUCCESS", result == SyncResult.SUCCESSO);
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);

        if (result == SyncResult.SUCCESSO) {
            // riavvia i trasferimenti file
            FileTransferWorker.restartTransfers();
        }

        ErrorsStatics.schedulePostErrors();
    }

    /**
     * Broadcasts the start, builds and sends the request, and maps each status code or exception
     * to a SyncResult. Every path returns from inside the loop except the generic exception catch,
     * which falls through to the final return.
     */
    @Override
    protected SyncResult doSync() {

        Intent intent = new Intent("it.mimedex.iriday.action.syncStart");
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);

        SyncResult result;

        ContentResolver contentResolver = MyApplication.getAppContext().getContentResolver();

        MainSyncManager syncManager = new MainSyncManager();
        try {

            // prima sincronizzazione
            boolean isFirstSync = !SyncPreferences.isFirstSyncDone();


            String apiToken = AuthStatics.getToken();

            // dbVer is the current local version and lastSyncDbVer the first version not yet sent.
            // With a stored last sync of 10 and dbVer 14, the inclusive BETWEEN queries below pick
            // rows stamped 11 to 14.
            long dbVer = SyncPreferences.getDbVersion();
            long lastSyncDbVer = syncManager.getLastSyncDbVersion() + 1;
            Models$AppOutputData dataToSend = new Models$AppOutputData();
            dataToSend.apiVersion = 15;

            if (isFirstSync) {
                // A lastSyncTime of 0 marks the first sync. The same test is passed as the third
                // argument to SyncQuery.sync.
                dataToSend.lastSyncTime = 0L;
            } else {
                dataToSend.lastSyncTime = syncManager.getServerTime();
                // verifico se e' necessario risincronizzare le impostazioni remote
                SharedPreferences sharedPreferences = MyApplication.getAppContext().getSharedPreferences("mainSyncPrefs", Context.MODE_PRIVATE);
                int remoteSettingsVersion = sharedPreferences.getInt("remoteSettingsVersion", 0);
                // A negative stored remoteSettingsVersion asks the server to send the remote
                // settings again. The 200 branch resets it to 0.
                if (remoteSettingsVersion < 0)
                    dataToSend.resyncRemoteSettings = true;
            }

            // invio il token notifiche se non ancora inviato al server
            SharedPreferences sharedPreferences = MyApplication.getAppContext().getSharedPreferences("fcmPrefs", Context.MODE_PRIVATE);
            boolean fcmTokenSent = sharedPreferences.getBoolean("tokenInviatoAlServer", false);
            boolean fcmTokenDirty = false;
            String fcmToken = null;

            // The token is sent only while it is not yet marked as sent and a token is stored.
            // fcmTokenDirty records that it must be marked as sent once the server answers 200.
            if (!fcmTokenSent) {
                fcmToken = sharedPreferences.getString("token", null);
                if (fcmToken != null) {
                    dataToSend.fcmToken = fcmToken;
                    fcmTokenDirty = true;
                }
            }

            // From here sharedPreferences refers to authPrefs, and the 200 branch reuses this
            // variable to save the device model.
            sharedPreferences = MyApplication.getAppContext().getSharedPreferences("authPrefs", Context.MODE_PRIVATE);
            String storedModelName = sharedPreferences.getString("deviceModel", null);
            String currentModelName = DeviceInfo.getDeviceDescription();
            // The model is sent when none is stored or it differs from the current description,
            // and modelChanged makes the 200 branch save it.
            boolean modelChanged = true;
            if (storedModelName != null && storedModelName.equals(currentModelName))
                modelChanged = false;
            else
                dataToSend.deviceModel = currentModelName;

            if (isFirstSync) {
                // The first sync clears local data through this maintenance command, keeping
                // stored errors, before anything is sent. The later bulk inserts rely on this.
                DbStatics.callProvider(contentResolver, IridayProvider.MaintenanceCommand.CLEAN_DB_EXCEPT_ERRORS);
            } else {
                // attendances
                {
                    String selection = "DbVersion BETWEEN " + lastSyncDbVer + " AND " + dbVer;
                    String[] projection = new String[]{
                            "UserId",
                            "EntryTimestamp",
                            "ExitTimestamp",
                            "ServerAttendanceId"
                    };

                    ArrayList<Models$AttendanceOutput> userAttendances = new ArrayList<>();
                    // -1 means no row has been read yet, so the first row's user starts the first
                    // group.
                    int lastUserId = -1;
                    Cursor cursor = null;
                    try {
                        // Sorting by UserId and then EntryTimestamp keeps each user's rows next to
                        // each other, which the grouping loop below needs.
                        cursor = contentResolver.query(IridayProvider.UriRoute.ATTENDANCES.getUri(), projection, selection, null, "UserId,EntryTimestamp");


                        if (cursor != null) {

                            while (cursor.moveToNext()) {
                                int userId = cursor.getInt(cursor.getColumnIndex("UserId"));
                                if (lastUserId == -1)
                                    lastUserId = userId;

                                // When the user id changes, the finished group is stored and a new
                                // list begins. For rows (5,t1),(5,t2),(8,t3), user 5 gets [t1,t2]
                                // at the third row, and [t3] is stored after the loop.
                                if (userId != lastUserId) {
                                    dataToSend.attendances.put(lastUserId, userAttendances);
                                    userAttendances = new ArrayList<>();
                                    lastUserId = userId;
                                }

                                Models$AttendanceOutput attendance = new Models$AttendanceOutput();
                                attendance.entryTimestamp = cursor.getLong(cursor.getColumnIndex("EntryTimestamp"));
                                // isNull is checked first so that a missing exit timestamp or
                                // server id is sent as null instead of a value read from a null
                                // column.
                                attendance.exitTimestamp = cursor.isNull(cursor.getColumnIndex("ExitTimestamp")) ? null : cursor.getLong(cursor.getColumnIndex("ExitTimestamp"));
                                attendance.serverAttendanceId = cursor.isNull(cursor.getColumnIndex("ServerAttendanceId")) ? null : cursor.getInt(cursor.getColumnIndex("ServerAttendanceId"));
                                userAttendances.add(attendance);
                            }
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                    // Stores the last group, which the loop never flushes. With no rows the list
                    // is empty and nothing is added.
                    if (userAttendances.size() > 0)
                        dataToSend.attendances.put(lastUserId, userAttendances);

                    // An empty map becomes null, and Gson's default leaves null fields out of the
                    // JSON, so no empty attendances object is sent.
                    if (dataToSend.attendances.isEmpty())
                        dataToSend.attendances = null;


                    selection = "DbVersion BETWEEN " + lastSyncDbVer + " AND " + dbVer;

                    cursor = null;
                    try {
                        // A null projection returns every column. The same DbVersion range as for
                        // attendances is used.
                        cursor = contentResolver.query(IridayProvider.UriRoute.ATTENDANCE_GEOLOCATIONS.getUri(), null, selection, null, null);


                        if (cursor != null) {
                            ArrayList<Models$AttendanceGeoLocation> geoLocations = new ArrayList<>();

                            while (cursor.moveToNext()) {
                                Models$AttendanceGeoLocation attendanceGeoLocation = new Models$AttendanceGeoLocation();
                                geoLocations.add(attendanceGeoLocation);
                                attendanceGeoLocation.typeId = cursor.getInt(cursor.getColumnIndex("TypeId"));
                                attendanceGeoLocation.refUserId = cursor.getInt(cursor.getColumnIndex("RefUserId"));
                                attendanceGeoLocation.refTimestamp = cursor.getLong(cursor.getColumnIndex("RefTimestamp"));

                                // Each optional measurement is set only when its column is not
                                // null, and otherwise keeps the model's default.
                                if (!cursor.isNull(cursor.getColumnIndex("Latitude")))
                                    attendanceGeoLocation.latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                                if (!cursor.isNull(cursor.getColumnIndex("Longitude")))
                                    attendanceGeoLocation.longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                                if (!cursor.isNull(cursor.getColumnIndex("HorizontalAccuracy")))
                                    attendanceGeoLocation.horizontalAccuracy = cursor.getFloat(cursor.getColumnIndex("HorizontalAccuracy"));
                                if (!cursor.isNull(cursor.getColumnIndex("Altitude")))
                                    attendanceGeoLocation.altitude = cursor.getDouble(cursor.getColumnIndex("Altitude"));
                                if (!cursor.isNull(cursor.getColumnIndex("VerticalAccuracy")))
                                    attendanceGeoLocation.verticalAccuracy = cursor.getFloat(cursor.getColumnIndex("VerticalAccuracy"));
                                if (!cursor.isNull(cursor.getColumnIndex("Bearing")))
                                    attendanceGeoLocation.bearing = cursor.getFloat(cursor.getColumnIndex("Bearing"));
                                if (!cursor.isNull(cursor.getColumnIndex("BearingAccuracy")))
                                    attendanceGeoLocation.bearingAccuracy = cursor.getFloat(cursor.getColumnIndex("BearingAccuracy"));
                                if (!cursor.isNull(cursor.getColumnIndex("Speed")))
                                    attendanceGeoLocation.speed = cursor.getFloat(cursor.getColumnIndex("Speed"));
                                if (!cursor.isNull(cursor.getColumnIndex("SpeedAccuracy")))
                                    attendanceGeoLocation.speedAccuracy = cursor.getFloat(cursor.getColumnIndex("SpeedAccuracy"));
                                if (!cursor.isNull(cursor.getColumnIndex("Timestamp")))
                                    attendanceGeoLocation.timestamp = cursor.getLong(cursor.getColumnIndex("Timestamp"));
                                attendanceGeoLocation.notes = cursor.getString(cursor.getColumnIndex("Notes"));
                            }
                            // With no rows the field is left unset, so it does not appear in the
                            // JSON.
                            if (geoLocations.size() > 0)
                                dataToSend.attendanceGeoLocations = geoLocations;
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }

            }
            // The body is serialized once before the loop, so a retry after 401 resends the same
            // content with only the token changed.
            String content = new Gson().toJson(dataToSend);

            // al primo 401 si riprova una volta con un nuovo token
            int tryCounter = 0;
            // Loops at most twice: once normally, and once more after the first 401.
            while (true) {
                boolean retry = false;
                int statusCode;
                SyncQuery.SyncResult syncResult = null;
                // result is reset on each pass so that an earlier attempt's outcome does not carry
                // over.
                result = SyncResult.SUCCESSO;
                // The server clock is synchronized first when needed. If that call does not return
                // 200, the sync request is skipped and the switch handles the time query's code.
                if (ServerTimeClock.needsResync()) {
                    statusCode = new TimeQuery().syncTime(apiToken);
                } else {
                    statusCode = 200;
                }
                if (statusCode == 200) {
                    syncResult = new SyncQuery().sync(apiToken, content, dataToSend.lastSyncTime == 0);
                    statusCode = syncResult.statusCode;
                }
                switch (statusCode) {
                    case 200: {
                        // The sent DbVersion is recorded as soon as 200 arrives, before
                        // applyServerData runs.
                        syncManager.setLastSyncDbVersion(dbVer);
                        if (isFirstSync) {
                            // sincronizzazione iniziale: le notifiche salvate ora con dbVer sono
                            // già allineate, la sync notifiche riparte da dbVer + 1
                            new NotifSyncUtils().setLastSyncDbVersion(dbVer);
                        }
                        if (fcmTokenDirty) {
                            //segno che ha avuto successo l'invio del token
                            FcmStatics.markTokenSentToServer(dataToSend.fcmToken);
                        }
                        if (modelChanged) {
                            // salvo il modello dispositivo inviato
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("deviceModel", currentModelName);
                            editor.commit();
                        }
                        // Throws provider exceptions to the catch below, which returns
                        // DATABASE_ERROR. In that case the server time below is not updated.
                        applyServerData(contentResolver, syncResult.data, dbVer, isFirstSync);
                        // After a first sync or a requested resync the stored version goes back to
                        // 0, which no longer triggers the resync flag on the next run.
                        if (isFirstSync || Boolean.TRUE.equals(dataToSend.resyncRemoteSettings)) {

                            sharedPreferences = MyApplication.getAppContext().getSharedPreferences("mainSyncPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("remoteSettingsVersion", 0);
                            editor.commit();
                        }
                        // Saved for the next request's lastSyncTime.
                        syncManager.setServerTime(syncResult.data.serverSyncTime);

                        boolean purged;
                        // A cleanup failure is logged and counted as no purge, so the sync still
                        // reports success.
                        try {
                            purged = cleanupFiles(contentResolver);
                        } catch (Exception e) {
                            ErrorsStatics.logCaughtException(e);
                            purged = false;
                        }

                        try {
                            // A forced analyze is requested after a first sync or after a purge,
                            // and a failure here is only logged.
                            DbStatics.analyzeIfNeeded(isFirstSync || purged);
                        } catch (Exception e) {
                            ErrorsStatics.logCaughtException(e);
                        }

                        // The token is refreshed only when the server asks for it and Google Play
                        // services report SUCCESS on this device.
                        if (syncResult.data.refreshFcmToken && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MyApplication.getAppContext()) == ConnectionResult.SUCCESS) {
                            FcmStatics.registerTokenListenerAndSync();
                        }
                        break;
                    }
                    case 401: {
                        // On the first 401 the token is cleared only if it is still the one just
                        // used, and a new one is fetched. The second 401 yields UNAUTHORIZED. Both
                        // set retry, so tryCounter 1 loops again and tryCounter 2 returns.
                        if (tryCounter == 0) {
                            // retry con un altro token
                            AuthStatics.clearTokenIfMatches(apiToken);
                            apiToken = AuthStatics.getToken();
                        } else {
                            result = SyncResult.UNAUTHORIZED;
                        }
                        tryCounter++;
                        retry = true;
                        break;
                    }
                    case 1000: // assenza di connessione
                        result = SyncResult.CONNESSIONE_ASSENTE;
                        break;
                    case 1001: // codice problema locale
                    case 1100: // eccezione json serializzazione
                        result = SyncResult.LOCAL_ERROR;
                        break;
                    case 1200: // eccezione json parsing
                    case 1201: // json nullo
                        result = SyncResult.PARSE_EXCEPTION;
                        break;
                    case 500:
                        result = SyncResult.INTERNAL_SERVER_ERROR;
                        break;
                    default:
                        result = SyncResult.IO_EXCEPTION;
                }
                // Only a 401 sets retry, and tryCounter stops the loop after the second attempt.
                if (retry && tryCounter < 2) {
                    continue;
                }
                return result;
            }
        } catch (AuthStatics.NoConnectionException e) {
            return SyncResult.CONNESSIONE_ASSENTE;
        } catch (AuthStatics.TokenRejectedException e) {
            return SyncResult.DISPOSITIVO_NON_REGISTRATO;
        } catch (RemoteException | OperationApplicationException | SQLException e) {
            result = SyncResult.DATABASE_ERROR;
            ErrorsStatics.logCaughtException(e);
            return result;
        } catch (AuthStatics.AuthFailedException e) {
            return SyncResult.IO_EXCEPTION;
        } catch (AuthStatics.JsonParseException e) {
            result = SyncResult.PARSE_EXCEPTION;
            ErrorsStatics.logCaughtException(e);
            return result;
        } catch (Exception e) {
            result = SyncResult.LOCAL_ERROR;
            ErrorsStatics.logCaughtException(e);
        }
        return result;
    }

}
