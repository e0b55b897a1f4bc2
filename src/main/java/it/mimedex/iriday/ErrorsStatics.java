/*
 * Stores exceptions and error events as rows in the ERRORS table through the app's content
 * provider, and schedules a WorkManager job that uploads them. saveErrorEvent writes rows with
 * isException 0. logCaughtException and logUncaughtException both go through saveException, which
 * writes rows with isException 1, the full stack trace and the first frame in the app package,
 * then returns whether that frame lies outside the error-handling classes. Every insert holds
 * SyncPreferences.LOCK and stamps the row with a DbVersion from
 * SyncPreferences.incrementDbVersion. Saving never schedules the upload by itself:
 * schedulePostErrors is a separate call.
 */
package it.mimedex.iriday;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import it.mimedex.iriday.serverquery.ErrorReporter;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Metodi statici per salvare eccezioni ed errori nella tabella ERRORS e schedularne l'invio al server. */

public abstract class ErrorsStatics {

    private static final String logTag = DebugUtils.makeLogTag("ErrorsStatics");

    /** Schedula l'upload delle eccezioni/errori al server */
    public static void schedulePostErrors() {
        Context context = MyApplication.getAppContext();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ErrorsPostWorker.class).build();
        // With the unique name "ErrorsPost" and APPEND_OR_REPLACE, a new request is chained after
        // work already pending or running under that name, and replaces that chain if it has
        // failed or been cancelled.
        WorkManager.getInstance(context)
                .enqueueUniqueWork("ErrorsPost", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    /**
     * Returns false for null and for any name starting with an error-handling class's canonical
     * name. Prefix matching also covers nested and anonymous classes, e.g.
     * "it.mimedex.iriday.ErrorsStatics$1".
     */
    private static boolean isExternalClass(String className) {
        // A null name means saveException found no app frame, and that case counts as internal.
        if(className == null) {
            return false;
        }

        // classi della gestione errori stessa
        Class<?>[] classiInterne = new Class<?>[] {ErrorReporter.class, ErrorsStatics.class, ErrorsPostWorker.class, MyApplication.class};
        for(Class<?> classe : classiInterne)
            if(className.startsWith(classe.getCanonicalName())) return false;

        return true;
    }

    /** Salva un'eccezione catturata con try/catch.
     * Ritorna true se la classe che l'ha generata non è una delle classi della gestione errori. */
    public static boolean logCaughtException(final Throwable e) {
        // Rows saved here get isCaught 1. The result is also false when saving itself failed.
        return saveException(e, true);
    }

    /**
     * Each null argument is simply not put, so that column is not set by this insert. TimeStamp
     * uses ServerTimeClock rather than the device clock.
     */
    public static void saveErrorEvent(String classTag, String type, String message, String throwingClass, String throwingMethod) {
        ContentResolver resolver = MyApplication.getAppContext().getContentResolver();

        ContentValues contentValues = new ContentValues();
        // nella tabella ci sono sia eccezioni che eventi di errore, il discriminante lo devo specificare io
        contentValues.put("isException", 0);
        if(type != null) contentValues.put("Type", type);
        if(message != null) contentValues.put("Message", message);
        if(throwingClass != null) contentValues.put("ThrowingClass", throwingClass);
        if(throwingMethod != null) contentValues.put("ThrowingMethod", throwingMethod);
        contentValues.put("TimeStamp", ServerTimeClock.now());

        // The lock covers both the DbVersion increment and the insert, so other code that takes
        // the same lock cannot run between them.
        synchronized(SyncPreferences.LOCK) {
            contentValues.put("DbVersion", SyncPreferences.incrementDbVersion());
            resolver.insert(IridayProvider.UriRoute.ERRORS.getUri(), contentValues);
        }
    }

    // salva l'eccezione e ritorna isExternalClass della classe che l'ha generata, false se il salvataggio fallisce
    private static boolean saveException(final Throwable e, boolean catturata) {
        try {
            // printStackTrace writes the whole trace, including any "Caused by" sections, into the
            // StringWriter.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();

            String explainingText = e.getMessage();

            boolean found = false;
            String throwingMethod = null;
            int throwingLine = -1;
            String throwingClass = null;
            // Frames are scanned from the top, and the first one whose class starts with
            // "it.mimedex.iriday" gives class, method and line. throwingClass is overwritten on
            // every pass, so after a scan with no match it holds the last frame's class.
            for(StackTraceElement stackElement : e.getStackTrace()) {
                throwingClass = stackElement.getClassName();
                if(throwingClass.startsWith("it.mimedex.iriday")) {
                    throwingMethod = stackElement.getMethodName();
                    throwingLine = stackElement.getLineNumber();
                    found = true;
                    break;
                }
            }
            if(!found) {
                // This reset discards the leftover class from the failed scan.
                throwingClass = null;
                if(e.getCause() != null) {
                    explainingText = e.getCause().toString();
                    for(StackTraceElement stackElement : e.getCause().getStackTrace()) {
                        String className = stackElement.getClassName();
                        if(className.startsWith("it.mimedex.iriday")) {
                            throwingMethod = stackElement.getMethodName();
                            throwingLine = stackElement.getLineNumber();
                            throwingClass = className;
                            break;
                        }
                    }
                }
            }

            ContentResolver resolver = MyApplication.getAppContext().getContentResolver();

            ContentValues contentValues = new ContentValues();
            contentValues.put("isException", 1);
            contentValues.put("isCaught", catturata ? 1 : 0);
            // Type is always the outer throwable's class, even when the cause supplied the message
            // and frame.
            contentValues.put("Type", e.getClass().getName());
            contentValues.put("Message", explainingText);
            if(throwingClass != null) contentValues.put("ThrowingClass", throwingClass);
            if(throwingMethod != null) contentValues.put("ThrowingMethod", throwingMethod);
            // getLineNumber is negative when the line is unknown or the method is native, so those
            // values are not stored.
            if(throwingLine >= 0) contentValues.put("ThrowingLine", throwingLine);
            contentValues.put("StackTrace", stackTrace);
            contentValues.put("TimeStamp", ServerTimeClock.now());

            synchronized(SyncPreferences.LOCK) {
                contentValues.put("DbVersion", SyncPreferences.incrementDbVersion());
                resolver.insert(IridayProvider.UriRoute.ERRORS.getUri(), contentValues);
            }

            // This returns false both when no app frame was found and when the frame is in an
            // error-handling class.
            return isExternalClass(throwingClass);
        } catch(Exception ex) {
            // Any failure while building or inserting the row is only logged, so the caller gets
            // false instead of an exception.
            Log.e(logTag,"saveException", ex);
        }

        return false;
    }

    /** Salva un'eccezione non catturata */
    public static boolean logUncaughtException(final Throwable e) {
        // Rows saved here get isCaught 0.
        return saveException(e, false);
    }
}
