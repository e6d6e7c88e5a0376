/*
 * Builds a flashcard stack from a property list. It reads the learning mode, takes course and
 * build ids from the license, and loads cards stored under keys "01" to "99". It then loads stored
 * progress or, failing that, resets every card. A reset shuffles the list and gives each card a
 * staggered start time, so the shuffled order becomes the order in which cards fall due.
 * getNextCard picks the card with the earliest due time and, outside swot mode, falls back to an
 * unanswered card when nothing is due yet.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import android.content.Context;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.database.access.FlashCardDataAccess;

import java.util.ArrayList;
import java.util.Random;

public class CourseFlashCards extends CourseBackgroundImageHolder {

    public enum LearningMode {
        kInterval,
        kSwot,
        kUser;
    }

    ArrayList<CourseFlashCard> cards = new ArrayList<>();
    private String courseId;
    private String buildId;
    /**
     * Current mode. setLearningMode may change it, and learningModeFromCourseData keeps the parsed
     * value so resetLearningMode can restore it.
     */
    LearningMode learningMode;
    LearningMode learningModeFromCourseData;

	public CourseFlashCards(XMLPropertyListConfiguration plistConfig, String in_moduleIdString, CourseDocument in_document, CourseData in_courseData)
	{
        super(plistConfig, in_moduleIdString, in_document);

        XMLPropertyListConfiguration plistCardList = plistConfig.getSubList("flashcards");

        // The plist integer indexes the enum in declaration order: 0 is kInterval, 1 kSwot, 2
        // kUser, and any other value throws.
        learningMode = LearningMode.values()[plistConfig.getConfigurationIntegerWithDefault("learningmode", 0)];
        learningModeFromCourseData = learningMode;

        this.buildId = in_courseData.courseLicense.mBidString;
        this.courseId = in_courseData.courseLicense.mCidString;

        // Keys are two-digit, so i=7 looks up "07". Gaps are skipped, and list order follows the
        // key numbers.
        for (int i=1; i<100; i++){
            String cardKey = String.format("%02d", i);
            XMLPropertyListConfiguration plistcard = plistCardList.getSubList(cardKey);
            if (plistcard!=null) {
                cards.add(new CourseFlashCard(plistcard, cardKey, this, in_courseData.getFileFormatVerison()));
            }
        }

        // Runs after all cards exist, because both loading and resetting work on the whole card
        // list.
        if (!loadCardProgress(App.getContext()))
            resetCards(App.getContext());
    }

    /**
     * Matches the card's identifier, which may differ from its two-digit key.
     */
    public CourseFlashCard getCardById(String cardId){
        for (CourseFlashCard card : cards) {
            if (card.getIdentifier().equals(cardId))
                return card;
        }
        return null;
    }

    /**
     * Expects every card to have both a question and an answer slide.
     */
    public CourseUnitSlide getSlideByIdentifier(String slideID){
        for (CourseFlashCard card : cards) {
            if (card.getQuestion().getIdentifier().equals(slideID))
                return card.getQuestion();
            if (card.getAnswer().getIdentifier().equals(slideID))
                return card.getAnswer();
        }
        return null;
    }

    @Override
    public void reset(){
        resetCards(App.getContext());
    }

    public boolean loadCardProgress(Context context){
        return new FlashCardDataAccess(context.getContentResolver()).loadCardProgress(this);
    }

    public void resetCards(Context context){
        shuffle();
        FlashCardDataAccess flashCardDataAccess = new FlashCardDataAccess(context.getContentResolver());
        for (int i =0; i<cards.size(); i++){
            // Offsets 0, 1000, 2000 and so on keep the shuffled order in the due times. doSave is
            // false for each card.
            cards.get(i).resetWithOffset(flashCardDataAccess,i*1000, false);
        }
    }

    public void shuffle() {
        // Shuffle the cards with Fisher - Yates shuffle
        Random rnd = new Random();
        for (int i = cards.size() - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            CourseFlashCard a = cards.get(i);
            cards.set(i, cards.get(index));
            cards.set(index, a);
        }
    }

    /**
     * Returns the card with the smallest due time; on ties the earliest in the list wins.
     */
    public CourseFlashCard getCardByNextRepetition(){

        if (cards.size()==0)
            return null;

        CourseFlashCard nextCard = cards.get(0);
        Long nextDate = nextCard.getNextRepetition().getTime();
        for (CourseFlashCard card : cards) {
            if (card.getNextRepetition().getTime()<nextDate){
                nextCard=card;
                nextDate = card.getNextRepetition().getTime();
            }
        }
        return nextCard;
    }

    public String getStatistics() {
        // Counts cards by last quality 0 to 3, but only 3, 2 and 1 appear in the text, in that
        // order.
        int[] count = new int[4];
        for (int i=0; i<4; i++)
            count[i] = 0;
        for (CourseFlashCard card : cards) {
            int lastQuality = card.getLastQuality();
            if (lastQuality>=0&&lastQuality<4)
                count[lastQuality]++;
        }
        return String.format("%s: %d | %s: %d | %s: %d", App.getAppResources().getString(R.string.btn_answer_very_easy), count[3], App.getAppResources().getString(R.string.btn_answer_good), count[2], App.getAppResources().getString(R.string.btn_answer_difficult), count[1]);
    }

    public CourseFlashCard getNextCard(){
        // Expects a non-empty stack, as the result is dereferenced straight away. Returns null
        // when no card qualifies.
        CourseFlashCard nextCard = getCardByNextRepetition();
        // Outside swot mode a card not yet due is replaced by the first unanswered card, if any
        if (nextCard.getLearningMode()!= LearningMode.kSwot && nextCard.getNextRepetition().getTime()>= System.currentTimeMillis()) {
            nextCard = null;
            for (CourseFlashCard card : cards) {
                if (card.getLastQuality()==0) {
                    nextCard = card;
                    break;
                }
            }
        }
        return nextCard;
    }

    @Override
    public void deleteCourseData() {
        new FlashCardDataAccess(App.getContext().getContentResolver()).deleteStack(getIdentifier(), this.getBuildIdentfier());
    }

    //
    // Learning Mode
    //

    public boolean canSelectLearningMode(){
        // True only while the current mode is kUser.
        return learningMode.equals(LearningMode.kUser);
    }

    public ArrayList<CourseFlashCard> getCards(){
        return cards;
    }

    public LearningMode getLearningMode() {
        return learningMode;
    }

    public void setLearningMode(LearningMode learningMode) {
        this.learningMode = learningMode;
    }

    public void resetLearningMode(){
        this.learningMode = this.learningModeFromCourseData;
    }

    public String getCourseIdentifer() {
        return this.courseId;
    }

    public String getBuildIdentfier() {
        return this.buildId;
    }
}
