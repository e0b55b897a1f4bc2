/*
 * Moves image and document files between the device and the server as WorkManager jobs, handling
 * one file per run. doWork reads the direction from the input data. nextPendingItem then walks a
 * fixed list of item categories through the content provider and claims the first matching row.
 * handleDownload or handleUpload passes that row to downloadItem or uploadItem and writes the
 * outcome back to the row. A static per-direction counter, two static in-progress sets and
 * queryLock are shared by every worker in the process; each claimed row also makes scheduleWorkers
 * queue further runs of this class, so the queue drains through a chain of short jobs.
 */
package it.mimedex.iriday;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import it.mimedex.iriday.serverquery.ApiEndpoint;
import it.mimedex.iriday.serverquery.Models$Document;
import it.mimedex.iriday.serverquery.Models$DocumentBase;
import it.mimedex.iriday.serverquery.Models$ToBeUploadedArticleImageData;
import it.mimedex.iriday.serverquery.Models$ToBeUploadedUserPhotoData;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Each instance serves one WorkManager run. The instance fields below hold that run's direction,
 * item categories and HTTP connection, while the static fields are shared by all instances in the
 * process.
 */
public class FileTransferWorker extends Worker {

    private static final String logTag = DebugUtils.makeLogTag("FileTransfWork");

    /**
     * Direction of a run; it travels between runs as its name() in the input data under the key
     * transferType.
     */
    enum TransferType { DOWNLOAD, UPLOAD }

    enum TransferItemType { PIN_COVER, QUIZ_IMAGES, USER_IMAGES, ARTICLE_IMAGES, DOCUMENTS }

    /**
     * Outcome of one transfer attempt. NULL is the starting value before any branch assigns one.
     * BROKEN is produced only by downloadItem and UPLOAD_FAIL only by uploadItem; the two handlers
     * map each value either to a database update or to none.
     */
    public enum TransferResult {
        NULL,
        SUCCESSO,
        BROKEN,
        CANCELLED,
        CONNESSIONE_ASSENTE,
        DISPOSITIVO_NON_REGISTRATO,
        SOFT_ERROR,
        HARD_ERROR,
        UPLOAD_FAIL,
        PARSE_EXCEPTION;
    }

    /**
     * Per-direction position in enabledItemTypes. nextPendingItem reads it as the index of the
     * category to query first and moves it forward past categories with nothing pending; the
     * handlers pull it back with clampCount after a failed transfer. All access goes through
     * queryLock.
     */
    private static class TransferCounters {
        private int downloadCount;
        private int uploadCount;

        public int getCount(TransferType tt) {
            if (tt == TransferType.DOWNLOAD) {
                return downloadCount;
            }
            return uploadCount;
        }

        /**
         * Returns the value after the increment, which nextPendingItem uses directly as the next
         * index to try.
         */
        public int incrementCount(TransferType tt) {
            if (tt == TransferType.DOWNLOAD) {
                return ++downloadCount;
            }
            return ++uploadCount;
        }

        public void reset() {
            downloadCount = 0;
            uploadCount = 0;
        }

        /**
         * Only lowers a count, never raises it: uploadCount 1 with maxPermitted 0 becomes 0, while
         * uploadCount 0 with maxPermitted 1 stays 0.
         */
        public void clampCount(TransferType transferType, int maxPermitted) {
            if (transferType == TransferType.DOWNLOAD) {
                if (downloadCount > maxPermitted) {
                    downloadCount = maxPermitted;
                }
            } else if (uploadCount > maxPermitted) {
                uploadCount = maxPermitted;
            }
        }
    }//TransferCounters

    /**
     * Identity of a claimed row in the in-progress sets: category plus SyncKey, so the same
     * SyncKey under two categories counts as two different keys.
     */
    static class TransferKey {
        TransferItemType itemType;
        String syncKey;

        public TransferKey(TransferItemType itemType, String syncKey) {
            this.itemType = itemType;
            this.syncKey = syncKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TransferKey that = (TransferKey) o;
            return itemType == that.itemType && syncKey.equals(that.syncKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(itemType, syncKey);
        }
    }//TransferKey

    /**
     * One row read from the provider by nextPendingItem. Image and document columns are aliased to
     * the same names so a single record type carries both; the record is then passed unchanged to
     * the handler and to the transfer method.
     */
    static class TransferItem {
        TransferItemType itemType;
        /**
         * Index in enabledItemTypes of the category this row was found under; the handlers pass it
         * to clampCount so that category is queried again after a failure.
         */
        int queueIndex;
        String syncKey;
        int stateId;
        /**
         * Copy of the row's TransferAttempt. The handlers pre-increment it before writing it back,
         * and rows are selected only while the stored value is below 2.
         */
        int transferAttempt;
        // 0 = foto utente, 1 = immagine articolo, 3 = documento
        int typeId;
        int documentTypologyId;
        /**
         * Null when the RefId column is null; for documents it comes from ReferenceTableRowId,
         * which the upload selection requires to be non-null.
         */
        Integer refId;
        String refSyncKey;
        String path;
        /**
         * File read for upload: FullSizeImagePath for images, and the same Path column as path for
         * documents.
         */
        String uploadPath;
        String fileTitle;
        String fileExtension;
        String tableName;
        boolean uploadToModel;
        long timestamp;
        Integer createdUserId;
        int serverDocumentId;
        String mimeType;

        public TransferKey toKey() {
            return new TransferKey(this.itemType, this.syncKey);
        }
    }//TransferItem

    /**
     * Guards the counters, both in-progress sets and the post-transfer database updates, so
     * claiming a row and releasing it never interleave between workers.
     */
    private static final Object queryLock = new Object();
    /**
     * Serialises scheduleWorkers, so two callers cannot both see a slot as free and both enqueue
     * into it.
     */
    private static final Object workerLock = new Object();
    private static TransferCounters counters = new TransferCounters();
    /**
     * Raw sets of TransferKey for rows currently claimed by a worker in this process.
     * nextPendingItem excludes their SyncKeys from its queries, and the handlers remove the key
     * when they finish.
     */
    private static HashSet downloadInProgress = new HashSet();
    private static HashSet uploadInProgress = new HashSet();

    private static final String tempDirPath;

    static {
        // Runs once when the class loads, before any worker builds a temp file, so files left in
        // the temp directory by an earlier process are removed.
        tempDirPath = StorageDirectory.FILE_TRANSFER_TEMP.getPath();
        FileStatics.deleteDirByPath(tempDirPath);
    }

    /**
     * Per-run connection shared by uploadItem and downloadItem; each pass of their retry loop
     * replaces it, and their finally blocks disconnect it.
     */
    private HttpURLConnection connection = null;
    private ContentResolver resolver = MyApplication.getAppContext().getContentResolver();
    private TransferType transferType;
    private TransferItemType[] enabledItemTypes;

    public FileTransferWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // The string must be an exact TransferType name, as scheduleWorkers writes it with name();
        // an absent or unknown value makes valueOf throw and the run fail.
        transferType = TransferType.valueOf(getInputData().getString("transferType"));
        // This order is the order in which categories are queried: downloads look at PIN_COVER
        // rows first, then USER_IMAGES, while uploads query only USER_IMAGES.
        if (transferType == TransferType.DOWNLOAD){
            enabledItemTypes = new TransferItemType[]{TransferItemType.PIN_COVER, TransferItemType.USER_IMAGES};
        }else{
            enabledItemTypes = new TransferItemType[]{TransferItemType.USER_IMAGES};
        }
        // At most one row is transferred per run; further rows are handled by the runs that
        // nextPendingItem queues through scheduleWorkers.
        TransferItem nextItem = nextPendingItem();
        if (nextItem != null){
            if (transferType == TransferType.DOWNLOAD){
                handleDownload(nextItem);
            }
            else{
                handleUpload(nextItem);
            }
        }
        // Success is returned whatever the transfer outcome, because failures are recorded on the
        // row itself and retried through the counters rather than through WorkManager.
        return Result.success();
    }//doWork

    /**
     * Claims the next row to transfer for this worker's direction, or returns null. The whole
     * search runs under queryLock, so the counter read, the queries and the insertion into the
     * in-progress set form one step that no other worker can split.
     */
    private TransferItem nextPendingItem(){
        TransferItem item = null;
        synchronized (queryLock) {
            int currOrder = counters.getCount(transferType);
            // Once every category has been found empty, the counter sits at the array length.
            // Every later call then returns here without querying until clampCount or
            // restartTransfers lowers it.
            if (currOrder >= enabledItemTypes.length) {
                return null;
            }
            Cursor cursor = null;
            do {
                TransferItemType type = enabledItemTypes[currOrder];
                HashSet validationSet;
                if (transferType == TransferType.DOWNLOAD) {
                    validationSet = downloadInProgress;
                }
                else {
                    validationSet = uploadInProgress;
                }
                // Only keys of the current category are listed, so a SyncKey claimed under another
                // category does not hide this row.
                String exclusionClause = buildExclusionClause(validationSet, type);
                try {
                    Uri uri = null;
                    String selection = null;
                    String sortOrder = null;

                    switch (type) {
                        case USER_IMAGES:
                        case ARTICLE_IMAGES: {
                            // Downloads take rows in state 2 or 4 and uploads take rows in state
                            // 5. TransferAttempt < 2 drops rows that have used up their attempts,
                            // and also rows marked broken, because handleDownload sets the count
                            // to 2 in that case.
                            selection = (transferType == TransferType.DOWNLOAD ? "(StateId = 2 OR StateId = 4)" : "StateId = 5") + " AND TransferAttempt < 2";
                            if (exclusionClause != null) {
                                selection += " AND SyncKey NOT IN " + exclusionClause;
                            }
                            // Rows in state 4 sort after all others, then in insertion order, so a
                            // download takes a row in state 2 before any row in state 4.
                            sortOrder = "CASE tImages.StateId WHEN 4 THEN 1 ELSE 0 END, tImages.rowid";
                            // Only the first row of the resulting cursor is ever read below.
                            uri = (type == TransferItemType.USER_IMAGES ?
                                    IridayProvider.UriRoute.FOTO_UTENTI :
                                    IridayProvider.UriRoute.IMMAGINI_ARTICOLI).getUri()
                                    .buildUpon()
                                    .appendQueryParameter("limit", "1")
                                    .build();

                            // Every column is aliased to the same name as in the document
                            // projection, with NULL placeholders where images have no value, so
                            // the row-reading code after the switch works for both queries.
                            String[] projection = {
                                    (type == TransferItemType.USER_IMAGES ?
                                            "tUsers._id AS RefId" : "tArticles._id AS RefId"), " NULL AS RefSyncKey",
                                    "tImages.StateId AS StateId",
                                    "tImages.TypeId AS TypeId",
                                    "tImages.Path AS Path", "tImages.FullSizeImagePath AS UploadPath",
                                    "tImages.TransferAttempt AS TransferAttempt",
                                    "tImages.ImageTimestamp AS Timestamp",
                                    "tImages.ServerDocumentId AS ServerDocumentId",
                                    "tImages.MimeType AS MimeType",
                                    "tImages.SyncKey AS SyncKey",
                                    "tImages.UpdateUserId AS CREATED_USER_ID", " NULL AS FileTitle", " NULL AS FileExtension", " NULL AS TableName",
                                    "tImages.UploadToModel AS _uploadToModel", " NULL AS DocumentTypologyId"
                            };
                            cursor = resolver.query(uri, projection, selection, null, sortOrder);
                            break;
                        }
                        case QUIZ_IMAGES:
                        case PIN_COVER:
                        case DOCUMENTS: {
                            // All three categories read the documents route and are told apart
                            // only by TableName: PinCover rows, the two quiz tables, and every
                            // other table name.
                            switch (type) {
                                case PIN_COVER: {
                                    selection = "TableName = 'PinCover'";
                                    break;
                                }
                                case QUIZ_IMAGES: {
                                    selection = "(TableName = 'tQuizQuestions' OR TableName = 'tQuizTopics')";
                                    break;
                                }
                                case DOCUMENTS: {
                                    selection = "TableName <> 'PinCover' AND TableName <> 'tQuizQuestions' AND TableName <> 'tQuizTopics'";
                                    break;
                                }
                            }//switch (type)
                            selection += " AND TransferAttempt < 2";
                            if (this.transferType == TransferType.UPLOAD){
                                // Uploads also skip documents not yet linked to a referencing row,
                                // since the uploaded JSON carries ReferenceTableRowId.
                                selection += " AND ReferenceTableRowId IS NOT NULL ";
                            }
                            if (transferType == TransferType.DOWNLOAD) {
                                selection += " AND (StateId = 2 OR StateId = 4)";
                            } else {
                                selection += " AND StateId = 5";
                            }
                            if (exclusionClause != null){
                                selection += " AND SyncKey NOT IN " + exclusionClause;
                            }
                            // The selection admits only states 2, 4 and 5, so uploads see state 5
                            // and downloads see state 2 before state 4, each in insertion order.
                            sortOrder = "CASE StateId WHEN 5 THEN 0 " +
                                    " WHEN 2 THEN 1 " +
                                    " WHEN 4 THEN 2 " +
                                    "END " + ", rowid";
                            uri = IridayProvider.UriRoute.DOCUMENTS.getUri()
                                    .buildUpon()
                                    .appendQueryParameter("limit", "1")
                                    .build();

                            // TypeId is the constant 3, so every row from this route, pin covers
                            // and quiz images included, takes the document branches in the
                            // handlers and the transfer methods.
                            String[] projection = {
                                    "ReferenceTableRowId AS RefId", "ReferenceTableRowSyncKey AS RefSyncKey",
                                    "StateId AS StateId", "3 AS TypeId", "Path AS Path",
                                    "Path AS UploadPath", "TransferAttempt AS TransferAttempt",
                                    "DocumentTimestamp AS Timestamp", "ServerDocumentId AS ServerDocumentId", "FileMime AS MimeType", "SyncKey AS SyncKey",
                                    "CreatedUserId AS CREATED_USER_ID", "FileTitle AS FileTitle",
                                    "FileExtension AS FileExtension", "TableName AS TableName",
                                    "UploadToModel AS _uploadToModel",
                                    "DocumentTypologyId AS DocumentTypologyId"

                            };
                            cursor = resolver.query(uri, projection, selection, null, sortOrder);
                            break;
                        }
                    }//switch type
                    // A null or empty cursor leaves item null, and the loop moves on to the next
                    // category.
                    if (cursor != null && cursor.moveToNext()) {
                        item = new TransferItem();
                        item.itemType = type;
                        item.queueIndex = currOrder;
                        item.transferAttempt = cursor.getInt(cursor.getColumnIndex("TransferAttempt"));
                        item.syncKey = cursor.getString(cursor.getColumnIndex("SyncKey"));
                        item.stateId = cursor.getInt(cursor.getColumnIndex("StateId"));
                        // documentTypologyId stays 0 when the column is NULL, which it always is
                        // for image rows.
                        if (!cursor.isNull(cursor.getColumnIndex("DocumentTypologyId"))){
                            item.documentTypologyId = cursor.getInt(cursor.getColumnIndex("DocumentTypologyId"));
                        }
                        item.typeId = cursor.getInt(cursor.getColumnIndex("TypeId"));
                        if (!cursor.isNull(cursor.getColumnIndex("RefId"))) {
                            item.refId = cursor.getInt(cursor.getColumnIndex("RefId"));
                        }
                        item.refSyncKey = cursor.getString(cursor.getColumnIndex("RefSyncKey"));
                        item.path = cursor.getString(cursor.getColumnIndex("Path"));
                        item.uploadPath = cursor.getString(cursor.getColumnIndex("UploadPath"));
                        item.fileTitle= cursor.getString(cursor.getColumnIndex("FileTitle"));
                        item.fileExtension = cursor.getString(cursor.getColumnIndex("FileExtension"));
                        item.tableName = cursor.getString(cursor.getColumnIndex("TableName"));
                        // A NULL column reads as 0 here, so only a stored 1 gives true.
                        item.uploadToModel = cursor.getInt(cursor.getColumnIndex("_uploadToModel")) == 1;
                        item.timestamp = cursor.getLong(cursor.getColumnIndex("Timestamp"));
                        if (!cursor.isNull(cursor.getColumnIndex("CREATED_USER_ID"))) {
                            item.createdUserId = cursor.getInt(cursor.getColumnIndex("CREATED_USER_ID"));
                        }
                        item.serverDocumentId = cursor.getInt(cursor.getColumnIndex("ServerDocumentId"));
                        item.mimeType = cursor.getString(cursor.getColumnIndex("MimeType"));
                    }
                } finally {
                    if (cursor != null){
                        cursor.close();
                    }
                }
                // Adding the key here, still inside queryLock, means the runs just queued by
                // scheduleWorkers cannot claim this row until the handler removes it.
                if (item != null) {
                    scheduleWorkers(transferType);
                    if (transferType == TransferType.DOWNLOAD) {
                        downloadInProgress.add(item.toKey());
                    } else {
                        uploadInProgress.add(item.toKey());
                    }
                    break;//while
                }
                // Nothing is pending in this category, so the counter moves on for every later
                // call too. Example for downloads starting at 0: an empty PIN_COVER sets it to 1,
                // and if USER_IMAGES is also empty it becomes 2 and the method returns null.
                currOrder =  counters.incrementCount(transferType);
            } while (item == null && currOrder < enabledItemTypes.length);
        }
        return item;
    }//nextPendingItem

    /**
     * Runs the download outside any lock, then records the outcome under queryLock. CANCELLED and
     * HARD_ERROR are not in the switch, so they leave the row untouched and it stays selectable
     * while its attempts are below 2.
     */
    private void handleDownload(TransferItem item){
        try {
            TransferResult transferResult = null;
            if (!DeviceInfo.isNetworkConnected()) {
                transferResult = TransferResult.CONNESSIONE_ASSENTE;
            } else {
                transferResult = downloadItem(item);
            }
            ContentValues values = new ContentValues();
            synchronized (queryLock) {
                switch (transferResult) {
                    case BROKEN:
                    case PARSE_EXCEPTION: {
                        values.clear();
                        // Setting TransferAttempt to 2 removes the row from every later selection,
                        // since all queries require fewer than 2 attempts.
                        switch (item.typeId) {
                            case 0:
                            case 1: {
                                values.put("StateId", 4);
                                values.put("TransferAttempt", 2);
                                resolver.update(IridayProvider.UriRoute.IMAGES.getUri(), values, "SyncKey = '" + item.syncKey + "'", null);
                                break;
                            }
                            case 3: {
                                values.put("StateId", 4);
                                values.put("TransferAttempt", 2);

                                resolver.update(IridayProvider.UriRoute.DOCUMENTS.getUri(), values, "SyncKey = '" + item.syncKey + "'", null);
                                break;
                            }
                            default:
                                throw new RuntimeException("documentTypeId " + item.typeId + " non supportato");
                        }//switch item.typeId
                        // Local listeners receive state 4 with the row's reference: the owner id
                        // for images, the SyncKey for documents.
                        Intent intent = new Intent("it.mimedex.iriday.action.fileUpdated");
                        intent.putExtra("TYPE", toTypeCode(item.typeId));
                        intent.putExtra("TABLE_NAME", item.tableName);
                        intent.putExtra("STATE_ID", 4);
                        switch (item.typeId) {
                            case 0:
                            case 1: {
                                intent.putExtra("IMAGE_REF_ID", item.refId);
                                break;
                            }
                            case 3: {
                                intent.putExtra("DOCUMENT_SYNK_KEY", item.syncKey);
                                break;
                            }
                            default:
                                throw new RuntimeException("documentTypeId " + item.typeId + " non supportato");
                        }//switch item.typeId
                        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
                        break;
                    }//BROKEN

                    case SUCCESSO: {
                        break;
                    }//SUCCESSO
                    case NULL: {
                        ErrorsStatics.saveErrorEvent(logTag, "Situazione non prevista", "DownloadRunnable transferEsitoEnum NULL", "it.mimedex.iriday.FileTransferWorker", "handleDownload");
                        break;
                    }
                    case CONNESSIONE_ASSENTE:
                    case DISPOSITIVO_NON_REGISTRATO:
                    case SOFT_ERROR: {
                        values.clear();
                        switch (item.typeId) {
                            case 0:
                            case 1: {
                                // The attempt count is stored one higher, so a row that hits these
                                // results twice reaches 2 and is no longer selected.
                                values.put("TransferAttempt", ++item.transferAttempt);
                                resolver.update(IridayProvider.UriRoute.IMAGES.getUri(), values, "SyncKey = '" + item.syncKey + "'", null);
                                break;
                            }
                            case 3: {
                                values.put("TransferAttempt", ++item.transferAttempt);
                                resolver.update(IridayProvider.UriRoute.DOCUMENTS.getUri(), values, "SyncKey = '" + item.syncKey + "'", null);
                                break;
                            }
                            default:
                                throw new RuntimeException("documentTypeId " + item.typeId + " non supportato");
                        }//switch item.typeId
                        // When no sync is running, a full sync runs on this thread while queryLock
                        // is still held, and a follow-up sync is requested if it succeeds;
                        // meanwhile other workers wait in nextPendingItem.
                        if (!MainSyncTask.syncInProgress.isActive()) {
                            MainSyncTask sync = new MainSyncTask();
                            SyncResult syncResult = sync.runSync();
                            if (syncResult == SyncResult.SUCCESSO) {
                                triggerSync();
                            }
                        }
                        break;
                    }//SOFT_ERROR

                }//switch transferResult
                // The counter may already have moved past this row's category; lowering it to
                // queueIndex makes the next search start there again. Example: with the download
                // counter at 2, a USER_IMAGES row at index 1 that fails with attempt 1 sets the
                // counter to 1. At attempt 2 the row can no longer be selected, so the counter is
                // left alone.
                if (transferResult != TransferResult.SUCCESSO) {
                    //L'item era stato sottratto dal conteggio ma non riuscito ad essere trasferito
                    //Va reinserito nella lista degli item da trasferire
                    if (item.transferAttempt < 2) {
                        counters.clampCount(transferType, item.queueIndex);
                    }
                }
                // Released inside the lock so the next search sees it. The finally repeats the
                // removal for when an exception, such as the unsupported typeId error, leaves the
                // block early.
                downloadInProgress.remove(item.toKey());
            }
        }finally {
            downloadInProgress.remove(item.toKey());
        }
    }//handleDownload

    /**
     * Returns the same value for the three known type ids 0, 1 and 3, and -1 for anything else;
     * the result goes into broadcasts and into the image file path.
     */
    private int toTypeCode(int typeId){
        switch (typeId){
            case 0: return 0;
            case 1: return 1;
            case 3: return 3;
        }
        return -1;
    }

    /**
     * Same mapping as handleDownload, except that no result retires the row at once. UPLOAD_FAIL
     * and HARD_ERROR add one attempt too; CANCELLED changes nothing in the database, so while
     * TransferAttempt stays below 2 the row is selected again.
     */
    public void handleUpload(TransferItem item) {
        try {
            TransferResult transferResult = TransferResult.NULL;
            if (!DeviceInfo.isNetworkConnected()) {
                transferResult = TransferResult.CONNESSIONE_ASSENTE;
            } else {
                transferResult = uploadItem(item);
            }
            synchronized (queryLock) {
                // PARSE_EXCEPTION is absent here, like CANCELLED, so it also leaves the row and
                // its attempt count as they were.
                switch (transferResult) {
                    case UPLOAD_FAIL:
                    case HARD_ERROR:
                    case CONNESSIONE_ASSENTE:
                    case DISPOSITIVO_NON_REGISTRATO:
                    case SOFT_ERROR: {
                        ContentValues values = new ContentValues();
                        switch (item.typeId) {
                            case 0:
                            case 1: {
                                values.put("TransferAttempt", ++item.transferAttempt);
                                resolver.update(IridayProvider.UriRoute.IMAGES.getUri(), values, "SyncKey = '" + item.syncKey + "'", null);
                                break;
                            }
                            case 3: {
                                values.put("TransferAttempt", ++item.transferAttempt);
                                resolver.update(IridayProvider.UriRoute.DOCUMENTS.getUri(), values, "SyncKey = '" + item.syncKey + "'", null);
                                break;
                            }
                            default:
                                throw new RuntimeException("documentTypeId " + item.typeId + " non supportato");
                        }//switch item.typeId
                        // Same sync follow-up as in handleDownload, and it also runs while
                        // queryLock is held.
                        if (!MainSyncTask.syncInProgress.isActive()) {
                            MainSyncTask sync = new MainSyncTask();
                            SyncResult syncResult = sync.runSync();
                            if (syncResult == SyncResult.SUCCESSO) {
                                triggerSync();
                            }
                        }
                        break;
                    }//SOFT_ERROR
                    case SUCCESSO: {
                        break;
                    }//SUCCESSO
                    case NULL: {
                        ErrorsStatics.saveErrorEvent(logTag, "Situazione non prevista", "UploadRunnable transferEsitoEnum NULL", "it.mimedex.iriday.FileTransferWorker", "handleUpload");
                        break;
                    }
                }//switch uploadEsitoEnum
                // Uploads query only USER_IMAGES, so queueIndex is always 0, and this resets the
                // upload counter to 0 while attempts remain.
                if (transferResult != TransferResult.SUCCESSO) {
                    //L'item era stato sottratto dal conteggio ma non riuscito ad essere trasferito
                    //Va reinserito nella lista degli items da trasferire
                    if (item.transferAttempt < 2) {
                        counters.clampCount(transferType, item.queueIndex);
                    }
                }
                // The key is released both here and in the finally, so a row is never left claimed
                // after an exception in this method.
                uploadInProgress.remove(item.toKey());
            }
        }finally {
            uploadInProgress.remove(item.toKey());
        }
    }//handleUpload

    /**
     * Tells whether the row still exists, so a row deleted during a transfer is not rewritten.
     * Type ids other than 0, 1 and 3 throw.
     */
    private boolean hasRecord(ContentResolver resolver, int typeId, String syncKey){
        String sql;
        switch (typeId){
            case 0:
            case 1: {
                sql = "SELECT 1 FROM tImages WHERE SyncKey = '" + syncKey + "'";
                break;
            }
            case 3:{
                sql = "SELECT 1 FROM tDocuments WHERE SyncKey = '" + syncKey + "'";
                break;
            }
            default: throw new RuntimeException("documentTypeId " + typeId + " non supportato");
        }//switch typeId
        return DbStatics.hasRows(resolver, sql);
    }//hasRecord

    /**
     * Makes sure each worker slot of a direction has a run queued: three unique work names for
     * downloads and one for uploads. A slot whose name already has ENQUEUED or BLOCKED work is
     * skipped. Otherwise a new run is added with APPEND_OR_REPLACE, which chains it after running
     * work of that name, or starts a fresh chain if the previous one failed or was cancelled.
     */
    private static void scheduleWorkers(TransferType transferType) {
        String baseName;
        int workersCount;
        if (transferType == TransferType.DOWNLOAD){
            baseName = "fileDownload_";
            workersCount = 3;
        }else{
            baseName = "upload_";
            workersCount = 1;
        }
        WorkManager wm = WorkManager.getInstance(MyApplication.getAppContext());
        // Held across the whole loop, so the check and the enqueue for each slot happen as one
        // step with respect to other callers.
        synchronized (workerLock) {
            for (int i = 0; i < workersCount; i++){
                String tag = baseName + i;
                Future<List<WorkInfo>> future = wm
                        .getWorkInfos(
                                WorkQuery.Builder.fromUniqueWorkNames(Collections.singletonList(tag))
                                        .addStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED))
                                        .build()
                        );
                try {
                    // get blocks until WorkManager answers the query.
                    List<WorkInfo> workInfoList = future.get();
                    if (workInfoList != null && !workInfoList.isEmpty()) {
                        continue;
                    }
                } catch (Exception e) {
                    ErrorsStatics.logCaughtException(e);
                }
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(
                        FileTransferWorker.class)
                        .setInputData(
                                new Data.Builder()
                                        .putString("transferType", transferType.name())
                                        .build()
                        )
                        .build();
                wm.enqueueUniqueWork(tag, ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest);
            }
        }
    }//scheduleWorkers

    private void triggerSync(){
        new MainSyncManager().syncAfterFileTransfer();
    }

    /**
     * Sets both counters back to 0 so every category is queried again, then queues workers for
     * both directions.
     */
    public static void restartTransfers(){
        synchronized (queryLock) {
            counters.reset();
        }
        scheduleWorkers(TransferType.UPLOAD);
        scheduleWorkers(TransferType.DOWNLOAD);
    }

    /**
     * Builds the SQL list of claimed SyncKeys for one category, for use after NOT IN. It returns
     * null when the set is empty or holds no key of that category, and the caller then adds no
     * clause. Example: keys (USER_IMAGES, a), (PIN_COVER, b) and (USER_IMAGES, c) with USER_IMAGES
     * give ('a','c') or ('c','a'), since HashSet order is not fixed.
     */
    public String buildExclusionClause(HashSet validationSet, TransferItemType selectedType){
        if (validationSet == null || validationSet.isEmpty()){
            return null;
        }
        StringBuilder result = new StringBuilder("(");
        boolean found = false;
        String separator = "";
        Iterator<TransferKey> iterator = validationSet.iterator();
        while (iterator.hasNext()){
            TransferKey transferKey = iterator.next();
            if (transferKey.itemType == selectedType){
                // The separator is empty only before the first match, so commas fall strictly
                // between entries.
                result.append(separator).append("'" + transferKey.syncKey + "'");
                separator = ",";
                found = true;
            }
        }
        if (!found){
            return null;
        }
        result.append(")");
        return result.toString();
    }//buildExclusionClause

    /**
     * Sends one file as a multipart POST with a JSON data part and a file part, then maps the
     * server reply or exception to a TransferResult. A 401 causes one retry with a fresh token;
     * every other path leaves the loop after a single pass.
     */
    private TransferResult uploadItem(TransferItem item){
        TransferResult transferResult = TransferResult.NULL;
        File uploadFile = null;
        // Picks a random name in the temp directory, repeating until the name is not taken.
        do {
            String uuid = UUID.randomUUID().toString();
            String uploadFilePath = tempDirPath + File.separator + uuid;
            uploadFile = new File(uploadFilePath);
        }while (uploadFile.exists());
        File originalFile = new File(item.uploadPath);
        DataOutputStream dos = null;
        InputStream fis = null;

        int retry = 0;
        while (true) {
            retry++;
            try {
                // The token is fetched on every pass, so the retry after a 401 uses whatever
                // getToken returns once the rejected token has been cleared.
                String token = AuthStatics.getToken();
                FileStatics.copyFile(originalFile, uploadFile);

                String method = "POST";
                String attachmentName = "file";
                // The file name sent to the server is always x followed by the extension derived
                // from the mime type.
                String attachmentFileName = "x." + MimeType.getEstensioneFromMimeType(item.mimeType);
                String crlf = "\r\n";
                String twoHyphens = "--";
                String boundary = "*****";


                String urlString = null;
                String content = null;
                // The JSON data part depends on the type id: user photo metadata for 0, article
                // image metadata for 1 and document metadata for 3.
                switch (item.typeId){
                    case 0: {
                        Models$ToBeUploadedUserPhotoData fotoUtente = new Models$ToBeUploadedUserPhotoData();
                        fotoUtente.userId = item.refId;
                        fotoUtente.photoTimestamp = item.timestamp;
                        fotoUtente.syncKey = item.syncKey;

                        Gson gson = new Gson();
                        content = gson.toJson(fotoUtente);
                        urlString = ApiEndpoint.PHOTO_UPLOAD_API.getUrl();
                        break;
                    }//Foto utente

                    case 1: {
                        Models$ToBeUploadedArticleImageData immagineArticolo = new Models$ToBeUploadedArticleImageData();
                        immagineArticolo.articleId = item.refId;
                        immagineArticolo.photoTimestamp = item.timestamp;
                        immagineArticolo.updateUserId = item.createdUserId;
                        immagineArticolo.syncKey = item.syncKey;
                        immagineArticolo.toModel = item.uploadToModel;

                        Gson gson = new Gson();
                        content = gson.toJson(immagineArticolo);
                        urlString = ApiEndpoint.ARTICLE_IMAGE_UPLOAD_API.getUrl();
                        break;
                    }//Immagine Articolo

                    case 3: {
                        Models$DocumentBase document = new Models$Document();
                        document.syncKey = item.syncKey;
                        document.documentTypologyId = item.documentTypologyId;
                        document.fileTitle = item.fileTitle;
                        document.fileExtension = item.fileExtension;
                        document.fileMime = item.mimeType;
                        document.referenceTableRowId = item.refId;
                        document.tableName = item.tableName;
                        document.documentTimestamp = item.timestamp;
                        document.createdUserId = item.createdUserId;
                        document.toModel = item.uploadToModel;

                        Gson gson = new Gson();
                        content = gson.toJson(document);
                        urlString = ApiEndpoint.DOCUMENT_UPLOAD_API.getUrl();
                        break;
                    }//DOCUMENTO
                }//switch item.typeId

                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 300000 ms, which is five minutes.
                connection.setReadTimeout(300000);
                connection.setConnectTimeout(300000);
                connection.setUseCaches(false);

                connection.setRequestProperty("Authorization", AuthStatics.toBearerHeader(token));

                connection.setDoOutput(true);

                connection.setRequestMethod(method);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                dos = new DataOutputStream(connection.getOutputStream());

                // First part: a boundary line, the data part header, a blank line, the UTF-8 JSON
                // and a CRLF.
                dos.writeBytes(twoHyphens + boundary + crlf);
                dos.writeBytes("Content-Disposition: form-data; name=\"data\"" + crlf);
                dos.writeBytes(crlf);
                dos.write(content.getBytes("UTF-8"));
                dos.writeBytes(crlf);

                dos.writeBytes(twoHyphens + boundary + crlf);
                // The file part carries its own content type, taken from the row's mime type.
                dos.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=" + attachmentFileName + crlf);
                dos.writeBytes("Content-Type: " + item.mimeType + crlf);
                dos.writeBytes(crlf);

                int bytesRead;

                fis = new FileInputStream(originalFile);

                //Read file
                byte[] dataBuffer = new byte[8192];
                // The file content is streamed in 8192-byte chunks straight from the original
                // file.
                while ((bytesRead = fis.read(dataBuffer)) != -1) {
                    dos.write(dataBuffer, 0, bytesRead);
                }

                dos.writeBytes(crlf);
                // The closing boundary ends with two extra hyphens, which terminates the multipart
                // body.
                dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

                dos.flush();
                dos.close();

                int serverResponseCode;
                // If reading the status throws, it is read once more. That second value is kept
                // only when it is 401, so a rejected token still reaches the retry branch; any
                // other failure is rethrown.
                try {
                    serverResponseCode = connection.getResponseCode();
                } catch (IOException e) {
                    serverResponseCode = connection.getResponseCode();
                    if (serverResponseCode != 401) {
                        throw e;
                    }
                }

                try {
                    // Reads the response headers; a failure here is only logged and does not
                    // change the status.
                    connection.getHeaderFields();
                } catch (Exception e) {
                    ErrorsStatics.logCaughtException(e);
                }
                //I redirect non sono supportati
                if (!TextUtils.isEmpty(url.getHost()) && (!TextUtils.isEmpty(connection.getURL().getHost()) && !url.getHost().equals(connection.getURL().getHost()))){
                    serverResponseCode = 1005;
                }
                if (serverResponseCode >= 300 && serverResponseCode < 400){
                    serverResponseCode = 1005;
                }

                // On 200 the row is updated only if the worker has not been stopped, and the
                // update runs under DatabaseSchema.readLock together with the existence check.
                if (serverResponseCode == 200) {
                    if (!isStopped()) {
                        synchronized (DatabaseSchema.readLock) {
                            if (hasRecord(resolver, item.typeId, item.syncKey)){
                                switch (item.typeId) {
                                    case 0:
                                    case 1: {
                                        ContentValues values = new ContentValues();
                                        values.put("StateId", 1);
                                        values.putNull("FullSizeImagePath");

                                        // For images the temp copy is removed and
                                        // FullSizeImagePath is cleared, so the row no longer
                                        // points at the file that was read for upload; documents
                                        // keep their Path.
                                        uploadFile.delete();
                                        resolver.update(IridayProvider.UriRoute.IMAGES.getUri(), values, "SyncKey = '" + item.syncKey + "'", null);
                                        break;
                                    }
                                    case 3: {
                                        ContentValues values = new ContentValues();
                                        values.put("StateId", 1);

                                        resolver.update(IridayProvider.UriRoute.DOCUMENTS.getUri(), values, "SyncKey = '" + item.syncKey + "'", null);
                                        break;
                                    }//DOCUMENTO
                                }//switch item.typeId
                            }
                            // The broadcast is sent even when the row no longer exists, with the
                            // row's current Path and state 1.
                            Intent intent = new Intent("it.mimedex.iriday.action.fileUpdated");
                            intent.putExtra("TYPE", toTypeCode(item.typeId));
                            intent.putExtra("TABLE_NAME", item.tableName);
                            intent.putExtra("PATH", item.path);
                            intent.putExtra("STATE_ID", 1);
                            switch (item.typeId) {
                                case 0:
                                case 1: {
                                    intent.putExtra("IMAGE_REF_ID", item.refId);
                                    break;
                                }//IMMAGINE
                                case 3: {
                                    intent.putExtra("DOCUMENT_SYNK_KEY", item.syncKey);
                                    break;
                                }
                                default:
                                    throw new RuntimeException("documentTypeId " + item.typeId + " non supportato");
                            }//switch item.typeId
                            LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
                        }
                        transferResult = TransferResult.SUCCESSO;
                    } else {
                        // No database change is made, so the row keeps state 5 and can be selected
                        // again while its attempts allow.
                        transferResult = TransferResult.CANCELLED;
                    }
                } else if (serverResponseCode == 401) {
                    // The cached token is cleared only if it is still the one that was sent.
                    // Example: pass 1 gets 401 and continues; pass 2 gets 401 again and ends with
                    // UPLOAD_FAIL.
                    AuthStatics.clearTokenIfMatches(token);
                    if (retry < 2) {
                        continue;//While
                    }
                    transferResult = TransferResult.UPLOAD_FAIL;
                } else if (serverResponseCode == 500 || serverResponseCode == 1005) {
                    transferResult = TransferResult.SOFT_ERROR;
                } else {
                    // Any other status, including a second 401, gives UPLOAD_FAIL. handleUpload
                    // counts this as an attempt.
                    transferResult = TransferResult.UPLOAD_FAIL;
                }
            } catch (FileNotFoundException ex) {
                // Reached when a file cannot be found, for example the original file, which no
                // later try finds either.
                transferResult = TransferResult.HARD_ERROR;
            } catch (SocketTimeoutException | AuthStatics.NoConnectionException | AuthStatics.AuthFailedException ex) {
                // Timeouts and connection or authentication failures give SOFT_ERROR, which
                // handleUpload counts as one attempt before the row is retried.
                transferResult = TransferResult.SOFT_ERROR;
            } catch (MalformedURLException ex) {
                // A malformed endpoint URL or a rejected request method will not change on retry,
                // so these give HARD_ERROR and are logged.
                transferResult = TransferResult.HARD_ERROR;
                ErrorsStatics.logCaughtException(ex);
            } catch (ProtocolException ex) {
                transferResult = TransferResult.HARD_ERROR;
                ErrorsStatics.logCaughtException(ex);
            } catch (IOException ex) {
                transferResult = TransferResult.SOFT_ERROR;
            } catch (AuthStatics.TokenRejectedException ex) {
                transferResult = TransferResult.DISPOSITIVO_NON_REGISTRATO;
            } catch (AuthStatics.JsonParseException ex) {
                transferResult = TransferResult.PARSE_EXCEPTION;
                ErrorsStatics.logCaughtException(ex);
            } finally {
                // Runs after every pass, including the one that continues after a 401: it closes
                // the streams, drops the connection and deletes the temp copy.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        ErrorsStatics.logCaughtException(ex);
                    }
                }
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException ex) {
                        ErrorsStatics.logCaughtException(ex);
                    }
                }
                if (this.connection != null) {
                    this.connection.disconnect();
                }
                uploadFile.delete();
            }
            break;
        }
        return transferResult;
    }//uploadItem

    /**
     * Fetches one file by its server document id and streams it to a temp file; if the row still
     * exists, it moves the file into place and marks the row done. The 401 retry works as in
     * uploadItem, and rejected statuses give BROKEN, which handleDownload turns into a retired
     * row.
     */
    private TransferResult downloadItem(TransferItem item){
        TransferResult transferResult = TransferResult.NULL;
        InputStream is = null;
        OutputStream os = null;
        String mimeType = null;
        String filePath = null;
        File tempFile;
        do {
            String uuid = UUID.randomUUID().toString();
            String tempFilePath = tempDirPath + File.separator + uuid;
            tempFile = new File(tempFilePath);
        }while (tempFile.exists());

        int retry = 0;
        while (true) {
            retry++;
            try {
                String token = AuthStatics.getToken();

                String method = "GET";
                String baseUrl = "";
                switch (item.typeId) {
                    case 0: {
                        baseUrl = ApiEndpoint.PHOTO_DOWNLOAD_API_BASE.getUrl();
                        break;
                    }//USER_IMAGE
                    case 1: {
                        baseUrl = ApiEndpoint.ARTICLE_IMAGE_DOWNLOAD_API_BASE.getUrl();
                        break;
                    }//ARTICLE_IMAGE
                    case 3: {
                        baseUrl = ApiEndpoint.DOCUMENT_DOWNLOAD_API_BASE.getUrl();
                        break;
                    }//DOCUMENTO
                }//switch item.typeId
                // Example: for serverDocumentId 42 the URL is the chosen endpoint base followed by
                // /42. A type id outside 0, 1 and 3 leaves baseUrl empty, giving /42, which has no
                // protocol and throws MalformedURLException, reported as HARD_ERROR.
                URL url = new URL(baseUrl + "/" + item.serverDocumentId);

                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(300000);
                connection.setConnectTimeout(300000);
                connection.setUseCaches(false);

                connection.setRequestProperty("Authorization", AuthStatics.toBearerHeader(token));

                connection.setDoInput(true);

                connection.setRequestMethod(method);

                int serverResponseCode;
                try {
                    serverResponseCode = connection.getResponseCode();
                } catch (IOException e) {
                    serverResponseCode = connection.getResponseCode();
                    if (serverResponseCode != 401) {
                        throw e;
                    }
                }
                try {
                    connection.getHeaderFields();
                } catch (Exception e) {
                    ErrorsStatics.logCaughtException(e);
                }//catch
                //I redirect non sono supportati
                if (!TextUtils.isEmpty(url.getHost()) && !TextUtils.isEmpty(connection.getURL().getHost())) {
                    if (!url.getHost().equals(connection.getURL().getHost())) {
                        serverResponseCode = 1005;
                    }
                }
                if (serverResponseCode >= 300 && serverResponseCode < 400){
                    serverResponseCode = 1005;
                }

                // A second 401 gives BROKEN here, so handleDownload retires the row at once
                // instead of counting an attempt.
                if (serverResponseCode == 401) {
                    AuthStatics.clearTokenIfMatches(token);
                    if (retry < 2) {
                        continue;//While
                    }
                    transferResult = TransferResult.BROKEN;
                } else if (serverResponseCode != 200) {
                    if (serverResponseCode == 500 || serverResponseCode == 1005) {
                        transferResult = TransferResult.SOFT_ERROR;
                    } else {
                        transferResult = TransferResult.BROKEN;
                    }
                } else {
                    // Images whose response content type is not an accepted image type are
                    // rejected before anything is written; documents accept any type.
                    mimeType = connection.getContentType();
                    if ((item.typeId == 0 || item.typeId == 1) && !MimeType.isAcceptedImageMimeType(mimeType)) {
                        transferResult = TransferResult.BROKEN;
                    } else {
                        is = connection.getInputStream();
                        os = new FileOutputStream(tempFile);
                        //Read file
                        byte[] dataBuffer = new byte[8192];
                        int bytesReaded;
                        // The stop flag is checked before each 8192-byte read, so a stopped worker
                        // ends the copy early with a partial temp file.
                        while (!this.isStopped() && (bytesReaded = is.read(dataBuffer)) != -1) {
                            os.write(dataBuffer, 0, bytesReaded);
                        }
                        os.flush();
                        os.close();

                        // A partial or complete temp file from a stopped run is discarded by the
                        // finally block.
                        if (this.isStopped()) {
                            transferResult = TransferResult.CANCELLED;
                        } else {
                            // The previous local file is deleted before the row is checked, so it
                            // is gone even when the new file is not kept.
                            if (item.path != null){
                                File prev = new File(item.path);
                                prev.delete();
                            }
                            // Image files are named from the owner id, type code and mime type,
                            // and documents from their SyncKey; for other type ids filePath stays
                            // null.
                            switch (item.typeId) {
                                case 0:
                                case 1: {
                                    filePath = FileStatics.imageFilePath(Integer.toString(item.refId), toTypeCode(item.typeId), mimeType);
                                    break;
                                }//IMAGE

                                case 3: {
                                    filePath = FileStatics.documentFilePath(item.syncKey);
                                    break;
                                }//DOCUMENTO
                            }
                            // The existence check, the rename and the row update run as one block
                            // under DatabaseSchema.readLock.
                            synchronized (DatabaseSchema.readLock) {
                                if (hasRecord(resolver, item.typeId, item.syncKey)){
                                    File file = new File(filePath);
                                    // Any file already at the destination is removed first, since
                                    // File.renameTo can fail when the target exists.
                                    file.delete();

                                    boolean renameSuccess = tempFile.renameTo(file);
                                    // A failed rename returns HARD_ERROR at once, and the finally
                                    // block still runs and deletes the temp file.
                                    if (!renameSuccess) {
                                        ErrorsStatics.saveErrorEvent(logTag,
                                                "ERRORE", "Rename file temporaneo fallita",
                                                "it.mimedex.iriday.FileTransferWorker",
                                                "download");
                                        transferResult = TransferResult.HARD_ERROR;
                                        return transferResult;
                                    }

                                    // If the worker was stopped after the rename, the new file
                                    // stays in place but the row is not updated, and the result is
                                    // CANCELLED.
                                    if (!this.isStopped()) {
                                        ContentValues values = new ContentValues();
                                        switch (item.typeId) {
                                            case 0:
                                            case 1: {
                                                values.put("StateId", 1);
                                                values.put("MimeType", mimeType);
                                                values.put("Path", filePath);
                                                resolver.update(IridayProvider.UriRoute.IMAGES.getUri(), values, "SyncKey = '" + item.syncKey + "'", null);
                                                break;
                                            }

                                            case 3: {
                                                values.put("StateId", 1);
                                                values.put("Path", filePath);
                                                resolver.update(IridayProvider.UriRoute.DOCUMENTS.getUri(), values, "SyncKey = '" + item.syncKey + "'", null);
                                                break;
                                            }
                                            default:
                                                throw new RuntimeException("documentTypeId " + item.typeId + " non supportato");
                                        }//switch item.typeId
                                        Intent intent = new Intent("it.mimedex.iriday.action.fileUpdated");
                                        intent.putExtra("TYPE", toTypeCode(item.typeId));
                                        intent.putExtra("TABLE_NAME", item.tableName);
                                        intent.putExtra("PATH", filePath);
                                        intent.putExtra("STATE_ID", 1);
                                        // Unlike the failure broadcast, a download broadcast also
                                        // carries the new path and the row's timestamp.
                                        intent.putExtra("TIMESTAMP", item.timestamp);
                                        switch (item.typeId) {
                                            case 0:
                                            case 1: {
                                                intent.putExtra("IMAGE_REF_ID", item.refId);
                                                break;
                                            }//IMMAGINE
                                            case 3: {
                                                intent.putExtra("DOCUMENT_SYNK_KEY", item.syncKey);
                                                break;
                                            }
                                            default:
                                                throw new RuntimeException("documentTypeId " + item.typeId + " non supportato");
                                        }//switch item.typeId
                                        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);

                                        transferResult = TransferResult.SUCCESSO;

                                    }//ifStopped
                                    else {
                                        transferResult = TransferResult.CANCELLED;
                                    }
                                } else {
                                    // The row was deleted during the download: the result still
                                    // counts as success, nothing is written, and the finally block
                                    // removes the temp file.
                                    transferResult = TransferResult.SUCCESSO;
                                }
                            }//Synchronized
                        }
                    }
                }
            } catch (MalformedURLException ex) {
                transferResult = TransferResult.HARD_ERROR;
                ErrorsStatics.logCaughtException(ex);
            } catch (ProtocolException ex) {
                transferResult = TransferResult.HARD_ERROR;
                ErrorsStatics.logCaughtException(ex);
            } catch (IOException | AuthStatics.NoConnectionException e) {
                transferResult = TransferResult.SOFT_ERROR;
            } catch (AuthStatics.TokenRejectedException e) {
                transferResult = TransferResult.DISPOSITIVO_NON_REGISTRATO;
            } catch (AuthStatics.AuthFailedException e) {
                transferResult = TransferResult.SOFT_ERROR;
            } catch (AuthStatics.JsonParseException ex) {
                transferResult = TransferResult.PARSE_EXCEPTION;
                ErrorsStatics.logCaughtException(ex);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ErrorsStatics.logCaughtException(ex);
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex) {
                        ErrorsStatics.logCaughtException(ex);
                    }
                }
                if (this.connection != null) {
                    this.connection.disconnect();
                }
                // The temp file is deleted on every path; after a successful rename nothing exists
                // under this name any more.
                tempFile.delete();
            }
            break;
        }
        return transferResult;
    }//downloadItem

}//FileTransferWorker
