/*
 * Holds one spaced-repetition card of a flashcard stack. The card has a question slide and an
 * answer slide parsed from a property list, plus progress values that schedule it: interval,
 * repetitions, easiness, last quality and last repetition. resetWithOffset resets a card and
 * doRepetition grades it, and each then hands the card to FlashCardDataAccess to store.
 * getNextRepetition turns the last repetition and the interval in minutes into the due time that
 * the parent stack compares when choosing cards.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import android.content.Context;

import it.dratetra.iacademy.lib.database.access.FlashCardDataAccess;

import java.util.Date;

public class CourseFlashCard {

    private  CourseUnitSlide question;
    private  CourseUnitSlide answer;
    private  String cardId;
    private  String identifier;
    private  String stackIdentifier;
    private  int interval;
    private  int repetitions;
    // A card without stored progress starts as a reset card does (the stack never resets new cards).
    private  double easiness = 2.5;
    private  int lastQuality;
    private Date lastRepetition;
    /**
     * Owning stack. getCourseIdentifer and getBuildIdentfier dereference it without a null check,
     * so a card needs a parent for those calls.
     */
    private CourseFlashCards parent;


    public CourseFlashCard(XMLPropertyListConfiguration plistConfig, String cardId, CourseFlashCards parentStack, int fileFormatVersion){
        super();
        setCardId(cardId);
        parent = parentStack;
        // The identifier falls back to the two-digit card key when the plist gives none.
        setIdentifier(plistConfig.getConfigurationWithDefault("identifier", cardId));
        setStackIdentifier(parentStack.getIdentifier());

        XMLPropertyListConfiguration questionPlist = plistConfig.getSubList("question");
        // A missing question or answer entry leaves that slide null.
        if (questionPlist!=null && questionPlist.mPlistHashMap!=null) {
            question = new CourseUnitSlide(questionPlist, "question", fileFormatVersion);
        }
        XMLPropertyListConfiguration answerPlist = plistConfig.getSubList("answer");
        if (answerPlist!=null && answerPlist.mPlistHashMap!=null) {
            answer = new CourseUnitSlide(answerPlist, "answer", fileFormatVersion);
        }
    }

    /**
     * Any slideID other than "question" yields the answer slide.
     */
    public CourseUnitSlide getSlide(String slideID) {
        if (slideID.equals("question"))
            return question;
        else
            return answer;
    }


    public void resetWithOffset(FlashCardDataAccess flashCardDataAccess, int offset, boolean doSave){
        this.interval = 0;
        this.repetitions = 0;
        this.easiness= 2.5;
        this.lastQuality= 0;
        // The offset gives cards reset in list order increasing last-repetition times, and with
        // the interval now 0 their due times keep that same order.
        this.lastRepetition = new Date(offset + 946681200);
        flashCardDataAccess.insertOrUpdate(this, doSave);
    }

    public void doRepetition(int quality, Context context){
        this.lastQuality = quality;
        // Quality q shifts easiness by 0.1-(3-q)^2*0.1, so q=3 adds 0.1, q=2 leaves it, q=1
        // subtracts 0.3 and q=0 subtracts 0.8.
        this.easiness= this.easiness+(0.1-(3.0-quality)*0.1*(3.0-quality));
        if (this.easiness<1.3)
            this.easiness = 1.3;

        // A quality of 0 restarts the sequence, so the next interval is 1 again.
        if (quality == 0)
            this.repetitions = 1;
        else
            this.repetitions++;

        // Intervals go 1, then 4, then grow by easiness; interval 4 with easiness 2.6 gives
        // ceil(10.4) = 11.
        if (this.repetitions==1)
            this.interval = 1;
        else if (this.repetitions==2)
            this.interval = 4;
        else
            this.interval = (int) Math.ceil(this.interval*this.easiness);

        this.lastRepetition = new Date(System.currentTimeMillis());

        // Each grade is stored at once with doSave true, whereas resets pass the caller's flag.
        new FlashCardDataAccess(context.getContentResolver()).insertOrUpdate(this, true);
    }

    public String getCardId() {
        return cardId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getStackIdentifier() {
        return stackIdentifier;
    }
    /**
     * Returns the stack identifier, the same value as getStackIdentifier.
     */
    public String getModuleIdentifier() {
        return stackIdentifier;
    }

    public void setStackIdentifier(String stackIdentifier) {
        this.stackIdentifier = stackIdentifier;
    }

    public CourseUnitSlide getQuestion() {
        return question;
    }

    public void setQuestion(CourseUnitSlide question) {
        this.question = question;
    }

    public CourseUnitSlide getAnswer() {
        return answer;
    }

    public void setAnswer(CourseUnitSlide answer) {
        this.answer = answer;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getRepetitions() {
        return repetitions;
    }

    public void setRepetitions(int repetitions) {
        this.repetitions = repetitions;
    }

    public double getEasiness() {
        return easiness;
    }

    public void setEasiness(double easiness) {
        this.easiness = easiness;
    }

    /**
     * Null when the card has no parent stack.
     */
    public CourseFlashCards.LearningMode getLearningMode(){
        if (parent!=null)
            return parent.getLearningMode();
        else
            return null;
    }

    public String getCourseIdentifer() {
        return parent.getCourseIdentifer();
    }

    public String getBuildIdentfier() {
        return parent.getBuildIdentfier();
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public int getLastQuality() {
        return lastQuality;
    }

    public void setLastQuality(int lastQuality) {
        this.lastQuality = lastQuality;
    }

    public Date getLastRepetition() {
        return lastRepetition;
    }

    public void setLastRepetition(Date lastRepetition) {
        this.lastRepetition = lastRepetition;
    }

    /**
     * Without a last repetition the due time is counted from the epoch, so such cards sort ahead
     * of dated ones.
     */
    public Date getNextRepetition(){
        // interval is in minutes; computed as long to avoid int overflow
        if (this.lastRepetition!=null)
            return new Date(this.lastRepetition.getTime() + this.interval*60*1000L);
        else
            return new Date(this.interval*60*1000L);
    }
}
