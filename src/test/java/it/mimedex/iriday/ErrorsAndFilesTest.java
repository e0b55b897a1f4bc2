/*
 * Robolectric tests of error posting and file transfer, run on a device prepared by the
 * AppFlow.SyncedDevice rule, with its server reachable as device.server. The rule is given a
 * callback that registers a local receiver, which appends every fileUpdated broadcast to
 * fileUpdates. Each test triggers work through ErrorsStatics, MainSyncManager.syncNow or
 * FileTransferWorker.restartTransfers, calls AppFlow.settle, and then checks what the server
 * recorded or what IMAGES and DOCUMENTS rows MainSyncTest.rows reads back.
 */
package it.mimedex.iriday;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import it.mimedex.iriday.serverquery.Models$ApplicationError;

import static it.mimedex.iriday.MainSyncTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Error logging and posting, file transfer after a sync, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsAndFilesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Collects every fileUpdated broadcast. Tests count the entries and read their STATE_ID and
     * IMAGE_REF_ID extras.
     */
    private final List<Intent> fileUpdates = new ArrayList<>();
    @Rule public final AppFlow.SyncedDevice device = new AppFlow.SyncedDevice(() ->
            LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    fileUpdates.add(intent);
                }
            }, new IntentFilter("it.mimedex.iriday.action.fileUpdated")));

    @Test
    public void caughtErrorReachesServerAfterSync() {
        IllegalStateException e = new IllegalStateException("caught in test");
        // The expected line is read from the exception's own stack trace, so it always matches the
        // line that created it.
        int line = e.getStackTrace()[0].getLineNumber();
        assertTrue(ErrorsStatics.logCaughtException(e));
        new MainSyncManager().syncNow();
        AppFlow.settle();
        Models$ApplicationError posted = posted("caught in test");
        assertEquals(IllegalStateException.class.getName(), posted.type);
        // The class, method and line posted come from the exception's top frame, which is this
        // test method.
        assertEquals(getClass().getName(), posted.throwingClass);
        assertEquals("caughtErrorReachesServerAfterSync", posted.throwingMethod);
        assertEquals(line, (int) posted.throwingLine);
        assertTrue(posted.isException && posted.isCaught);
    }

    @Test
    public void failedPostKeepsRowsForNextPost() throws Exception {
        // The port is saved so the server can be restarted on the same port.
        int port = device.server.port();
        device.server.stop();
        ErrorsStatics.saveErrorEvent("test", "event", "while server down", "SomeClass", "someMethod");
        ErrorsStatics.schedulePostErrors();
        // This post happens while the server is down.
        AppFlow.settle();
        device.server.start(port);
        ErrorsStatics.saveErrorEvent("test", "event", "after restart", "SomeClass", "someMethod");
        ErrorsStatics.schedulePostErrors();
        AppFlow.settle();
        // The error saved while the server was down is still posted after the restart, and
        // posted() also checks that it appears only once.
        assertFalse(posted("while server down").isException);
        posted("after restart");
    }

    @Test
    public void listedPhotoAndCoverAreDownloadedWithTheirType() throws Exception {
        ContentValues photo = rows(IridayProvider.UriRoute.IMAGES, "Code = '1' AND TypeId = 0", null).get(0);
        assertEquals(1, (int) photo.getAsInteger("StateId"));
        assertEquals("image/jpeg", photo.getAsString("MimeType"));
        assertTrue(photo.getAsString("Path").endsWith("userPhoto_1.jpg"));
        // The downloaded file has to match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin-user1.jpg").toPath()), Files.readAllBytes(new File(photo.getAsString("Path")).toPath()));
        ContentValues cover = rows(IridayProvider.UriRoute.DOCUMENTS, "TableName = 'PinCover'", null).get(0);
        assertEquals(1, (int) cover.getAsInteger("StateId"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin-cover.png").toPath()), Files.readAllBytes(new File(cover.getAsString("Path")).toPath()));
        // One broadcast is sent per downloaded file, the photo and the cover, and each reports
        // state 1.
        assertEquals(2, fileUpdates.size());
        for (Intent i : fileUpdates) assertEquals(1, i.getIntExtra("STATE_ID", 0));
    }

    @Test
    public void refusedDownloadRetiresRowUntilNextSync() throws Exception {
        // a photo row as MainSyncTask stores one the server lists, here one the server does not hold
        ContentValues listed = new ContentValues();
        listed.put("ServerDocumentId", 999);
        listed.put("SyncKey", "unknown-on-server");
        listed.put("StateId", 2);
        listed.put("TransferAttempt", 0);
        listed.put("ImageTimestamp", 1L);
        listed.put("DbVersion", SyncPreferences.getDbVersion());
        listed.put("TypeId", 0);
        listed.put("Code", "2");
        listed.put("_userId", 2);
        ctx.getContentResolver().bulkInsert(IridayProvider.UriRoute.USER_IMAGE_UPSERT.getUri(), new ContentValues[]{listed});
        // Cleared so that only the broadcasts from the transfer below are counted.
        fileUpdates.clear();
        FileTransferWorker.restartTransfers();
        AppFlow.settle();
        ContentValues row = rows(IridayProvider.UriRoute.IMAGES, "SyncKey = 'unknown-on-server'", null).get(0);
        // After the server refuses, the row ends in state 4 with two attempts used, and a single
        // broadcast reports it for image reference 2.
        assertEquals(4, (int) row.getAsInteger("StateId"));
        assertEquals(2, (int) row.getAsInteger("TransferAttempt"));
        assertEquals(1, fileUpdates.size());
        assertEquals(4, fileUpdates.get(0).getIntExtra("STATE_ID", 0));
        assertEquals(2, fileUpdates.get(0).getIntExtra("IMAGE_REF_ID", 0));
        new MainSyncManager().syncNow(); // a sync the transfers did not start resets the attempts: tried again
        AppFlow.settle();
        assertEquals(2, fileUpdates.size());
    }

    @Test
    public void photoTakenOnDeviceIsUploadedFullSizeAndMarkedSent() throws Exception {
        byte[] full = Files.readAllBytes(new File("stubs/standin-user1.jpg").toPath());
        String path = FileStatics.imageFilePath("2", 0, "image/jpeg");
        String fullPath = FileStatics.buildImagePath("2", 0, "image/jpeg", true);
        // The small file holds only three bytes, so when the server's bytes equal the full file,
        // it shows that the full-size file is the one uploaded.
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3});
        Files.write(new File(fullPath).toPath(), full);
        // the row as CameraActivity's upsertUserPhoto stores it
        ContentValues v = new ContentValues();
        v.put("SyncKey", "taken-on-device");
        v.put("Code", "2");
        v.put("TypeId", 0);
        v.put("StateId", 5);
        v.put("MimeType", "image/jpeg");
        v.put("Path", path);
        v.put("FullSizeImagePath", fullPath);
        v.put("TransferAttempt", 0);
        v.put("ImageTimestamp", ServerTimeClock.now());
        v.put("DbVersion", SyncPreferences.incrementDbVersion());
        v.putNull("ServerDocumentId");
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(IridayProvider.UriRoute.IMAGES.getUri()).withValues(v).build());
        // The back reference sets user 2's PhotoId to the id returned by the insert at index 0 of
        // the same batch.
        ops.add(ContentProviderOperation.newUpdate(IridayProvider.UriRoute.USERS.getUri()).withValueBackReference("PhotoId", 0).withSelection("_id = 2", null).build());
        ctx.getContentResolver().applyBatch("it.mimedex.iriday.attendance.contentprovider", ops);

        new MainSyncManager().syncNow();
        AppFlow.settle();
        assertArrayEquals(full, device.server.data().photoOfUser(2).bytes);
        assertEquals("taken-on-device", device.server.data().photoOfUser(2).syncKey);
        ContentValues row = rows(IridayProvider.UriRoute.IMAGES, "SyncKey = 'taken-on-device'", null).get(0);
        assertEquals(1, (int) row.getAsInteger("StateId"));
        // Once the upload is done, the row is in state 1 and its full-size path is cleared.
        assertNull(row.getAsString("FullSizeImagePath"));

        // a photo whose full-size file is gone is tried twice, then left
        new File(fullPath).delete();
        ContentValues retaken = new ContentValues();
        retaken.put("StateId", 5);
        retaken.put("FullSizeImagePath", fullPath);
        // The row is put back into state 5 and points at the full-size file that was just deleted.
        ctx.getContentResolver().update(IridayProvider.UriRoute.IMAGES.getUri(), retaken, "SyncKey = 'taken-on-device'", null);
        FileTransferWorker.restartTransfers();
        AppFlow.settle();
        row = rows(IridayProvider.UriRoute.IMAGES, "SyncKey = 'taken-on-device'", null).get(0);
        // With the file gone, the row stays in state 5 after two attempts.
        assertEquals(5, (int) row.getAsInteger("StateId"));
        assertEquals(2, (int) row.getAsInteger("TransferAttempt"));
    }

    /**
     * Searches every error the server holds for this exact message. It fails if the message was
     * posted more than once or not at all, and otherwise returns the single match.
     */
    private Models$ApplicationError posted(String message) {
        Models$ApplicationError found = null;
        for (Models$ApplicationError e : device.server.data().errors()) {
            if (message.equals(e.message)) {
                assertNull("posted twice", found);
                found = e;
            }
        }
        assertTrue("not posted: " + message, found != null);
        return found;
    }
}
