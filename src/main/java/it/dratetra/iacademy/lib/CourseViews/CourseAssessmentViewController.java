/*
 * Runs a course assessment screen on top of the shared test view: a start page, question pages and
 * a result page, chosen from the module state (untouched, touched, or anything else as finished).
 * The start button calls startTest, marks the module touched and, when a duration is set, posts a
 * once-per-second tick that updates the timer label and, when time runs out, stops the assessment
 * and shows the result page. Finished assessments show per-question scores and right or wrong
 * answer marks only once the result has left the course progress stack, tracked in
 * mResultIsSubmitted. User data is saved when a question is left with changed answers.
 */
package it.dratetra.iacademy.lib.CourseViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssessment;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssessmentQuestion;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseQuizAnswer;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseTestQuestion;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseTestQuestion.QuestionType;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import it.dratetra.iacademy.lib.Utilities;

public class CourseAssessmentViewController extends CourseTestViewController
{
	/**
	 * Main-thread handler used both for the countdown tick and for one-off status text updates;
	 * onPause removes only the tick.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set in onPause and cleared in onResume; while set, a tick that is still running does not
	 * post the next one.
	 */
	private boolean mClosing = false;
	/**
	 * True once the finished result is no longer queued in the course progress stack; it is only
	 * rechecked while false, so it never flips back within this screen.
	 */
	private boolean mResultIsSubmitted = false;
	/**
	 * Answer snapshot taken in onEnterQuestion and compared in onLeaveQuestion to decide whether
	 * user data must be saved.
	 */
	private String mCurrentAnswers;
	
	/**
	 * Wrong-answer marks for the finished view, scaled from 64 px by the screen scale in onCreate.
	 */
	protected Bitmap mIncorrectMarkedSingleChoiceButton;
	protected Bitmap mIncorrectMarkedMultiplyChoiceButton;
	protected Bitmap mIncorrectNotMarkedSingleChoiceButton;
	protected Bitmap mIncorrectNotMarkedMultiplyChoiceButton;
	
	/**
	 * Countdown tick that reposts itself every second while the module is touched and time
	 * remains; in any other state it returns without reposting, which ends the loop.
	 */
	private Runnable runnable = new Runnable()
	{

		@Override
		public void run()
		{
			if (mCourseTest.getModuleState() == ModuleState.kTouched)
			{
				int RemainingTimeInS = ((CourseAssessment)mCourseTest).getRemainingTime();
				if (RemainingTimeInS > 0)
				{
					// Minutes are rounded up: 125 s gives ceil(2.08) = 3 min and 90 s gives 2 min,
					// while 60 s gives 1, so the last minute is shown in seconds.
					int RemainingTimeInMin = (int) Math.ceil((double)RemainingTimeInS / 60.0);
					if (RemainingTimeInMin > 1)
						setTimerText(String.format("%d min", RemainingTimeInMin));
					else
						setTimerText(String.format("%d s", RemainingTimeInS));
					if (!mClosing)
						mHandler.postDelayed(this, 1000);
				}
				else
				{
					((CourseAssessment)mCourseTest).stopAssessment();

					if (((CourseAssessment)mCourseTest).getTestDuration() > 0)
					{
						showTimerView(true);
					}
					
					// Status text depends on whether the course is set to send assessment data.
					if (Globals.getCurrentCourseDocument().getCourseData().getSendAssessmentData())
						setTimerText(getBaseContext().getResources().getString(R.string.assessment_submitting));
					else
						setTimerText(getBaseContext().getResources().getString(R.string.assessment_closed));

					// The free-text field may still hold the keyboard when time runs out, so the
					// keyboard is hidden before the result page replaces the content.
					EditText edittext = getEditText();
					if (edittext != null)
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
					}
					
					SetResultpage();
				}
			}
		}
		
	};
	
	/**
	 * Shows closed or submitting for a finished module, depending on whether its result is still
	 * in the progress stack; does nothing while untouched or touched.
	 */
	private Runnable updateTimerText = new Runnable()
	{
		@Override
		public void run()
		{
			if (mCourseTest.getModuleState() != ModuleState.kTouched && mCourseTest.getModuleState() != ModuleState.kUntouched)
			{
				if (!mResultIsSubmitted)
				{
					// Submitted means no longer queued: the stack lookup is keyed by course
					// instance, module id and user name.
					mResultIsSubmitted = !App.getCourseProgressStack().IsAssesmentResultInStack(Globals.getCurrentCourseDocument().getUserData().getCourseInstanceId(), mCourseTest.getModuleId(), App.getCurrentUser().mUserName);
				}
				
				if (mResultIsSubmitted)
				{
					setTimerText(getResources().getString(R.string.assessment_closed));
				}
				else
					setTimerText(getResources().getString(R.string.assessment_submitting));
			}
		}
		
	};
	
	/**
	 * Called by the completion dialog after the assessment is stopped, to refresh the status text.
	 */
	public void UpdateTimerText()
	{
		mHandler.post(updateTimerText);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the value is already in place while the base class
		// sets up the screen.
		mButtonAreaId = "assessment";
		
		super.onCreate(savedInstanceState);
		
		mIncorrectMarkedSingleChoiceButton = Utilities.getScaledRessourceBitmap(R.drawable.whitebuttoncheckedwrong128, 64, mScreenScale);
		mIncorrectMarkedMultiplyChoiceButton = Utilities.getScaledRessourceBitmap(R.drawable.whiteboxcheckedwrong128, 64, mScreenScale);
		mIncorrectNotMarkedSingleChoiceButton = Utilities.getScaledRessourceBitmap(R.drawable.whitebuttonuncheckedwrong128, 64, mScreenScale);
		mIncorrectNotMarkedMultiplyChoiceButton = Utilities.getScaledRessourceBitmap(R.drawable.whiteboxuncheckedwrong128, 64, mScreenScale);
		
		// The add-on label on the right shows scores; it gets a fixed height of 64 scaled px and
		// the title is laid out to its left so the two do not overlap.
		mTextViewAddOn = (TextView) findViewById(R.id.addontext);
		mTextViewAddOn.setTextSize(Utilities.getFontSize(28, mScreenScale));

		mTextViewAddOn.setPadding(0, 0, (int) (32 * mScreenScale), 0);
		findViewById(R.id.addontext).setBackgroundColor(Globals.getCurrentCourseDocument().getCourseData().getSpotColor1());
		LayoutParams lp = (LayoutParams) mTextViewAddOn.getLayoutParams();
		lp.height = (int)(64 * mScreenScale);
		lp = (LayoutParams) findViewById(R.id.titleText).getLayoutParams();
		lp.addRule(RelativeLayout.LEFT_OF, R.id.addontext);
		
		// The timer area is shown only for assessments with a positive duration.
		if (((CourseAssessment)mCourseTest).getTestDuration() > 0)
		{
			showTimerView(true);
		}
	}
	
	/**
	 * Stops the countdown while the screen is hidden; onResume posts it again, and each tick reads
	 * the remaining time from the assessment itself.
	 */
	@Override
	public void onPause()
	{
		mClosing = true;
		mHandler.removeCallbacks(runnable);
		super.onPause();
	}
	
    @Override
    public void onResume()
    {
    	super.onResume();
    	mClosing = false;
    	setTimerText("");
    	// Touched: resume on the stored last page, or on the result page if that index is past the
    	// last question, so with 10 questions a last page of 10 opens the result page.
    	if (mCourseTest.getModuleState() == ModuleState.kTouched)
    	{
	    	mPosition = mCourseTest.getLastPage();
	    	if (mPosition < mCourseTest.Questions.size())
	    		SetPage(mPosition);
	    	else
	    		SetResultpage();
	    	
	    	if (((CourseAssessment)mCourseTest).getTestDuration() > 0)
	    		mHandler.post(runnable);
	    }
    	else
    	{
    		// Untouched shows the start page with position -1; any other state is treated as
    		// finished.
    		if (mCourseTest.getModuleState() == ModuleState.kUntouched)
    		{
    			mPosition = -1;
    			SetStartPage();
    		}
    		else
    		{
    			// Finished: the position equals the question count, which is the result page's
    			// index, and the status text is refreshed.
    			showTimerView(true);
    			mPosition = mCourseTest.Questions.size();
    			mHandler.post(updateTimerText);
    			SetResultpage();
    		}
    	}
    }
    
    @Override
    protected boolean isReadOnly()
    {
    	// Answers can be changed only while the assessment is running in the touched state.
    	return mCourseTest.getModuleState() != ModuleState.kTouched;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Builds only free-text answers here, read-only unless touched; every other type returns false
	 * and is not handled by this method.
	 */
	@Override
	protected boolean SetAnswerContent(RelativeLayout contentlayout, CourseTestQuestion question)
	{
		QuestionType type = question.getQuestionType();

    	if (type == QuestionType.FreeText)
    	{
    		SetFreeTextQuestion(contentlayout, question, mCourseTest.getModuleState() != ModuleState.kTouched, mResultIsSubmitted);
    		return true;
    	}
    	return false;
	}
	
	/**
	 * Looks only at direct children of the section content and returns the first EditText, or null
	 * when there is none.
	 */
	public EditText getEditText()
	{
		RelativeLayout ContentLayout = (RelativeLayout) findViewById(R.id.section_content);
		for (int i = 0; i < ContentLayout.getChildCount(); i++)
		{
			if (ContentLayout.getChildAt(i) instanceof EditText)
			{
				return (EditText) ContentLayout.getChildAt(i);
			}
		}
		return null;
	}
	
	@Override
	public void SetPage(int position)
	{
		// Refreshes the submitted flag before the base class draws the page, because the answer
		// marks and the read-only free text both depend on it.
		if (!mResultIsSubmitted && mCourseTest.getModuleState() !=  ModuleState.kTouched)
		{
			mResultIsSubmitted = !App.getCourseProgressStack().IsAssesmentResultInStack(Globals.getCurrentCourseDocument().getUserData().getCourseInstanceId(), mCourseTest.getModuleId(), App.getCurrentUser().mUserName);
		}
		
		super.SetPage(position);
		
		CourseAssessmentQuestion question = (CourseAssessmentQuestion)getCurrentQuestion();
		// Score label: for a question worth 5, a submitted result shows 5/5 or 0/5 with no partial
		// score; otherwise it shows just 5.
		if (mCourseTest.getModuleState() != ModuleState.kTouched && mResultIsSubmitted)
		{
			if (question.isCorrectlyAnswered())
				setAddOnText(getBaseContext().getResources().getString(R.string.question_score, question.getScore() + "/" +question.getScore()));
			else
				setAddOnText(getBaseContext().getResources().getString(R.string.question_score, "0/" + question.getScore()));
		}
		else
			setAddOnText(getBaseContext().getResources().getString(R.string.question_score, Integer.toString(question.getScore())));
	}
    
    /**
     * Start page: the introduction text, a start button with its caption, the total score and the
     * planned duration.
     */
    protected void SetStartPage()
	{
    	RelativeLayout Background = (RelativeLayout)findViewById(R.id.section_background);
	    
		RelativeLayout QuestionContent = (RelativeLayout) Background.findViewById(R.id.question_content);
		QuestionContent.setVisibility(View.GONE);
		
		// Start button size: the larger of 64 scaled px and 6 mm, so it never drops below 6 mm;
		// the same value also limits the intro text height.
		final int TextMarginP = Math.max((int)(64 * mScreenScale), Utilities.getPxFromMM(6));
	    
		TextView TextView = (TextView) Background.findViewById(R.id.questionText);
		TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Utilities.getPxWithMinSize(24, mScreenScale, 2.5));
		
		ImageButton NextButton = null;
		
		TextView.setMinHeight((int)(196 * mScreenScale));
		// Caps the intro text so the button below it still fits within the content height.
		TextView.setMaxHeight(mContentHeight - TextMarginP - (int)(mScreenScale * (2 * mHorQuestionMargin + 8)));
		
		TextView.setVisibility(View.VISIBLE);
		mTextViewPosition.setText("");
		
		RelativeLayout ContentLayout = (RelativeLayout) Background.findViewById(R.id.section_content);
		LayoutParams lp = (LayoutParams) ContentLayout.getLayoutParams();
		lp.setMargins(0, 0, 0, 0);

		ContentLayout.removeAllViews();
		NextButton = new ImageButton(getBaseContext());
		final int StartID = Utilities.generateViewId();
		NextButton.setId(StartID);
    	Bitmap image = Utilities.getScaledRessourceBitmap(R.drawable.start, TextMarginP, 1.0, "assessment");
		lp = new LayoutParams(
				TextMarginP,
				TextMarginP);
		lp.addRule(RelativeLayout.BELOW, R.id.questionText);
		
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		NextButton.setBackgroundColor(Color.TRANSPARENT);
		NextButton.setLayoutParams(lp);
		NextButton.setImageBitmap(image);
		TextView textView = new TextView(getBaseContext());
		lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(
				0, 
				(int)(8 * mScreenScale), 
				0, 
				0);
		lp.addRule(RelativeLayout.BELOW, StartID);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setLayoutParams(lp);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Utilities.getPxWithMinSize(24, mScreenScale, 2.4));
		textView.setTextColor(Color.BLACK);
		textView.setMaxLines(2);
		TextView.setText(((CourseAssessment)mCourseTest).getIntroduction());
		textView.setText(R.string.button_text_start);
	    
	    NextButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				// Only one assessment may run at a time in the course: a non-blank running name
				// blocks the start and shows a toast instead.
				final String Name = Globals.getCurrentCourseDocument().getCourseData().getRunningAssessmentName();
				if (Utilities.isNotNullNotEmptyNotWhiteSpace(Name))
				{
					Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.another_assessent_is_running, Name), Toast.LENGTH_SHORT).show();
				}
				else
				{
					TextView Text = (TextView)findViewById(R.id.questionText);
					// Undoes the start page height limits so question text is not clipped.
					Text.setMinHeight((int)(96 * mScreenScale));
					Text.setMaxHeight(Integer.MAX_VALUE);
					// starting assessment
					((CourseAssessment)mCourseTest).startTest();
					// The module becomes touched before SetPage, because the read-only state and
					// the score labels are chosen from it.
					Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(ModuleState.kTouched, mCourseTest.getModuleId(), mCourseTest.getIdentifier());
		    		if (((CourseAssessment)mCourseTest).getTestDuration() > 0)
		    			mHandler.post(runnable);
		    		mPosition = 0;
					SetPage(mPosition);
				}
			}
		});
	    
	    ContentLayout.addView(NextButton);
	    ContentLayout.addView(textView);
	    
		setAddOnText(getBaseContext().getResources().getString(R.string.question_score, ((CourseAssessment)mCourseTest).getTotalScore()));
		
		// Duration is in seconds and truncated to whole minutes: 1800 shows 30 min, 90 shows 1
		// min.
		setTimerText(String.format("%d min", (int)(((CourseAssessment)mCourseTest).getTestDuration() / 60)));

	    SetButtons();
	}
    
    /**
     * Result page, indexed as one past the last question.
     */
    @Override
    protected void SetResultpage()
	{
    	RemoveAllNotes();
    	
		mPosition = mCourseTest.Questions.size();
		
		RelativeLayout Background = (RelativeLayout)findViewById(R.id.section_background);
	    
		RelativeLayout QuestionContent = (RelativeLayout) Background.findViewById(R.id.question_content);
		QuestionContent.setVisibility(View.GONE);
	    
		TextView TextView = (TextView) Background.findViewById(R.id.questionText);
		TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Utilities.getPxWithMinSize(24, mScreenScale, 2.5));
		ImageButton NextButton = null;
		
		TextView.setVisibility(View.VISIBLE);
		mTextViewPosition.setText(R.string.summary);
		
		RelativeLayout ContentLayout = (RelativeLayout) Background.findViewById(R.id.section_content);
		LayoutParams lp = (LayoutParams) ContentLayout.getLayoutParams();
		lp.setMargins(0, 0, 0, 0);

		ContentLayout.removeAllViews();
		NextButton = new ImageButton(getBaseContext());
		final int StartID = Utilities.generateViewId();
		NextButton.setId(StartID);
		Bitmap image;
		boolean passed = false;
		int resid; 
		String text;
		// A finished module gets a happy or an indifferent image depending on its pass state; a
		// running one gets a check image for the complete button.
		if (mCourseTest.getModuleState() != ModuleState.kTouched)
		{
			passed = ((CourseAssessment)mCourseTest).isPassed();
			
			if (passed)
			{
				resid = R.drawable.result_happy;
			}				
			else
			{
				resid = R.drawable.result_indifferent;
			}			
		}
		else
		{
			resid = R.drawable.check;
		}
		if (resid > 0)
			image = Utilities.getScaledRessourceBitmap(resid, 128, mScreenScale, "assessment");
		else
			image = null;
		
		lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, R.id.questionText);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.setMargins(0, (int)(100 * mScreenScale), 0, 0);
		NextButton.setBackgroundColor(Color.TRANSPARENT);
		NextButton.setLayoutParams(lp);
		TextView textView = new TextView(getBaseContext());
		lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				64);
		lp.setMargins(0, (int)(5 * mScreenScale), 0, 0);
		lp.addRule(RelativeLayout.BELOW, StartID);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setLayoutParams(lp);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Utilities.getPxWithMinSize(24, mScreenScale, 2.4));
		textView.setTextColor(Color.BLACK);
		textView.setMaxLines(2);
		NextButton.setImageBitmap(image);
		
		
		if (mCourseTest.getModuleState() != ModuleState.kTouched)
		{
			// A required score of 0 uses its own message instead of passed or failed; all three
			// messages take the achieved and the total score.
			if (((CourseAssessment)mCourseTest).getRequiredScore() == 0)
			{
				text = getBaseContext().getResources().getString(R.string.assessment_passed_by_zero, ((CourseAssessment)mCourseTest).getAchievedScore(),((CourseAssessment)mCourseTest).getTotalScore() );				
			}
			else
			{
		    	if (passed) 
				{
		    		text = getBaseContext().getResources().getString(R.string.assessment_passed, ((CourseAssessment)mCourseTest).getAchievedScore(),((CourseAssessment)mCourseTest).getTotalScore() );
		    	}
		    	else 
		    	{
		    		text = getBaseContext().getResources().getString(R.string.assessment_failed, ((CourseAssessment)mCourseTest).getAchievedScore(),((CourseAssessment)mCourseTest).getTotalScore() );		    		
				}
			}
	    
			TextView.setText(text);
			textView.setText(R.string.back_to_overview);

			setAddOnText(getBaseContext().getResources().getString(R.string.question_score, ((CourseAssessment)mCourseTest).getAchievedScore()  + "/" + ((CourseAssessment)mCourseTest).getTotalScore()));
			
			NextButton.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v)
				{
					// Back to overview closes this screen.
					finish();
				}
			});
		}
		else
		{
			TextView.setText("");
			textView.setText(R.string.complete);

			NextButton.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v)
				{
					// Completing early asks for confirmation; yes stops the assessment and redraws
					// this page, which shows the finished layout once the module state has left
					// touched.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									((CourseAssessment)mCourseTest).stopAssessment();
									// Timed assessments already show the timer area, so it is
									// turned on here only for untimed ones, where it carries the
									// status text.
									if (((CourseAssessment)mCourseTest).getTestDuration() == 0)
									{
										showTimerView(true);
									}
									UpdateTimerText();
									SetResultpage();
									break;
		
								case DialogInterface.BUTTON_NEGATIVE:
									//No button clicked
									break;
							}
						}
					};
		
					AlertDialog.Builder builder = new AlertDialog.Builder(CourseAssessmentViewController.this);
					builder.setTitle(R.string.complete).setMessage(getResources().getString(R.string.question_complete)).setPositiveButton(R.string.yes, dialogClickListener)
							.setNegativeButton(R.string.no, dialogClickListener).show();
				}
			});
		    // No score is shown before the assessment is closed.
		    setAddOnText("");
		}
	    
	    ContentLayout.addView(NextButton);
	    ContentLayout.addView(textView);
	    
	    SetButtons();
	}
    
    @Override
	protected void SetButtonImage(CourseQuizAnswer CourseQuizAnswer)
	{
    	CourseTestQuestion question = getCurrentQuestion();
    	
    	// Marks show right or wrong only after the result is submitted and the module is done or
    	// failed; otherwise the image reflects selection alone.
    	if ((mCourseTest.getModuleState() == ModuleState.kDone || mCourseTest.getModuleState() == ModuleState.kFailed) && mResultIsSubmitted)
		{
    		if (question.getQuestionType() == QuestionType.MultiplyChoice)
			{
    			// Each of the four states combines correctness with selection and has its own
    			// drawable id and prescaled bitmap.
    			switch (CourseQuizAnswer.getCheckState())
    			{
					case CorrectChecked:
		    			SetImageButton(CourseQuizAnswer, R.drawable.whiteboxchecked128, mMarkedMultiplyChoiceButton);
						break;
					case InCorrectChecked:
		    			SetImageButton(CourseQuizAnswer, R.drawable.whiteboxcheckedwrong128, mIncorrectMarkedMultiplyChoiceButton);
						break;
					case CorrectNotChecked:
		    			SetImageButton(CourseQuizAnswer, R.drawable.whitebox128, mMultiplyChoiceButton);
						break;
					case InCorrectNotChecked:
		    			SetImageButton(CourseQuizAnswer, R.drawable.whiteboxuncheckedwrong128, mIncorrectNotMarkedMultiplyChoiceButton);
						break;
    			}
			}
    		else
    		{
    			switch (CourseQuizAnswer.getCheckState())
    			{
					case CorrectChecked:
		    			SetImageButton(CourseQuizAnswer, R.drawable.whitebuttonchecked128, mMarkedSingleChoiceButton);
						break;
					case InCorrectChecked:
		    			SetImageButton(CourseQuizAnswer, R.drawable.whitebuttoncheckedwrong128, mIncorrectMarkedSingleChoiceButton);
						break;
					case CorrectNotChecked:
		    			SetImageButton(CourseQuizAnswer, R.drawable.whitebutton128, mSingleChoiceButton);
						break;
					case InCorrectNotChecked:
		    			SetImageButton(CourseQuizAnswer, R.drawable.whitebuttonuncheckedwrong128, mIncorrectNotMarkedSingleChoiceButton);
						break;
    			}
    		}
		}
		else
		{
			if (question.getQuestionType() == QuestionType.MultiplyChoice)
    		{
				if (CourseQuizAnswer.isSelected())
					SetImageButton(CourseQuizAnswer, R.drawable.whiteboxchecked128, mMarkedMultiplyChoiceButton);
				else
					SetImageButton(CourseQuizAnswer, R.drawable.whitebox128, mMultiplyChoiceButton);
    		}
			else
			{
				if (CourseQuizAnswer.isSelected())
					SetImageButton(CourseQuizAnswer, R.drawable.whitebuttonchecked128, mMarkedSingleChoiceButton);
				else
					SetImageButton(CourseQuizAnswer, R.drawable.whitebutton128, mSingleChoiceButton);
			}
		}
	}

	@Override
	public void SetForwardButtonImage(ImageButton forwardButton)
	{
		Bitmap image = Utilities.getBitmapFromRessource(R.drawable.arrow_right, "assessment");
		forwardButton.setImageBitmap(image);
	}

    /**
     * The drawable id works as a cache key: the bitmap is set only when it differs from the last
     * one applied, so repeated redraws do little work.
     */
    private void SetImageButton(CourseQuizAnswer CourseQuizAnswer, int ressourceId, Bitmap bitmap)
	{
		if (CourseQuizAnswer.getImageButtonId() != ressourceId)
		{
			CourseQuizAnswer.getImageButton().setImageBitmap(bitmap);
			CourseQuizAnswer.setImageButtonId(ressourceId);
		}
	}
	
	@Override
	protected void onAnswerClick(View btn)
	{
		super.onAnswerClick(btn);

		CourseQuizAnswer answer = getAnswerFromView(btn);
		// Clicks toggle the answer, so a second tap on a selected answer clears it, even for
		// single choice, which can leave no answer selected.
		answer.setIsSelected(!answer.isSelected());
		CourseTestQuestion question = getCurrentQuestion();
		
		SetButtonImage(answer);
		// Single choice: selecting one answer clears and redraws any other selected answer;
		// multiple choice answers toggle independently.
		if ((question.getQuestionType() == QuestionType.SingleChoice) && answer.isSelected())
		{
			for (CourseQuizAnswer CourseQuizAnswer : question.Answers)
			{
				if (CourseQuizAnswer != answer)
				{
					if (CourseQuizAnswer.isSelected())
					{
						CourseQuizAnswer.setIsSelected(false);
						SetButtonImage(CourseQuizAnswer);
					}
				}
			}
		}
	}

	@Override
	public void onLeaveQuestion(CourseTestQuestion question)
	{
		// Saves user data only when the answers differ from the snapshot taken on entry, or when
		// no snapshot exists; a null question or null answers skip saving.
		if (question == null)
			return;
		if (question.getAnswers() == null)
			return;
		if ((mCurrentAnswers != null) && (question.getAnswers().equals(mCurrentAnswers)))
			return;
		
		Globals.getCurrentCourseDocument().getUserData().SaveToFile();
		
	}

	@Override
	public void onEnterQuestion(CourseTestQuestion question)
	{
		// A null question leaves the previous snapshot in place.
		if (question != null)
		{
			mCurrentAnswers = question.getAnswers();
		}
	}
    
}
