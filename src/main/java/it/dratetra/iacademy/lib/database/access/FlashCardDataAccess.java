/*
 * Stores flashcard learning progress per card, stack and build, and moves it between this table,
 * course objects and user actions. The insertOrUpdate overloads write progress, updating by card,
 * stack and build identifier and inserting only when no row matched. loadCardProgress and
 * updateFlashcards copy stored rows back onto CourseFlashCard objects, and copyToUserData turns
 * stored rows into flashcard user actions. updateFlashcards chains these steps over all imported
 * courses, then drops rows without a build identifier. Easiness is kept as a long scaled by 1000.
 */
package it.dratetra.iacademy.lib.database.access;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.util.Log;

import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseDocument;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCard;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCards;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseModule;
import it.dratetra.iacademy.lib.DateTimeUtils;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Library.CourseCollection;
import it.dratetra.iacademy.lib.Library.CourseCollections;
import it.dratetra.iacademy.lib.Library.CourseFileInfo;
import it.dratetra.iacademy.lib.controller.dao.DAOFlashcard;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.database.tables.FlashCardTable;

import java.util.Date;
import java.util.List;

public class FlashCardDataAccess extends AbstractDataAccess {
    public final String TAG = "FlashCardDA";

    public FlashCardDataAccess(ContentResolver resolver) {
        super(resolver, "t_user_flash_cards");
    }

    /**
     * lädt den gespeicherten Lernfortschritt aller Flashcards des Stapels mit der angegebenen Buildidentifikation
     * und überträgt ihn auf die Karten der gegebenen CourseFlashCards Instanz
     * @param flashCards
     * @return immer true
     */
    public boolean loadCardProgress(CourseFlashCards flashCards){
        boolean success = true;

        // Rows are filtered by the deck's stack and build identifiers and read ordered by
        // LastRepetition; rows for cards the deck no longer holds are skipped below.
        CursorEntity cursor = query(FlashCardTable.COLUMNS, "StackIdentifier =? and BuildIdentifier =?",
                                        new String[]{flashCards.getIdentifier(), flashCards.getBuildIdentfier()}, "LastRepetition");

        while (!cursor.isAfterLast()) {

            CourseFlashCard element = flashCards.getCardById(cursor.getString("Identifier"));
            if (element != null){
                element.setInterval(cursor.getInt("Interval"));
                element.setRepetitions(cursor.getInt("Repetitions"));
                // Easiness is stored times 1000 as a long, so a stored 2500 becomes 2.5.
                element.setEasiness(cursor.getLong("Easiness")/1000.0);
                element.setLastQuality(cursor.getInt("LastQuality"));
                // LastRepetition is read as milliseconds since the epoch.
                element.setLastRepetition(new Date(cursor.getLong("LastRepetition")));
            }
            cursor.nextEntity();
        }

        cursor.close();
        // success is never set to false, so callers always get true.
        return success;
    }

    /**
     * fügt eine Liste von Flashcards, die unter einer StackIdentifier zusammengefasst sind, der userdata DB hinzu
     * @param BuildIdentifier
     * @param CourseIdentifier
     * @param StackIdentifier
     * @param cards
     */
    public void insertOrUpdate(String BuildIdentifier, String CourseIdentifier, String StackIdentifier, List<DAOFlashcard> cards){
        for(DAOFlashcard card : cards){
            ContentValues values = new ContentValues();
            values.put("Interval", card.interval);
            values.put("Repetitions", card.repetitions);
            // Scaled by 1000 and truncated by the cast, so both 2.5 and 2.5004 are stored as 2500.
            values.put("Easiness", (long) (card.easiness * 1000));
            values.put("LastQuality", card.last_quality);
            values.put("LastRepetition", DateTimeUtils.getLocaleDateTime(card.last_repetition));

            // The three identifiers form the key; they are added to the values only for the
            // insert, so existing rows keep them unchanged.
            if (update("Identifier =? and StackIdentifier =? and BuildIdentifier =?",
                       new String[] {card.identifier, StackIdentifier, BuildIdentifier},values) == 0){
                values.put("Identifier", card.identifier);
                values.put("BuildIdentifier", BuildIdentifier);
                values.put("CourseIdentifier", CourseIdentifier);
                values.put("StackIdentifier", StackIdentifier);

                insert(values);
            }
        }
    }

    /**
     * fügt oder updated eine FlashCard in die DB (userdata) ein
     * @param card
     * @param sendToServer Legt fest, ob die Karteikarte an den Server gesendet werden soll
     */
    public void insertOrUpdate(CourseFlashCard card, boolean sendToServer){
        ContentValues values = new ContentValues();
        values.put("Interval", card.getInterval());
        values.put("Repetitions", card.getRepetitions());
        values.put("Easiness", (long) (card.getEasiness() * 1000));
        values.put("LastQuality", card.getLastQuality());
        // Stored as epoch milliseconds, the form loadCardProgress and updateFlashcards read back.
        values.put("LastRepetition", card.getLastRepetition().getTime());

        if (update("Identifier =? and StackIdentifier =? and BuildIdentifier =?", 
                new String[] {card.getIdentifier(), card.getStackIdentifier(), card.getBuildIdentfier()},values) == 0){
            values.put("Identifier", card.getIdentifier());
            values.put("BuildIdentifier", card.getBuildIdentfier());
            values.put("CourseIdentifier", card.getCourseIdentifer());
            values.put("StackIdentifier", card.getStackIdentifier());

            insert(values);
        }


        // The local row is written either way; only this branch builds a JSON payload and hands it
        // to UserActionDataAccess.saveAndSendFlashcard.
        if(sendToServer){
            // JSON-Objekt, das mit an den Server geschickt wird
            DAOFlashcard dao = new DAOFlashcard();
            dao.identifier = card.getIdentifier();
            dao.repetitions = card.getRepetitions();
            dao.interval = card.getInterval();
            dao.last_quality = card.getLastQuality();
            dao.easiness = card.getEasiness();
            dao.last_repetition = DateTimeUtils.getUTCDateTimeStringWithMillis(card.getLastRepetition().getTime());

            // nur synchronisieren, wenn der aktuelle Kurs synchronisierbar und der Nutzer angemeldet ist
            if(Globals.getCurrentCourseDocument().getCourseData().isSyncable() && !App.getCurrentUser().isUnregistered()) {

                // The sync check reads the globally current course document, not the card's own
                // course; the action is stamped with the current time as a UTC string with
                // milliseconds.
                new UserActionDataAccess(App.getContext().getContentResolver()).saveAndSendFlashcard(card.getCourseIdentifer(), card.getBuildIdentfier(), card.getModuleIdentifier(),
                        DateTimeUtils.getUTCDateTimeStringWithMillis(System.currentTimeMillis()), dao.asJsonString(), UserActionDataAccess.ChangeState.CS_NEW);

            }

        }
    }

    /**
     * löscht alle Flashcards mit einer BuildIdentifier
     * @param BuildIdentifier
     */
    public void deleteWithBuildIdentifier(String BuildIdentifier) {
        // Removes every card of the build across all its stacks.
        delete("BuildIdentifier =?", new String[]{BuildIdentifier});
    }

    /**
     * speichert alle Flashcards mit einer bestimmten BuildId als Nutzeraktionen
     * @param BuildIdentifier
     * @param CourseIdentifier
     */
    public void copyToUserData(String BuildIdentifier, String CourseIdentifier){
        // All rows of the build are read, whatever their stack.
        CursorEntity cursor = query(FlashCardTable.COLUMNS, "BuildIdentifier = ?", new String[]{BuildIdentifier}, null);
        UserActionDataAccess userActionDataAccess = new UserActionDataAccess(App.getContext().getContentResolver());

        while (!cursor.isAfterLast()) {
            DAOFlashcard card = new DAOFlashcard();
            card.identifier = cursor.getString("Identifier");
            card.repetitions = cursor.getInt("Repetitions");
            card.interval = cursor.getInt("Interval");
            card.last_quality = cursor.getInt("LastQuality");
            // Unscaled the same way as on load: a stored 2500 gives 2.5.
            card.easiness = cursor.getInt("Easiness")/1000.0;
            card.last_repetition = DateTimeUtils.getUTCDateTimeStringWithMillis(cursor.getLong("LastRepetition"));

            // Each row becomes one CourseFlashCardAnswered action keyed by its stack, stamped with
            // the card's last repetition time rather than the current time, and marked CS_NEW.
            userActionDataAccess.saveUserAction(CourseIdentifier, BuildIdentifier,
                    cursor.getString("StackIdentifier"),
                    UserActionDataAccess.CourseAction.CourseFlashCardAnswered.ordinal(),
                    DateTimeUtils.getUTCDateTimeStringWithMillis(cursor.getLong("LastRepetition")),
                    UserActionDataAccess.ChangeState.CS_NEW,
                    card.asJsonString());


            cursor.nextEntity();
        }

        cursor.close();
    }

    /**
     * gleicht die Flashcards der importierten Kurse mit den gespeicherten Lernständen ab
     */
    public void updateFlashcards(){
        // This initial value is replaced for each course before it is read.
        boolean changed = true;
        try {
            // Collections holen
            CourseCollections libraryManuallyImported = new CourseCollections();
            libraryManuallyImported.ReadFromFile();

            /*
             Collections durchsuchen
             */
            for (CourseCollection collection : libraryManuallyImported) {

                /*
                Kurse durchsuchen
                 */
                for (CourseFileInfo cfi : collection) {

                    // Hilfsobjekt
                    CourseData cd;

                    CourseFileInfo cri = new CourseFileInfo();
                    cri.fileURL = cfi.getFileURL();
                    CourseDocument cdDoc = new CourseDocument(cri);
                    cd = cdDoc.getCourseData();

                    /*
                     Die Module durchsuchen
                     */
                    changed = false;
                    // changed is reset just before this loop for each course, so copyToUserData
                    // runs only for courses where at least one card had a stored row.
                    for (CourseModule module : cd.modules) {
                        if (module instanceof CourseFlashCards) {
                            CourseFlashCards flashcards = (CourseFlashCards) module;
                            for (CourseFlashCard card : flashcards.getCards()) {

                                // The lookup ignores the build, so progress saved under another
                                // build of the same stack still matches. insertOrUpdate below keys
                                // on the card's own build, so such a match also yields a row for
                                // that build.
                                CursorEntity cursor = query(FlashCardTable.COLUMNS, "StackIdentifier =? and Identifier =? ",
                                        new String[]{flashcards.getIdentifier(), card.getIdentifier()}, null);

                                if (!cursor.isAfterLast()) {
                                    card.setInterval(cursor.getInt("Interval"));
                                    card.setRepetitions(cursor.getInt("Repetitions"));
                                    card.setEasiness(cursor.getLong("Easiness") / 1000.0);
                                    card.setLastQuality(cursor.getInt("LastQuality"));
                                    card.setLastRepetition(new Date(cursor.getLong("LastRepetition")));

                                    // Karte mit den Build- und Kursdaten speichern
                                    insertOrUpdate(card, false);
                                    changed = true;
                                }
                                // Closed per card, since a new cursor is opened for each card.
                                cursor.close();
                            }
                        }
                    }

                    // kopieren der Standard-Daten in die Nutzerdaten
                    if (changed)
                        copyToUserData(cd.courseLicense.mBidString, cd.courseLicense.mCidString);
                }
            }

            /*
            entfernt Einträge ohne BuildIdentifier
             */
            delete("BuildIdentifier is null or BuildIdentifier =? ", new String[]{""});

        } catch (Exception ex){
            // Any exception stops the remaining courses and skips the removal of rows without a
            // build identifier; it is only logged.
            Log.e(TAG, "updateFlashcards", ex);
        }
    }


    /**
     * Löscht einen kompletten FC-Stack in der DB mit 2 Klauseln
     * @param StackIdentifier
     * @param BuildIdentifier
     */
    public void deleteStack(String StackIdentifier, String BuildIdentifier){
        // Removes one stack of one build; other builds of the same stack keep their rows.
        delete("StackIdentifier =? and BuildIdentifier =? ", new String[]{StackIdentifier, BuildIdentifier});

    }

    /**
     * Löscht alle Flashcards
     */
    @Override
    public void deleteAll() {
        // The null selection removes every flashcard row.
        delete(null, null);
    }

}
