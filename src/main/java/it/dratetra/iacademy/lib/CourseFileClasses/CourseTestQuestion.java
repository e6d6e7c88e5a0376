/*
 * Holds one test question read from a property-list node: its text, media, layout settings stored
 * as integer indexes into the nested enums, and a list of CourseQuizAnswer loaded from the
 * "answers" sub-list. The user's response lives in each answer's selected flag, or in
 * freeTextAnswer for FreeText questions. getAnswers and setAnswersFromUserData turn that response
 * into a string and back, and isCorrectlyAnswered grades it. The measuring methods use Android
 * text metrics to pick an answer width and text size so every answer fits in at most two lines.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Pair;

import it.dratetra.iacademy.lib.Utilities;

import java.util.ArrayList;
import java.util.List;

public abstract class CourseTestQuestion {
    public enum AnswerType {
        Undefined,
        Text,
        Image
    }

    public enum QuestionType {
        Undefined,
        SingleChoice,
        MultiplyChoice,
        FreeText
    }

    public enum QuestionLayout {
        TextOnTop,
        TextOnBottom,
        TextLeft,
        TextRight
    }

    public enum QuestionSize {
        Undefined,
        Small,
        Medium,
        Big
    }


    private int mAnswerColums;
    private String mText;
    private String mQuestionId;
    private String mMedia;
    /**
     * These four fields hold ordinals into the enums above. The getters index values() with them,
     * so a stored number outside an enum's range throws ArrayIndexOutOfBoundsException when read,
     * not when set.
     */
    private int mAnswerType;
    private int mQuestionType;
    private int mQuestionLayout;
    private int mQuestionSize;

    public List<CourseQuizAnswer> Answers;

    /**
     * Used only for FreeText questions; it is null until set and after reset.
     */
    public String freeTextAnswer;

    public CourseTestQuestion(XMLPropertyListConfiguration questionConfiguration, String questionId) {
        setQuestionId(questionId);
        setText(questionConfiguration.getConfiguration("text"));
        // Defaults when a key is absent: one answer column, layout 0 (TextOnTop), size 1 (Small),
        // answer type 1 (Text) and question type 1 (SingleChoice).
        setAnswerColums(questionConfiguration.getConfigurationIntegerWithDefault("answercolumns", 1));
        setMedia(questionConfiguration.getConfigurationWithDefault("media", ""));
        setQuestionLayout(questionConfiguration.getConfigurationIntegerWithDefault("questionlayout", 0));
        setQuestionSize(questionConfiguration.getConfigurationIntegerWithDefault("questionsize", 1));
        setAnswerType(questionConfiguration.getConfigurationIntegerWithDefault("answertype", 1));
        setQuestionType(questionConfiguration.getConfigurationIntegerWithDefault("questiontype", 1));

        Answers = new ArrayList<>();
        String key="";
        XMLPropertyListConfiguration answersNode=questionConfiguration.getSubList("answers");
        // Answers are read by the keys 01 to 99 in ascending order, so gaps are skipped and list
        // positions follow key order. The user-data string relies on these positions.
        for (int i=1; i<100; i++) {
            key=String.format("%02d",i);
            XMLPropertyListConfiguration answerNode=answersNode.getSubList(key);
            if (answerNode!=null) {
                Answers.add(new CourseQuizAnswer(answerNode,key));
            }
        }
    }

    public QuestionSize getQuestionSize() {
        return CourseTestQuestion.QuestionSize.values() [mQuestionSize];
    }
    public QuestionType getQuestionType() {
        return CourseTestQuestion.QuestionType.values() [mQuestionType];
    }
    public QuestionLayout getQuestionLayout() {
        return CourseTestQuestion.QuestionLayout.values() [mQuestionLayout];
    }
    public AnswerType getAnswerType() {
        return CourseTestQuestion.AnswerType.values() [mAnswerType];
    }
    /**
     * True only for TextOnTop and TextOnBottom, the first two layout ordinals.
     */
    public boolean getQuestionLayoutIsVertical() {
        return mQuestionLayout <2;
    }
    /**
     * Returns the pixel width of the widest answer text in Helvetica at the given size, or 0 when
     * there are no answers.
     */
    public int getTextMaximumWidth(float answerTextSizeInPx){
        Typeface typeface = Typeface.create("Helvetica",Typeface.NORMAL);
        Paint textPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.RED);
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(answerTextSizeInPx);

        int maxWidth=0;
        for (CourseQuizAnswer a : Answers) {
            maxWidth = Math.max(maxWidth,(int)textPaint.measureText(a.getText()));
        }
        return maxWidth;
    }

    /**
     * Choice questions return one character per answer in list order. For example, three answers
     * with only the second selected give "010". FreeText returns the stored text, which may be
     * null.
     */
    public String getAnswers() {
        if (getQuestionType()==QuestionType.FreeText) {
            return freeTextAnswer;
        } else {
            StringBuffer s = new StringBuffer(Answers.size());
            for (int i = 0; i < Answers.size(); i++) {
                if (Answers.get(i).isSelected()) {
                    s.append("1");
                } else {
                    s.append("0");
                }
            }
            return s.toString();
        }
    }

    public void reset() {
        // Only the storage matching the question type is cleared. A FreeText question keeps its
        // answers' selection flags, and a choice question keeps freeTextAnswer.
        if (getQuestionType()==QuestionType.FreeText) {
            freeTextAnswer=null;
        } else for (int i=0; i<Answers.size(); i++) {
            Answers.get(i).setIsSelected(false);
        }
    }

    /**
     * Null, empty or blank input is treated as "". A choice string whose length differs from the
     * answer count clears every selection; for example, "01" with three answers selects nothing.
     * Otherwise only the character '1' selects, and any other character leaves the answer
     * unselected.
     */
    public void setAnswersFromUserData(String userData) {
        if (!Utilities.isNotNullNotEmptyNotWhiteSpace(userData)) {
            userData="";
        }
        if (getQuestionType()==QuestionType.FreeText) {
            freeTextAnswer=userData;
        } else if (Answers.size()!=userData.length()) {
            for (int i=0; i<Answers.size(); i++) {
                Answers.get(i).setIsSelected(false);
            }
        } else {
            for (int i = 0; i < Answers.size(); i++) {
                String s=userData.substring(i,i+1);
                Answers.get(i).setIsSelected(s.equals("1"));
            }
        }
    }

    public boolean isCorrectlyAnswered() {
        // A choice question is correct only when every answer's selection equals its correctness
        // flag, so a question with no answers counts as correct.
        if (getQuestionType()!=QuestionType.FreeText) {
            for (CourseQuizAnswer answer : Answers) {
                if ((answer.getIsCorrect() && !answer.isSelected()) ||
                        (!answer.getIsCorrect() && answer.isSelected())) {
                    return false;
                }
            }
            return true;
        } else {
            // A blank free-text answer is never correct. Otherwise any answer text that matches
            // after normalization makes it correct.
            if (Utilities.isNotNullNotEmptyNotWhiteSpace(freeTextAnswer)) {
                for (CourseQuizAnswer answer:Answers) {
                    if (compareTextAnswer(answer.getText(),freeTextAnswer)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Puts the separator only between items. For example, A, B and C with ", " give "A, B, C". The
     * result is empty when there are no answers.
     */
    public String getAllAnswers(String separator) {
        StringBuffer allAnswers = new StringBuffer();
        for (CourseQuizAnswer a : Answers) {
            if (allAnswers.length() > 0) {
                allAnswers.append(separator);
            }
            allAnswers.append(a.getText());
        }
        return allAnswers.toString();
    }

    public static String toCompareText(String s) {
        return s.replaceAll("[\\s-,.]", "");
    }

    /**
     * Both sides go through toCompareText before a case-insensitive equality test, so only the
     * characters that pattern keeps are compared.
     */
    public boolean compareTextAnswer(String system, String user) {
        return toCompareText(system).equalsIgnoreCase(toCompareText(user));
    }

    /**
     * Returns the largest line count any answer needs at this size and width, or 0 when there are
     * no answers.
     */
    public int getTextMaxLines(float answerTextSizeInPx, int answerMaxWidthInPx) {
        Typeface typeface = Typeface.create("Helvetica",Typeface.NORMAL);
        int maxLines=0;
        for (CourseQuizAnswer a: Answers) {
            maxLines = Math.max(maxLines,Utilities.getTextLineCount(a.getText(),answerMaxWidthInPx,answerTextSizeInPx, typeface));
        }
        return maxLines;
    }


    /**
     * The text area is the width minus half the text size. For example, at size 20, min width 100
     * and max width 300, the text area is 90. If two lines already suffice at min width, the
     * inputs are returned unchanged.
     */
    public Pair<Integer,Float> getTextWidthAnSize(float answerTextSizeInPx, int answerMinWidthInPx, int answerMaxWidthInPx) {
        int width=answerMinWidthInPx;
        float textSize=answerTextSizeInPx;
        int minTextSize = Utilities.mmToPx(1.7f);

        if (getTextMaxLines(answerTextSizeInPx, width - (int) (answerTextSizeInPx /2))>2) {
            // with this answer size more than two rows are needed
            // we try to enlarge the answer
            if (getTextMaxLines(answerTextSizeInPx, answerMaxWidthInPx - (int) (answerTextSizeInPx /2))<=2) {
                // Width grows in steps of a fifth of the text size (4 px at size 20). If lines
                // first drop to two at width 140, the result is min(150, 300) = 150. The step
                // becomes 0 below size 5, so the loop is left at once.
                while (getTextMaxLines(answerTextSizeInPx, width - (int) (answerTextSizeInPx /2)) >2
                        && width<answerMaxWidthInPx) {
                    int inc=(int) (answerTextSizeInPx /5);
                    if (inc<=0) {break;};
                    width+=inc;
                }
                width=Math.min(width+(int) (answerTextSizeInPx /2),answerMaxWidthInPx);
            } else {
                // we need to reduce text size
                while (getTextMaxLines(textSize, answerMaxWidthInPx - (int) (answerTextSizeInPx /2)) >2
                        && textSize > minTextSize) {
                    textSize -= 0.3;
                }
                width=answerMaxWidthInPx;
            }
        }
        return new Pair<>(width,textSize);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getQuestionId() {
        return mQuestionId;
    }

    public void setQuestionId(String questionId) {
        mQuestionId = questionId;
    }

    public int getAnswerColums() {
        return mAnswerColums;
    }

    public void setAnswerColums(int answerColums) {
        mAnswerColums = answerColums;
    }

    public String getMedia() {
        return mMedia;
    }

    public void setMedia(String media) {
        mMedia = media;
    }

    public void setAnswerType(int answerType) {
        mAnswerType = answerType;
    }

    public void setQuestionType(int questionType) {
        mQuestionType = questionType;
    }

    public void setQuestionLayout(int questionLayout) {
        mQuestionLayout = questionLayout;
    }

    public void setQuestionSize(int questionSize) {
        mQuestionSize = questionSize;
    }
}
