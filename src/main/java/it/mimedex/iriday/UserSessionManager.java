package it.mimedex.iriday;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/** Traccia l'utente corrente e la sua presenza.
 * <p>L'oggetto <code>currentUser</code> può essere {@code null}, cioè non definito. In ogni momento può essere
 * individuato un nuovo utente tramite uno dei metodi <code>find…()</code>.
 */
public abstract class UserSessionManager {
    private static final String TAG = DebugUtils.makeLogTag("Session");
    /**
     * Contiene l'attuale utente.
     */
    ItemRecord currentUser;
    /**
     * Contiene l'insieme di parametri che determinano il comportamento dell'applicazione.
     */
    AppSettings settings;
    /**
     * Risolutore dei Content Provider
     */
    protected ContentResolver resolver;
    /**
     * Flag di azienda, calcolato all'inizializzazione dell'oggetto.
     */
    private boolean isCompany;

    /**
     * Requires the application context to exist already. The company flag is computed once here
     * and never refreshed. AppSettings loads its preferences when it is constructed.
     */
    UserSessionManager() {
        settings = new AppSettings();
        resolver = MyApplication.getAppContext().getContentResolver();
        isCompany = Company.GIESSE.isThisCompany();
    }

    /**
     * Determina se l'utente ha una presenza aperta ed eventualmente
     * a che ora è entrato.
     * <p>Viene chiamato da {@link #refresh(long)}.
     */
    private void updateAttendance(long millis){
        if (currentUser!=null){
            String[] cols = new String[]{
                    "tAttendances._id AS attendanceId",
                    "tAttendances.EntryTimestamp",
                    "tAttendances.ExitTimestamp"
            };
            String selection = "UserId = "+currentUser.itemId;
            Uri uri;
            // Only the latest attendance is read: entries are sorted newest first, and the "limit"
            // parameter asks the provider for one row.
            uri = IridayProvider.UriRoute.ATTENDANCES.getUri().buildUpon()
                    .appendQueryParameter("limit", "1").build();
            Cursor cursor = null; try{
                cursor = resolver.query(uri, cols, selection, null,
                        "EntryTimestamp DESC");
                if(cursor!=null && cursor.moveToNext()){
                    boolean isEntryTimestampNull = cursor.isNull(cursor.getColumnIndex("EntryTimestamp"));
                    boolean isExitTimestampNull = cursor.isNull(cursor.getColumnIndex("ExitTimestamp"));
                    // clockedIn is true only when there is no exit, there is an entry, and the
                    // entry is within the allowed window before millis. In every other case
                    // clockedIn is set to false.
                    boolean clockedIn = false;
                    if (isExitTimestampNull){
                        if (!isEntryTimestampNull){
                            /* Una presenza aperta è considerata solo se l'entrata risale a meno di 14 ore prima. */
                            long entryTimestamp = cursor.getLong(cursor.getColumnIndex("EntryTimestamp"));
                            // 14 h × 3,600,000 ms = 50,400,000 ms, which fits in an int. The check
                            // is strict: an entry exactly 14 h before millis is no longer open. An
                            // entry later than millis gives a negative difference, so it counts as
                            // open.
                            long allowedTime = 14 * 3_600_000;
                            if (millis - entryTimestamp < allowedTime)
                                clockedIn = true;
                        }
                    }
                    // If the query returns no row, clockedIn, timeMillis and attendanceId keep
                    // whatever values they had before.
                    currentUser.clockedIn = clockedIn;
                    if (clockedIn == true){
                        currentUser.timeMillis = cursor.getLong(cursor.getColumnIndex("EntryTimestamp"));
                        // timeMillis and attendanceId are written only for an open attendance.
                        currentUser.attendanceId = cursor.getInt(cursor.getColumnIndex("attendanceId"));
                    }
                }
            }finally{if (cursor!= null) cursor.close();}
        }
    }

    /**
     * Interroga la base di dati locale per verificare se per l'utente esiste un'immagine e nel caso la carica.
     * <p>Se esiste una foto, carica anche l'indicatore di stato corrispondente.
     */
    private void loadPhoto(){
        if (currentUser!=null) {
            String[] cols = new String[]{
                    "tImages._id AS photoId",
                    "tImages.StateId AS photoStateId",
                    "tImages.Path AS photoPath"
            };
            String selection = "tUsers._id = "+currentUser.itemId;

            Cursor c = null;
            try {

                c = resolver.query(IridayProvider.UriRoute.FOTO_UTENTI.getUri(), cols,
                        selection, null, null);
                // Only the first row is used. If photoStateId is null, the user's photoStateId
                // keeps its previous value. If the path is null, image is left unchanged.
                if (c != null && c.moveToNext()) {
                    if (!c.isNull(c.getColumnIndex("photoStateId")))
                        currentUser.photoStateId = c.getInt(c.getColumnIndex("photoStateId"));
                    String path = c.getString(c.getColumnIndex("photoPath"));
                    if (path != null)
                        currentUser.image = ImageUtils.loadScaledBitmap(path,
                                ExtraResourceIds.imageWidth, ExtraResourceIds.imageHeight);
                }
            } finally { if (c != null) c.close();}
        }
    }

    /**
     * Crea una sessione cercando l'utente per tessera (campo Badge se <code>useBadge</code>,
     * altrimenti BadgeHw) e ne carica i dati.
     */
    static AttendanceSettings createBadgeQuery(boolean useBadge, String badge, long millis){
        // If no user matches the badge, currentUser stays null. refresh then returns at once and
        // onUserChanged is not called.
        AttendanceSettings session = new AttendanceSettings();
        if (useBadge){
            session.findByBadge(badge);
        }else{
            session.findByBadgeHw(badge);
        }
        session.refresh(millis);
        return session;
    }

    /**
     * Crea una sessione cercando l'utente per id e ne carica i dati.
     */
    static AttendanceSettings createIdQuery(int id, long millis){
        AttendanceSettings session = new AttendanceSettings();
        session.findById(id);
        session.refresh(millis);
        return session;
    }
    /** Interroga la base di dati locale per individuare l'utente richiesto.
     */
    private void loadUser(String condition){
        String[] cols = new String[]{"_id",
                "FirstName",
                "LastName"};
        Cursor c = null; try{

            c = resolver.query(IridayProvider.UriRoute.USERS_WRAP.getUri(), cols,
                    condition, null, null);
            // Only the first matching row is used. When nothing matches, currentUser is not
            // cleared and keeps the previously found user.
            if(c!=null && c.moveToNext()){
                int id = c.getInt(c.getColumnIndex("_id"));
                this.currentUser = new ItemRecord(id);
                this.currentUser.title = c.getString(c.getColumnIndex("FirstName"));
                this.currentUser.subtitle = c.getString(c.getColumnIndex("LastName"));
            }
        }finally{if (c!= null) c.close();}
    }


    /**
     * Rilegge tutte le proprietà dell'utenza corrente.
     * @see #updateAttendance(long)
     * @see #loadPhoto()
     */
    void refresh(long millis){
        // With no user, nothing is reloaded and no notification is sent. Otherwise attendance and
        // photo are both loaded before onUserChanged, so listeners see the complete data.
        if (currentUser==null)return;
        updateAttendance(millis);
        loadPhoto();
        onUserChanged();
    }

    /**
     *
     * @return l'id dell'utente corrente, o {@code null} se non definito.
     */
    Integer getUserId(){
        if (currentUser!=null)
            return currentUser.itemId; else return null;
    }
    /** Cancella l'utente corrente e notifica il cambiamento.
     */
    void clearUser(){
        this.currentUser = null;
        onUserChanged();
    }
    /**
     * Interroga la base di dati locale per individuare l'utente con la tessera hardware richiesta.
     * @see #loadUser(String)
     */
    void findByBadgeHw(String hardwareBadge){
        // String.valueOf turns a null badge into the text "null", which is then searched for
        // literally. sqlEscapeString wraps the value in single quotes and doubles inner ones, so
        // O'B becomes 'O''B'.
        loadUser("BadgeHw = "+DatabaseUtils.sqlEscapeString(String.valueOf(hardwareBadge)));
    }

    /**
     * Interroga la base di dati locale per individuare l'utente con l'id richiesto.
     * @see #loadUser(String)
     */
    void findById(int id){
        // The id is an int, so it can be concatenated without quoting.
        loadUser("vUsersWrap._id = "+id);
    }
    /**
     * Interroga la base di dati locale per individuare l'utente con la tessera richiesta.
     * @see #loadUser(String)
     */
    void findByBadge(String badge){
        loadUser("Badge = "+DatabaseUtils.sqlEscapeString(String.valueOf(badge)));
    }
    /** Notifica il cambiamento dei dati dell'utente corrente.
     */
    abstract void onUserChanged();
}
