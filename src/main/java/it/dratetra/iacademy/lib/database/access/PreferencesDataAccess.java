package it.dratetra.iacademy.lib.database.access;

import android.content.ContentResolver;
import android.content.ContentValues;

import it.dratetra.iacademy.lib.controller.provider.CursorEntity;

/**
 * Daten-Access für die Schlüssel von gespeicherten Einstellungen
 */
public class PreferencesDataAccess extends AbstractDataAccess {
    public final String TAG = "PreferencesDA";

    /**
     * Keys are stored by ordinal in the Id column. Reordering or inserting constants therefore
     * changes which stored row a key reads.
     */
    public enum PreferenceKey {
        Key_Sync_UserMessages,
        Key_Sync_Achievements,
        Key_Sync_UserAchievements,
        Key_Sync_UserActions
    };

    public PreferencesDataAccess(ContentResolver resolver) {
        super(resolver, "t_preferences");
    }

    /**
     * Liest einen Long-Wert eines Preferences-Eintrags aus der DB aus;
     * fehlt der Eintrag, wird der Ersatzwert zurückgegeben
     * @param key    Id des Eintrags
     * @param Username Nutzer des Eintrags
     * @param defaultValue  Ersatzwert für den key
     */
    public long getValueLong(PreferenceKey key, String Username, long defaultValue){
        long result = defaultValue;
        String names[] = {"LongValue"};
        // Reads the row for this key and user. With no row, defaultValue is returned.
        CursorEntity cursor = query(names, "Id =? and User =?", new String[]{Integer.toString(key.ordinal()), Username},null);

        if (!cursor.isAfterLast()) {
            // gespeicherten Wert übernehmen
            result = cursor.getLong(names[0]);
        }
        cursor.close();
        return  result;
    }


    /**
     * Löscht alle Einträge in der Preferences-Tabelle
     */
    public void deleteAllPreferences(){
        delete(null,null);
    }

    /**
     * schreibt einen Long-Wert eines Eintrags neu
     * @param key Id des Eintrags
     * @param user
     * @param value neuer Wert
     */
    public void setValueLong(PreferenceKey key, String user, long value){
        ContentValues values = new ContentValues();
        values.put("User", user );
        values.put("LongValue", value);


        // The update selects by Id and user. The Id is added and a row inserted only when no row
        // changed.
        if (update("Id =? and User =?", new String[] { Integer.toString(key.ordinal()), user }, values) == 0)
        {
            values.put("Id", key.ordinal());
            insert(values);
        }
    }
}
