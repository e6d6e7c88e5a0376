/*
 * Builds a modal dialog that shows the verdict on a quiz answer, with a hint comment below it.
 * When "ok" is pressed, it asks the owning controller to advance and then closes itself. The
 * caller must pass in the question, the controller and the screen scale through the setters before
 * showing the dialog, and also the chosen answer for single-choice questions, because
 * onCreateDialog reads them at once. Correctness comes from the chosen answer for single-choice
 * questions and from the question itself otherwise. That one flag then picks the text, colours,
 * icon and background together.
 */
package it.dratetra.iacademy.lib.CourseViews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseQuizAnswer;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseQuizQuestion;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseTestQuestion;
import it.dratetra.iacademy.lib.Utilities;

public class CourseQuizAnswerResultDialogFragment extends DialogFragment {

    /**
     * Multiplier applied to margins, text sizes and the icon size. It stays 1.0 unless
     * setScreenScale is called before the dialog is created.
     */
    private float mScreenScale = 1.0f;
    /**
     * Chosen answer. It is read only for single-choice questions, where it supplies both the hint
     * text and the correctness flag.
     */
    CourseQuizAnswer mAnswer;
    CourseQuizQuestion mQuestion;

    /**
     * Controller whose NextSide is invoked from the "ok" button. It must be set before the dialog
     * is shown, since the click handler calls it without a check.
     */
    CourseTestViewController mCourseQuizViewController;
    public void setScreenScale(float screenScale)
    {
        mScreenScale = screenScale;
    }


    public void SetAnswer(CourseQuizAnswer answer){mAnswer = answer;}
    public void SetQuestion(CourseQuizQuestion question){mQuestion = question;}
    public void SetCourseQuizViewController(CourseTestViewController courseQuizViewController){mCourseQuizViewController = courseQuizViewController;}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and a tap outside do not close it, so the quiz always moves on through "ok".
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View rootView = inflater.inflate(R.layout.dialog_course_quiz_wrong_answer, null);
        builder.setView(rootView)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Advances the quiz first and then dismisses the dialog, so the next page
                        // is already requested when the dialog goes away.
                        mCourseQuizViewController.NextSide();
                        CourseQuizAnswerResultDialogFragment.this.dismiss();
                    }
                });

        TextView hintTextView = rootView.findViewById(R.id.hint_text);
        boolean isCorrect;
        // For single-choice questions, feedback comes from the one tapped answer. For every other
        // type, the question judges the whole response and holds a single shared comment.
        if(mQuestion.getQuestionType() == CourseTestQuestion.QuestionType.SingleChoice) {
            hintTextView.setText(mAnswer.getComment());
            isCorrect = mAnswer.getIsCorrect();
        }
        else{
            hintTextView.setText(mQuestion.getComment());
            isCorrect = mQuestion.isCorrectlyAnswered();
        }
        // The hint size comes from a base of 24, scaled by mScreenScale through
        // Utilities.getPxWithMinSize. The button text in onShow uses the same arguments, so both
        // are the same size.
        hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utilities.getPxWithMinSize(24.0f, mScreenScale, 2.2));
        if(App.mPhoneMode)
        {
            int padding = Utilities.dpToPx(20);
            hintTextView.setPadding(padding, padding, padding, padding);
        }

        ImageView resultImageView = rootView.findViewById(R.id.image);
        RelativeLayout.LayoutParams layoutParamsImage = (RelativeLayout.LayoutParams) resultImageView.getLayoutParams();
        // Margins are fixed design values multiplied by the scale. For example, with mScreenScale
        // 1.5 the icon sits 75 px from the top and the label 30 px from the left.
        layoutParamsImage.topMargin = (int)(50*mScreenScale);

        RelativeLayout relativeLayoutBackground = rootView.findViewById(R.id.background);

        TextView textView = rootView.findViewById(R.id.text_wrong_ok);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.leftMargin = (int)(20*mScreenScale);
        layoutParams.topMargin = (int)(55*mScreenScale);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utilities.getPxWithMinSize(36.0f, mScreenScale, 3.0));

        int correctTextColor;
        int correctImageId;
        int correctBackgroundColor;
        String content;

        // One branch sets all four visual traits at once, so text, colour, icon and background
        // always agree. A correct answer gets green tones and the "correct" string; a wrong one
        // gets red tones.
        if(isCorrect)
        {
            content = this.getResources().getString(R.string.correct);
            correctTextColor = Color.parseColor("#008000");
            correctImageId = R.drawable.right;
            correctBackgroundColor =  Color.parseColor("#E5FFE5");
        }
        else
        {
            content = this.getResources().getString(R.string.unfortunately_wrong);
            correctTextColor = Color.parseColor("#FF0000");
            correctImageId = R.drawable.wrong;
            correctBackgroundColor = Color.parseColor("#FFE5E5");
        }

        textView.setText(content);
        textView.setTextColor(correctTextColor);
        resultImageView.setImageBitmap(Utilities.getScaledRessourceBitmap(correctImageId, 64, mScreenScale));
        relativeLayoutBackground.setBackgroundColor(correctBackgroundColor);

        // The background gets a fixed, unscaled width of 800 px, while its height wraps its
        // content.
        RelativeLayout.LayoutParams backgroundlayoutParamsImage = new RelativeLayout.LayoutParams(800, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutBackground.setLayoutParams(backgroundlayoutParamsImage);


        // Create the AlertDialog object and return it
        final AlertDialog alertDialog = builder.create();
        // The positive button only exists once the dialog is shown, so its text size is set in the
        // show listener rather than through the builder.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utilities.getPxWithMinSize(24.0f, mScreenScale, 2.2));
            }
        });
        return alertDialog;
    }
}
