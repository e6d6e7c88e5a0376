/*
 * Runs a quiz as a sequence of question pages on top of the shared test controller. Correctness
 * for each question is recorded in mAnswersAreCorrect at mPosition, and the quiz ends on a summary
 * page. Single-choice questions are judged the moment an answer is tapped. Multiple-choice and
 * free-text questions are judged when the forward button is pressed. In these cases a
 * CourseQuizAnswerResultDialogFragment shows the verdict, and its "ok" calls NextSide on this
 * controller. The summary counts the true flags, marks the module done when all are true, and
 * otherwise offers a restart that clears the flags and returns to page 0.
 */
package it.dratetra.iacademy.lib.CourseViews;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseQuizAnswer;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseQuizQuestion;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseTestQuestion;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Utilities;

public class CourseQuizViewController extends CourseTestViewController
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate, so anything the base setup does with the button area id
        // already sees "quiz". The first page is then shown explicitly.
        mButtonAreaId = "quiz";
        super.onCreate(savedInstanceState);
        SetPage(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void SetResultpage()
    {
        RemoveAllNotes();
        RelativeLayout contentLayout = findViewById(R.id.section_background);

        int correctAnswers = 0;
        // Entries still null, meaning never answered, count as not correct, the same as false. For
        // example, flags {true, null, false} give 1 of 3.
        for(int i = 0; i < mCourseTest.Questions.size(); i++)
        {
            if(mAnswersAreCorrect[i] != null && mAnswersAreCorrect[i]) {
                correctAnswers++;
            }
        }
        RelativeLayout question_content = contentLayout.findViewById(R.id.question_content);
        question_content.setVisibility(View.GONE);

        TextView questionText = contentLayout.findViewById(R.id.questionText);
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utilities.getPxWithMinSize(24.0f, mScreenScale, 2.5));
        questionText.setVisibility(View.VISIBLE);

        mTextViewPosition.setText(R.string.summary);

        RelativeLayout answerContent = contentLayout.findViewById(R.id.section_content);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) answerContent.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);

        answerContent.removeAllViews();

        ImageButton startButton = new ImageButton(this.getBaseContext());
        int nextButtonId = Utilities.generateViewId();
        startButton.setId(nextButtonId);
        int buttonSize = 128;

        int resultImageId = 0;

        // Picks the result image: all correct gives the happy face, at least one correct gives the
        // indifferent face, and none gives the sad face. For example, 2 of 3 shows the indifferent
        // face.
        if(correctAnswers == mCourseTest.Questions.size())
        {
            resultImageId = R.drawable.result_happy;
        }
        else if (correctAnswers > 0) {
            resultImageId = R.drawable.result_indifferent;
        }
        else resultImageId = R.drawable.result_sad;

        Bitmap startImage = Utilities.getScaledRessourceBitmap(resultImageId,buttonSize, mScreenScale, "quiz");

        RelativeLayout.LayoutParams resultLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        resultLayoutParams.addRule(RelativeLayout.BELOW, R.id.questionText);
        resultLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        resultLayoutParams.setMargins(0,(int)(100*mScreenScale),0,0);
        startButton.setBackgroundColor(Color.TRANSPARENT);
        startButton.setLayoutParams(resultLayoutParams);


        TextView textView = new TextView(this.getBaseContext());
        RelativeLayout.LayoutParams nextlayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                64
        );
        nextlayoutParams.setMargins((int)(0*mScreenScale),(int)(5*mScreenScale),0,0);
        // The caption is anchored below the image button through the generated id. That is why the
        // id is set on the button before these rules are built.
        nextlayoutParams.addRule(RelativeLayout.BELOW, nextButtonId);
        nextlayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(nextlayoutParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utilities.getPxWithMinSize(24.0f, mScreenScale, 2.4));
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        textView.setShadowLayer(1.5f * mScreenScale, -1.0f * mScreenScale, 1.0f * mScreenScale, Color.BLACK);
        // The caption height is a fixed, unscaled 64 px, and the text is capped at two lines to
        // fit in it.
        textView.setMaxLines(2);

        if(correctAnswers == mCourseTest.Questions.size())
        {
            // Only a perfect score records the module as done in the user data. A partial score
            // leaves the module state as it was.
            Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(UserData.ModuleState.kDone, mCourseTest.getModuleId(), mCourseTest.getIdentifier());
            startButton.setImageBitmap(startImage);
            questionText.setText(R.string.all_answers_correct);
            textView.setText(R.string.back_to_overview);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseQuizViewController.this.finish();
                }
            });
        }
        else {
            startButton.setImageBitmap(startImage);
            questionText.setText(String.format(getResources().getString(R.string.course_quiz_result), correctAnswers, mCourseTest.Questions.size()));
            textView.setText(R.string.try_again);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restart goes back to the first question with every flag set to false. A
                    // question left unanswered in the new attempt therefore still counts as wrong
                    // on the next summary.
                    CourseQuizViewController.this.mPosition = 0;
                    for(int i = 0; i < mCourseTest.Questions.size(); i++)
                    {
                        mAnswersAreCorrect[i] = false;
                    }
                   SetPage(mPosition);

                }
            });
        }
        answerContent.addView(startButton);
        answerContent.addView(textView);
        // Buttons are refreshed after the summary content is in place. At this position
        // GetForwardButtonVisibility hides the forward button.
        SetButtons();
    }

    @Override
    public int GetForwardButtonVisibility(int position)
    {
        // A position equal to the question count is the summary page, one past the last question.
        // Forward is also hidden on single-choice questions, which advance only through the result
        // dialog.
        if(position == mCourseTest.Questions.size())
        {
            return View.INVISIBLE;
        }
        CourseQuizQuestion courseQuizQuestion = (CourseQuizQuestion) getCurrentQuestion();
        if(courseQuizQuestion != null && courseQuizQuestion.getQuestionType() == CourseQuizQuestion.QuestionType.SingleChoice)
        {
            return View.INVISIBLE;
        }
        else return View.VISIBLE;

    }

    @Override
    public void onClick(View v) {
        CourseQuizQuestion courseQuizQuestion = (CourseQuizQuestion) getCurrentQuestion();

        // Forward on a multiple-choice or free-text question does not advance directly. It stores
        // the verdict and shows the result dialog, whose "ok" moves on. Any other click, including
        // forward on other question types, goes to the base handler.
        if(v.getId() == R.id.button_forward && (courseQuizQuestion.getQuestionType() == CourseTestQuestion.QuestionType.MultiplyChoice || courseQuizQuestion.getQuestionType() == CourseTestQuestion.QuestionType.FreeText))
        {
            mAnswersAreCorrect[mPosition] = courseQuizQuestion.isCorrectlyAnswered();
            FragmentManager manager = getSupportFragmentManager();
            CourseQuizAnswerResultDialogFragment quizAnswerResultDialogFragment = new CourseQuizAnswerResultDialogFragment();
            quizAnswerResultDialogFragment.setScreenScale(mScreenScale);
            quizAnswerResultDialogFragment.SetQuestion(courseQuizQuestion);
            quizAnswerResultDialogFragment.SetCourseQuizViewController(this);
            // A retained fragment keeps its instance across a configuration change, so the
            // question and controller passed in above are not lost.
            quizAnswerResultDialogFragment.setRetainInstance ( true );
            quizAnswerResultDialogFragment.show(manager, "fragment_name");
        }
        else super.onClick(v);
    }

    @Override
    protected void SetButtonImage(CourseQuizAnswer answer){
        CourseTestQuestion courseQuizQuestion = getCurrentQuestion();
        // Multiple choice uses checkbox images, and every other type uses radio-button images.
        // Whether the checked or unchecked image is shown follows the answer's isSelected.
        if(courseQuizQuestion.getQuestionType() == CourseQuizQuestion.QuestionType.MultiplyChoice) {
            if(answer.isSelected()) SetImageButton(answer, R.drawable.whiteboxchecked128, mMarkedMultiplyChoiceButton);
            else SetImageButton(answer, R.drawable.whitebox128, mMultiplyChoiceButton);
        }
        else  {
            if(answer.isSelected()) SetImageButton(answer, R.drawable.whitebuttonchecked128, mMarkedSingleChoiceButton);
            else SetImageButton(answer, R.drawable.whitebutton128, mSingleChoiceButton);
        }
    }

    private void SetImageButton(CourseQuizAnswer answer, int curImageId, Bitmap image) {
        // Skips setImageBitmap when the button already shows this drawable. The current drawable
        // id is stored on the answer so later calls can compare against it.
        if(answer.getImageButtonId() != curImageId) {
            answer.getImageButton().setImageBitmap(image);
            answer.setImageButtonId(curImageId);
        }
    }

    @Override
    protected boolean SetAnswerContent(RelativeLayout answerLayout, CourseTestQuestion question)
    {
        // Builds the content here only for free-text questions and returns true. For any other
        // type it returns false, meaning nothing was added to answerLayout.
        if(question.getQuestionType() == CourseQuizQuestion.QuestionType.FreeText)
        {
            SetFreeTextQuestion(answerLayout, question, false, false);
            return true;
        }
        return false;
    }



    @Override
    protected void onAnswerClick(View view)
    {
        super.onAnswerClick(view);
        CourseQuizAnswer courseQuizAnswer = this.getAnswerFromView(view);

        CourseTestQuestion courseTestQuestion = this.getCurrentQuestion();
        if(courseTestQuestion.getQuestionType() == CourseQuizQuestion.QuestionType.SingleChoice)
        {
            // Any playing media is stopped before the verdict icon and dialog appear.
            stopMedia();
            int imageId = 0;
            // The tapped answer alone decides the outcome. Its button switches to the tick or
            // cross icon, and the flag at the current position is overwritten to match.
            if(courseQuizAnswer.getIsCorrect())
            {
                imageId = R.drawable.right;
                mAnswersAreCorrect[mPosition] = true;
            }
            else {
                imageId = R.drawable.wrong;
                mAnswersAreCorrect[mPosition] = false;
            }


            Bitmap image = Utilities.getScaledRessourceBitmap(imageId, 64, mScreenScale, "quiz");
            this.getAnswerImageButtonFromView(view).setImageBitmap(image);

            FragmentManager manager = getSupportFragmentManager();
            CourseQuizAnswerResultDialogFragment quizAnswerResultDialogFragment = new CourseQuizAnswerResultDialogFragment();
            quizAnswerResultDialogFragment.setScreenScale(mScreenScale);
            quizAnswerResultDialogFragment.SetAnswer(courseQuizAnswer);
            quizAnswerResultDialogFragment.SetQuestion((CourseQuizQuestion) courseTestQuestion);
            quizAnswerResultDialogFragment.SetCourseQuizViewController(this);
            quizAnswerResultDialogFragment.setRetainInstance ( true );
            quizAnswerResultDialogFragment.show(manager, "fragment_name");
        }
        else if(courseTestQuestion.getQuestionType() == CourseQuizQuestion.QuestionType.MultiplyChoice)
        {
            // A multiple-choice tap only toggles the selection and redraws the box. Judging waits
            // for the forward button, where isCorrectlyAnswered checks the whole set of
            // selections.
            courseQuizAnswer.setIsSelected(!courseQuizAnswer.isSelected());
            SetButtonImage(courseQuizAnswer);
        }
    }

    @Override
    public void onEnterQuestion(CourseTestQuestion courseTestQuestion)
    {
        // Resets the question every time it is entered, including after a restart from the
        // summary. Earlier state therefore does not carry into the new visit.
        courseTestQuestion.reset();
    }
}
