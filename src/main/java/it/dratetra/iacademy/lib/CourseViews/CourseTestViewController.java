/*
 * An abstract activity that shows a course test one page at a time. It has a title bar, a question
 * area and a grid of answer buttons, and it lays these out in design units that it multiplies by a
 * screen scale. Init reads the test named by the intent and sizes the fixed views once.
 * SetPage(page) then rebuilds the question area and the answers for one question: plain text, an
 * mp3 sound button, an mp4 video, or an image, with the text placed around the media. The back and
 * forward buttons move mPosition, where one past the last question means the result page.
 * Subclasses fill in answer handling, read-only mode and the result page through hooks. Floating
 * user notes are matched to the current question, and onPause stores the last page and saves the
 * user data.
 */
package it.dratetra.iacademy.lib.CourseViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseQuizAnswer;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseTest;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseTestQuestion;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUserNote;
import it.dratetra.iacademy.lib.CourseViews.Notes.NoteViewContainer;
import it.dratetra.iacademy.lib.CourseViews.Notes.NoteViewController;
import it.dratetra.iacademy.lib.DerivedViewClasses.FontFitTextView;
import it.dratetra.iacademy.lib.DerivedViewClasses.ResponsiveImageButton;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.util.BitmapFactoryUtils;
import it.dratetra.iacademy.util.NoteViewDragListener;
import it.dratetra.iacademy.util.SystemUiHider;
import it.dratetra.iacademy.util.SystemUiHiderBase;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

abstract public class CourseTestViewController extends ActivityEx implements View.OnClickListener, NoteViewContainer
{

	static final int TopMargin = 32;
	/**
	 * Static copy of App.mPhoneMode set in Init. When true, the phone adaptations apply:
	 * AnswerContentWidth is recomputed, answer row gaps adapt, question text may shrink and answer
	 * text width and size are fitted. Being static, the value is shared by every instance.
	 */
	static Boolean OptimizeScreen = false;

	/**
	 * Smallest size passed to Utilities.getPxWithMinSize for question and answer text. In phone
	 * mode it is also where the shrink loop in SetPage starts before stepping down by 0.1.
	 */
	static final float MinAnswerTextSize = 2.3f;
	public static final float MinQuestionTextSize = 2.5f;
	public static final String TAG = "CourseTestVC";
	/**
	 * One player shared by all instances. Non-null means a sound was started, and the next tap on
	 * the sound button stops it instead of starting a new one.
	 */
	protected static MediaPlayer mCurrentMediaPlayer = null;


	/**
	 * Layout constants are in design units of a 1024 x 704 reference screen; every use multiplies
	 * them by mScreenScale to get pixels.
	 */
	public static final int QuestionMinHeight = 96;
	/**
	 * Heights of the media area for the question sizes Small, Medium and Big; SetPage picks one
	 * per question, with Big as the default.
	 */
	static final int SmallMediaQuestionContentHeight = 192;
	static final int MediumMediaQuestionContentHeight = 288;
	static final int BigMediaQuestionContentHeight = 384;
	public static final int MediumSpacer = 32;
	public static final int BigSpacer = 64;
	static final int SmallSpacer = 16;
	static final int MiniSpacer = 8;
	static final int SoundbuttonSize = 128;
	/**
	 * Reference width in design units; mScreenScale is the display width divided by this, unless
	 * the height ratio is smaller.
	 */
	static final int ContentArea = 1024;
	static final int OuterVerticalMargin = 32;
	static final int TotalAnswerVerticalMargin = 128;
	static final int AnswerVerticalMargin = 96;
	// wird im Phone-Modus an die Bildschirmbreite angepasst
	static int AnswerContentWidth = 768;
	static final int SpaceBetweenAnswerTokenAndContent = 16;
	static final int QuestionVerticalMargin = 64;
	static final int QuestionContentWidth = 832;
	static final int SpaceBetweenQuestinsAndAnswers = 32;

	/**
	 * Index of the shown question. -1 hides the navigation and the note menu item, and
	 * Questions.size() stands for the result page reached through NextSide.
	 */
	public Integer mPosition = 0;
	/**
	 * Display height minus the title bar height (one scaled BigSpacer); Init uses it to size a
	 * wide background image.
	 */
	protected int mContentHeight;

	public CourseTest mCourseTest;
	/**
	 * Allocated in Init with one null entry per question; this class never writes to it.
	 */
	public Boolean[] mAnswersAreCorrect;

	/**
	 * Set by SetUserNoteChanged; onStop only saves the user data when it is true.
	 */
	private Boolean mUserDataChanged = false;

	View mainView;
	private SystemUiHider mSystemUiHider;

	Handler mHideHandler = new Handler();

	/**
	 * Posted by delayedHide to hide the system UI after a delay.
	 */
	Runnable mHideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			mSystemUiHider.hide();
		}
	};

	/**
	 * Bitmap that the default SetButtonImage puts on every answer button; it is loaded at the end
	 * of Init.
	 */
	protected Bitmap mSingleChoiceButton;

	/**
	 * Passed to the Utilities bitmap loaders for the navigation, check and sound images. Init
	 * reads it, so a value must be set before Init runs to affect the buttons made there.
	 */
	protected String mButtonAreaId = null;

	/**
	 * Left and right margin of the question text in pixels, computed in Init.
	 */
	protected int mHorQuestionMargin;
	private List<CourseUserNote> mUserNotes;
	private TextView mTimerView;
	protected TextView mTextViewPosition;
	protected TextView mTextViewAddOn;

	private ImageButton mImageButtonForward;
	private ImageButton mImageButtonBackward;
	/**
	 * Pixel width left for question text: the background section width minus both question
	 * margins. SetPage uses it to measure text height and to derive answer widths.
	 */
	private int msQuestionTextWidth;
	/**
	 * Kept from onCreateOptionsMenu so SetButtons can toggle the note item; null until the menu
	 * has been created.
	 */
	private Menu menu;

	protected Bitmap mMultiplyChoiceButton;
	protected Bitmap mMarkedMultiplyChoiceButton;
	protected Bitmap mMarkedSingleChoiceButton;

	/**
	 * Pixels per design unit, computed once in Init.
	 */
	protected float mScreenScale;

	/**
	 * Video view and controller of the latest mp4 question; the media stop code pauses and rewinds
	 * them.
	 */
	VideoView mCurrentVideoView;
	MediaController mCurrentMediaController;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Init looks up views from this layout by id, so the content view must be set before it
		// runs.
		setContentView(R.layout.activity_course_quiz_view_controller);

		Init();

	}


	/**
	 * Reads the test module, works out the screen scale and sizes, and sets up the title,
	 * background, navigation buttons, system UI hiding and the question views that SetPage reuses
	 * later. It also allocates mAnswersAreCorrect and loads the module's user notes.
	 */
	protected void Init()
	{

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(Globals.getCurrentCourseDocument().getCourseData().getWindowTitle());

		Bundle b = getIntent().getExtras();
		// The intent extra item_id selects the module, and the cast needs that module to be a
		// CourseTest.
		mCourseTest = (CourseTest) Globals.getCurrentCourseDocument().getCourseData().GetModuleById(b.getString("item_id"));

		// The display size drives mScreenScale = min(width / 1024, height / 704). For example, at
		// 1280 x 800 this gives min(1.25, 1.136) = 1.136; a 1024 x 704 screen gives 1.0.
		final int displayWidth = Utilities.getDisplayWidth(this);
		final int displayHeight = Utilities.getDisplayHeight(this);

		//Scale-Bezugsgröße, 1 bei Tablet

		mScreenScale = Math.min((float) displayWidth / ContentArea, displayHeight / 704.0f);

		OptimizeScreen = App.mPhoneMode;

		// For example, at 800 px high and scale 1.136 this is 800 - (int) 72.7 = 728.
		mContentHeight = displayHeight - (int) (BigSpacer * mScreenScale);

		//Button-images holen

		mMarkedSingleChoiceButton = Utilities.getScaledRessourceBitmap(R.drawable.whitebuttonchecked128, 64, mScreenScale);
		// The checked and unchecked answer bitmaps are 64 design units, scaled to the screen.
		mMarkedMultiplyChoiceButton = Utilities.getScaledRessourceBitmap(R.drawable.whiteboxchecked128, 64, mScreenScale);
		mMultiplyChoiceButton = Utilities.getScaledRessourceBitmap(R.drawable.whitebox128, 64, mScreenScale);


		//Background holen und Größe bestimmen

		Bitmap mBackgroundImage = null;

		// A blank background name leaves the bitmap null. Otherwise the file is resolved against
		// the course file URL, and half the display width and height are passed as the decode
		// bounds.
		if (Utilities.isNotNullNotEmptyNotWhiteSpace(mCourseTest.getBackgroundImage()))
		{
			mBackgroundImage = Utilities.decodeFile(new File(Globals.getCurrentCourseInfo().getFileURL() +
					mCourseTest.getBackgroundImage()), displayWidth / 2, displayHeight / 2);
		}

		final int displayWidthOrBackgroundImageWidth;
		final int actualWidthOfAnswerSectionWithBackground;


		if (mBackgroundImage != null)
		{
			// The width/height ratio decides whether the background is treated as a wide photo;
			// 1.6 is the threshold.
			final double imageRatio =
					((double) (mBackgroundImage.getWidth())) / ((double) (mBackgroundImage.getHeight()));

			// kein Breitbildfoto
			if (imageRatio <= 1.6)
			{
				// For a ratio up to 1.6, the background and the answer section are both the
				// 1024-unit content width.
				displayWidthOrBackgroundImageWidth = (int) (ContentArea * mScreenScale);
				actualWidthOfAnswerSectionWithBackground = displayWidthOrBackgroundImageWidth;
			} else
			{
				// A wide image is as wide as the content height times the ratio allows, capped at
				// the display width. For example, with 728 px of content height and a ratio of 2.0
				// that is min(1456, 1280) = 1280. Only phone mode lets the answer section take
				// that width too; otherwise it stays 1024 scaled units (1163 px at 1.136).
				displayWidthOrBackgroundImageWidth =
						Math.min((int) (mContentHeight * imageRatio), displayWidth);

				if (OptimizeScreen)
				{
					actualWidthOfAnswerSectionWithBackground =
							Math.min((int) (mContentHeight * imageRatio), displayWidth);
				} else
				{
					actualWidthOfAnswerSectionWithBackground = (int) (ContentArea * mScreenScale);
				}
			}

		} else
		{
			// With no background, both widths are the full display width.
			displayWidthOrBackgroundImageWidth = displayWidth;
			actualWidthOfAnswerSectionWithBackground = displayWidthOrBackgroundImageWidth;
		}

		if (OptimizeScreen)
		{
			// Converts the answer section back into design units and subtracts four 64-unit
			// insets. For example, 1280 / 1.136 - 256 is about 870.
			AnswerContentWidth = (int) (actualWidthOfAnswerSectionWithBackground / mScreenScale - 64 * 4); //inset innen links und rechts, außen links und rechts = 64
		}

		//Titel
		TextView textViewTitel = (TextView) findViewById(R.id.titleText);

		textViewTitel.setText(mCourseTest.getTitle());

		textViewTitel.setBackgroundColor(Globals.getCurrentCourseDocument().getCourseData().getSpotColor1());

		// The title font is 38 design units, scaled.
		textViewTitel.setTextSize(Utilities.getFontSize(38, mScreenScale));

		textViewTitel.setPadding((int) (BigSpacer * mScreenScale), 0, 0, 0);

		final RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) textViewTitel.getLayoutParams();

		// The title bar height is one scaled BigSpacer, the same amount subtracted for
		// mContentHeight.
		titleLayoutParams.height = (int) (BigSpacer * mScreenScale);

		//RelativeLayout
		RelativeLayout relativeLayoutSectionBackground = (RelativeLayout) findViewById(R.id.section_background);

		final RelativeLayout.LayoutParams sectionBackgroundLayoutParams = (RelativeLayout.LayoutParams) relativeLayoutSectionBackground.getLayoutParams();

		// Only the background section gets the computed width; the question margins below are
		// derived from it.
		sectionBackgroundLayoutParams.width = displayWidthOrBackgroundImageWidth;

		final RelativeLayout relativeLayoutSectionContent = (RelativeLayout) relativeLayoutSectionBackground.findViewById(R.id.section_content);

		final RelativeLayout.LayoutParams sectionContentLayoutParams = (RelativeLayout.LayoutParams) relativeLayoutSectionContent.getLayoutParams();

		mainView = findViewById(R.id.layout_main);

		// The main layout is pinned to the full display height.
		mainView.getLayoutParams().height = displayHeight;

		//Unten buttons

		int totalButtonViewHeight = Math.max((int) (BigSpacer * mScreenScale), Utilities.getPxFromMM(6.0));

		mImageButtonForward = (ImageButton) findViewById(R.id.button_forward);

		RelativeLayout.LayoutParams buttonforwardLayoutParams = (RelativeLayout.LayoutParams) mImageButtonForward.getLayoutParams();

		// Both navigation buttons are square at the larger of one scaled BigSpacer and 6 mm, so a
		// small scale never makes them smaller than 6 mm.
		buttonforwardLayoutParams.width = totalButtonViewHeight;
		buttonforwardLayoutParams.height = totalButtonViewHeight;
		buttonforwardLayoutParams.setMargins(0, 0, (int) (MediumSpacer * mScreenScale), (int) (SmallSpacer * mScreenScale));

		// The forward image goes through an overridable method so subclasses can show a different
		// icon.
		SetForwardButtonImage(mImageButtonForward);


		mImageButtonBackward = (ImageButton) findViewById(R.id.button_backward);

		Bitmap bm = Utilities.getBitmapFromRessource(R.drawable.arrow_left, mButtonAreaId);

		mImageButtonBackward.setImageBitmap(bm);

		RelativeLayout.LayoutParams buttonbackwardLayoutParams = (RelativeLayout.LayoutParams) mImageButtonBackward.getLayoutParams();

		buttonbackwardLayoutParams.width = totalButtonViewHeight;
		buttonbackwardLayoutParams.height = totalButtonViewHeight;
		buttonbackwardLayoutParams.setMargins((int) (MediumSpacer * mScreenScale), 0, 0, (int) (SmallSpacer * mScreenScale));

		mTextViewPosition = (TextView) findViewById(R.id.text_position);

		// Position text is 18 design units with a minimum of 1.6 passed to getPxWithMinSize.
		float newSize = Utilities.getPxWithMinSize(18, mScreenScale, 1.6);


		mTextViewPosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

		RelativeLayout.LayoutParams textviewLayoutparams = (RelativeLayout.LayoutParams) mTextViewPosition.getLayoutParams();

		textviewLayoutparams.setMargins(0, 0, 0, (int) (SmallSpacer * mScreenScale));


		// Drops of dragged notes land on the main layout.
		mainView.setOnDragListener(new NoteViewDragListener(true));

		mSystemUiHider = SystemUiHiderBase.getInstance(this, mainView, Globals.HIDER_FLAGS);

		mSystemUiHider.setup();

		// Each time the system UI becomes visible, delayedHide schedules it to hide again after
		// the auto-hide delay.
		mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener()
		{


			@Override
			public void onVisibilityChange(boolean visible)
			{
				if (visible)
				{
					delayedHide(Globals.AUTO_HIDE_DELAY_MILLIS);
				}
			}
		});

		// Set up the user interaction to manually show the system UI.

		mainView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Only a touch-down near the top edge brings the system UI back. Returning true
				// consumes every touch on the main view.
				if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() < Globals.ShowActionBarTouchAera)
				{
					mSystemUiHider.show();
				}
				return true;
			}
		});

		// One slot per question, all null at first.
		mAnswersAreCorrect = new Boolean[mCourseTest.Questions.size()];

		//UserNote-List
		UserData userData = Globals.getCurrentCourseDocument().getUserData();
		// Notes of this module. The note menu item adds to this list and RemoveNoteView takes from
		// it, and InsertNotes filters it by question.
		mUserNotes = userData.GetUserNotesFromModule(mCourseTest.getModuleId());


		//Background

		final ImageView imageViewBackground = (ImageView) findViewById(R.id.background_image);

		// A null bitmap leaves the background image empty.
		imageViewBackground.setImageBitmap(mBackgroundImage);

		TextView textViewQuestion = ((TextView) findViewById(R.id.questionText));

		// Question text is 24 design units with MinQuestionTextSize as its minimum; the media
		// caption below uses the same size.
		float newQuestionTextSize = Utilities.getPxWithMinSize(24, mScreenScale, MinQuestionTextSize);

		textViewQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, newQuestionTextSize);

		textViewQuestion.setMinHeight((int) (QuestionMinHeight * mScreenScale));

		// Phone mode uses 16 scaled units (64 / 4 in integer math). Otherwise the margin is 96
		// scaled units plus half of the gap between background width and answer section width, so
		// the text sits over the answer section. For example, at scale 1.136 with 1280 and 1163 px
		// this is 109 + 58 = 167 px.
		mHorQuestionMargin = (int) (App.mPhoneMode ? (BigSpacer / 4 * mScreenScale) :
				(AnswerVerticalMargin * mScreenScale + (displayWidthOrBackgroundImageWidth - actualWidthOfAnswerSectionWithBackground) / 2));

		ViewGroup.MarginLayoutParams questionMarginLayoutParams = (ViewGroup.MarginLayoutParams) textViewQuestion.getLayoutParams();

		questionMarginLayoutParams.setMargins(mHorQuestionMargin, (int) (MediumSpacer * mScreenScale), mHorQuestionMargin, (int) (MediumSpacer * mScreenScale));

		// Continuing the example, 1280 - 2 * 167 = 946 px.
		msQuestionTextWidth = displayWidthOrBackgroundImageWidth - mHorQuestionMargin * 2;

		RelativeLayout relativeLayoutQuestionContent = (RelativeLayout) findViewById(R.id.question_content);

		ViewGroup.MarginLayoutParams questionContentLayoutParams = (ViewGroup.MarginLayoutParams) relativeLayoutQuestionContent.getLayoutParams();

		questionContentLayoutParams.setMargins(0, (int) (MediumSpacer * mScreenScale), 0, 0);

		// The media question block is 832 design units wide.
		questionContentLayoutParams.width = (int) (QuestionContentWidth * mScreenScale);

		FontFitTextView questionMediaTextView = (FontFitTextView) relativeLayoutQuestionContent.findViewById(R.id.question_media_text);

		// The media caption only fits its font to the space in phone mode.
		questionMediaTextView.setOptimizeFontSize(OptimizeScreen);

		questionMediaTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newQuestionTextSize);

		// Loaded last; SetButtonImage uses it, so answers must not be built before Init finishes.
		mSingleChoiceButton = Utilities.getScaledRessourceBitmap(R.drawable.whitebutton64, 64, mScreenScale);

	}


	/**
	 * Removing the pending runnable first means repeated calls restart the countdown, so at most
	 * one hide is queued.
	 */
	private void delayedHide(int delayMillis)
	{
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	@Override
	protected void onStop()
	{
		// Only note changes trigger a save here; onPause saves the user data on every pause
		// anyway.
		if (mUserDataChanged)
		{
			UserData userData = Globals.getCurrentCourseDocument().getUserData();
			userData.SaveToFile();
		}
		super.onStop();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
		delayedHide(Globals.InitialActionBarHideDelay);
	}

	/**
	 * Inflates the test menu, drops the email item when the course has no valid email data, and
	 * keeps the menu for SetButtons.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.course_quiz_view_controller, menu);

		if (!Globals.getCurrentCourseDocument().getCourseData().HasValidEmailData())
		{
			menu.removeItem(R.id.action_email);
		}
		// Note item visibility follows the same rule as SetButtons: shown only on question pages,
		// not at -1 or on the result page.
		this.menu = menu;
		//(re) setten Sichtbarkeit
		if (mPosition != -1 && mPosition != mCourseTest.Questions.size())
		{
			menu.findItem(R.id.action_note).setVisible(true);
		} else
		{
			menu.findItem(R.id.action_note).setVisible(false);
		}

		// Hook for subclasses to adjust the menu after these defaults.
		onConfigureOptionsMenu(menu);
		return true;
	}

	/**
	 * Looks up the timer view on each call. When visible it gets a scaled font, side padding and a
	 * minimum width that fits the text "99 min" plus both paddings, so shorter times do not change
	 * the view's width. When hidden, the padding and minimum width are set to zero; the view's own
	 * visibility is not changed here.
	 */
	protected void showTimerView(boolean visible)
	{
		mTimerView = (TextView) findViewById(R.id.timertext);
		if (visible == true)
		{
			mTimerView.setTextSize(Utilities.getFontSize(28, mScreenScale));
			float basePadding;
			if (App.mPhoneMode)
			{
				// Phone mode uses the smaller padding.
				basePadding = SmallSpacer;
			} else
			{
				basePadding = MediumSpacer;
			}

			int padding = (int) (basePadding * mScreenScale);
			mTimerView.setPadding(padding, 0, padding, 0);

			// Example: with 32 px padding and "99 min" measuring 80 px, the minimum width is 144
			// px.
			int newSize = (int) ((2 * padding) + Utilities.getTextWidth("99 min", mTimerView.getTextSize(), Typeface.create("Helvetica", Typeface.NORMAL)));

			mTimerView.setMinimumWidth(newSize);

			final RelativeLayout.LayoutParams actionbarLayoutParams = (RelativeLayout.LayoutParams) mTimerView.getLayoutParams();

			actionbarLayoutParams.height = (int) (BigSpacer * mScreenScale);
		} else
		{
			mTimerView.setPadding(0, 0, 0, 0);
			mTimerView.setMinimumWidth(0);
		}
	}

	/**
	 * Overridable; the default shows the check image, loaded with mButtonAreaId.
	 */
	public void SetForwardButtonImage(ImageButton imageButtonForward)
	{
		Bitmap bm = Utilities.getBitmapFromRessource(R.drawable.check, mButtonAreaId);
		imageButtonForward.setImageBitmap(bm);
	}

	/**
	 * Home closes the activity. The note item creates a note bound to the current question's id,
	 * records it in mUserNotes and floats its view on the main layout. Email sends feedback. Other
	 * items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		} else if (item.getItemId() == R.id.action_note)
		{
			RelativeLayout l = (RelativeLayout) findViewById(R.id.layout_main);
			UserData userData = Globals.getCurrentCourseDocument().getUserData();

			// mPosition is used as a question index here; the note item is only visible on
			// question pages.
			String questionId = mCourseTest.Questions.get(mPosition).getQuestionId();
			CourseUserNote un = userData.GetNewUserNote(mCourseTest, questionId);


			mUserNotes.add(un);

			NoteViewController noteViewController = new NoteViewController(getBaseContext(), un, this, l);
			l.addView(noteViewController);
			return true;
		} else if (item.getItemId() == R.id.action_email)
		{
			Utilities.SendFeedbackEmail(this);

			return true;
		} else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * mTextViewAddOn is never assigned in this class, so this does nothing until a subclass sets
	 * it.
	 */
	protected void setAddOnText(String result)
	{

		if (mTextViewAddOn != null)
		{
			mTextViewAddOn.setText(result);
		}
	}

	/**
	 * mTimerView is assigned by showTimerView, so calls before that do nothing.
	 */
	protected void setTimerText(String result)
	{

		if (mTimerView != null)
		{
			mTimerView.setText(result);
		}
	}

	/**
	 * Renders question page: hooks in, clears the old notes, lays out the question (text only or
	 * media with text), builds the answer grid unless SetAnswerContent takes over, updates the
	 * navigation and inserts the notes for this question. The layout params of the shared question
	 * views are reused between pages, which is why many values are reset here. The page must be a
	 * valid index into Questions.
	 */
	public void SetPage(int page)
	{

		CourseTestQuestion question = mCourseTest.Questions.get(page);

		// The subclass hook runs before any view changes.
		onEnterQuestion(question);

		// Notes of the previous page go first; InsertNotes adds this page's notes at the end.
		RemoveAllNotes();

		RelativeLayout relativeLayoutSectionBackground = (RelativeLayout) findViewById(R.id.section_background);

		RelativeLayout relativeLayoutQuestionContent = (RelativeLayout) relativeLayoutSectionBackground.findViewById(R.id.question_content);

		RelativeLayout.LayoutParams questionTextViewLayoutParams = (RelativeLayout.LayoutParams) relativeLayoutQuestionContent.getLayoutParams();

		//Question Meta

		TextView textViewQuestion = (TextView) relativeLayoutSectionBackground.findViewById(R.id.questionText);

		RelativeLayout relativeLayoutSectionContent = (RelativeLayout) relativeLayoutSectionBackground.findViewById(R.id.section_content);

		RelativeLayout.LayoutParams relativeLayoutSectionContentLayoutParams = (RelativeLayout.LayoutParams) relativeLayoutSectionContent.getLayoutParams();

		FrameLayout questionSoundFrameLayout = (FrameLayout) relativeLayoutQuestionContent.findViewById(R.id.question_media_soundbutton_container);

		int questionTextWidth;

		// In phone mode the question block takes the question text width, less 1.5 scaled
		// SmallSpacers when the layout is horizontal.
		if (App.mPhoneMode)
		{
			if (question.getQuestionLayoutIsVertical())
			{
				questionTextWidth = msQuestionTextWidth;
			} else
			{
				questionTextWidth = msQuestionTextWidth - (int) (SmallSpacer * 1.5f * mScreenScale);
			}

			questionTextViewLayoutParams.width = questionTextWidth;

		}

		//Schriftgröße setzen;

		float newAnswerTextSize = Utilities.getPxWithMinSize(24, mScreenScale, 2.3);
		// Starting text size for this page: 24 units with a minimum of 2.3. The branches below may
		// change it.
		textViewQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, newAnswerTextSize);

		int questionContentHeight;
		final int answerMargin;
		int singleAnswerTextContentWidthFactor;


		final int mediaQuestionContentHeightFactorOf96;

		// Picks the media area height in design units from the question size; any other value
		// falls back to Big.
		switch (question.getQuestionSize())
		{
			case Big:
				mediaQuestionContentHeightFactorOf96 = BigMediaQuestionContentHeight;
				break;
			case Medium:
				mediaQuestionContentHeightFactorOf96 = MediumMediaQuestionContentHeight;
				break;
			case Small:
				mediaQuestionContentHeightFactorOf96 = SmallMediaQuestionContentHeight;
				break;
			default:
				mediaQuestionContentHeightFactorOf96 = BigMediaQuestionContentHeight;
				break;
		}

		// Rows needed for the answers, rounding up. For example, 5 answers in 2 columns give 3
		// rows.
		final int rowCount = (int) Math.ceil(question.Answers.size() / (double) question.getAnswerColums());

		// A media question reserves its media height plus one BigSpacer. A text question measures
		// its text at the question width, takes at least QuestionMinHeight, and adds one
		// BigSpacer. At scale 1, a two-line text of 60 px gives max(60, 96) + 64 = 160.
		if (Utilities.isNotNullNotEmptyNotWhiteSpace(question.getMedia()))
		{
			questionContentHeight = (int) ((mediaQuestionContentHeightFactorOf96 + BigSpacer) * mScreenScale);
		} else
		{

			int textHeight = Utilities.getTextHeight(question.getText(), msQuestionTextWidth, textViewQuestion.getTextSize(), Typeface.create("Helvetica", Typeface.BOLD), textViewQuestion.getLineHeight());

			int neededMinHeight = Math.max(textHeight, (int) (QuestionMinHeight * mScreenScale));

			questionContentHeight = neededMinHeight + (int) (BigSpacer * mScreenScale);
		}

		// freier vertikaler Abstand zwischen den Antwortzeilen im 544er Antwortbereich
		final int answerRowGap = (int) (mScreenScale * 544 - questionContentHeight - rowCount * 64 * mScreenScale) / Math.max(1, rowCount - 1);

		// Cap for the phone row gap: the larger of 3 mm and one scaled SmallSpacer. Example for
		// the gap above at scale 1: with a 160 px question and 3 rows, (544 - 160 - 192) / 2 = 96
		// px.
		final int maxQuestionMargin = Math.max(Utilities.getPxFromMM(3.0), (int) (SmallSpacer * mScreenScale));

		// Outside phone mode the row gap is a fixed SmallSpacer and the text keeps its standard
		// size.
		if (!OptimizeScreen)
		{
			float newTextSize = Utilities.getPxWithMinSize(24, mScreenScale, MinAnswerTextSize);
			textViewQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);

			answerMargin = (int) (SmallSpacer * mScreenScale);
		} else
		{
			// With more than one row and a free gap of at least 8 scaled units, the gap is used,
			// up to the cap. In the example, min(96, max(3 mm, 16)) is used.
			if (answerRowGap >= (int) (8.0f * mScreenScale) && rowCount > 1)
			{
				answerMargin = Math.min(answerRowGap, maxQuestionMargin);

				float newTextSize = Utilities.getPxWithMinSize(24, mScreenScale, MinAnswerTextSize);
				textViewQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
			} else
			{
				// Otherwise rows sit a MiniSpacer apart, and a text question is checked against
				// the 544-unit answer area.
				answerMargin = (int) (MiniSpacer * mScreenScale);

				if (!Utilities.isNotNullNotEmptyNotWhiteSpace(question.getMedia()))
				{
					// Each row is one BigSpacer high. At scale 1, 3 rows give 2 * 8 + 3 * 64 = 208
					// px.
					int answerBlockHeight = (rowCount - 1) * answerMargin + (int) (BigSpacer * mScreenScale) * rowCount;

					// For example, a 400 px question plus 208 px of answers is 608 > 544, so the
					// text is shrunk.
					if ((questionContentHeight + answerBlockHeight) / mScreenScale > 544)
					{
						// Fragetext verkleinern, bis er in den verbleibenden Platz passt
						int availableTextHeight = Math.max((int) (480 * mScreenScale) - answerBlockHeight,
								(int) (QuestionMinHeight * mScreenScale));

						// Text may take 480 units minus the answer block, and never less than
						// QuestionMinHeight; 480 - 208 = 272 px in the example. Each pass lowers
						// the minimum size by 0.1 from MinAnswerTextSize and re-measures, and it
						// stops once the text fits or the minimum has fallen below 1.9.
						float currentSize = MinAnswerTextSize;

						while (Utilities.getTextHeight(question.getText(), msQuestionTextWidth,
								textViewQuestion.getTextSize(),
								Typeface.create("Helvetica", Typeface.BOLD),
								textViewQuestion.getLineHeight()) > availableTextHeight)
						{
							if (currentSize < 1.9)
							{
								break;
							}

							currentSize = (float) (currentSize - 0.1);

							float newSize = Utilities.getPxWithMinSize(10, mScreenScale, currentSize);
							textViewQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
						}

						// The question height is measured again with the final size, with the same
						// minimum and BigSpacer as before.
						questionContentHeight = Math.max(Utilities.getTextHeight(question.getText(),
								msQuestionTextWidth, textViewQuestion.getTextSize(),
								Typeface.create("Helvetica", Typeface.BOLD),
								textViewQuestion.getLineHeight()
						), (int) (QuestionMinHeight * mScreenScale)) + (int) (BigSpacer * mScreenScale);
					}
				}
			}
		}

		// Clears the sound button or video of the previous page before new media is added.
		questionSoundFrameLayout.removeAllViews();

		if (Utilities.isNotNullNotEmptyNotWhiteSpace(question.getMedia()))
		{
			// The file extension picks the media kind, ignoring case; names ending in mp3 get a
			// sound button.
			if (question.getMedia().toLowerCase(Locale.US).endsWith("mp3"))
			{
				// The button plays through onSoundButtonClick, which looks up the media of the
				// question at mPosition.
				ResponsiveImageButton questionSoundButton = new ResponsiveImageButton(getBaseContext());

				FrameLayout.LayoutParams questionSoundFrameLayoutParams = new FrameLayout.LayoutParams((int) (SoundbuttonSize * mScreenScale), (int) (SoundbuttonSize * mScreenScale));

				questionSoundFrameLayoutParams.gravity = Gravity.CENTER;

				questionSoundButton.setBackgroundColor(Color.TRANSPARENT);

				Bitmap mediaQuestionSoundButtonBitmap = Utilities.getScaledRessourceBitmap(R.drawable.soundbutton, SoundbuttonSize, mScreenScale, mButtonAreaId);

				questionSoundButton.setImageBitmap(mediaQuestionSoundButtonBitmap);

				questionSoundButton.setLayoutParams(questionSoundFrameLayoutParams);

				questionSoundButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{

						onSoundButtonClick(view);

					}
				});

				questionSoundFrameLayout.addView(questionSoundButton);

			} else if (question.getMedia().toLowerCase(Locale.US).endsWith("mp4"))
			{
				// Names ending in mp4 get a VideoView that fills the media container and starts
				// playing at once from the course file URL plus the media name. It is kept in
				// mCurrentVideoView so the stop code can pause it.
				mCurrentVideoView = new VideoView(getBaseContext());

				FrameLayout.LayoutParams questionSoundFrameLayoutParams = new FrameLayout.LayoutParams
						(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);

				questionSoundFrameLayoutParams.gravity = Gravity.CENTER;

				mCurrentVideoView.setLayoutParams(questionSoundFrameLayoutParams);

				questionSoundFrameLayout.addView(mCurrentVideoView);

				mCurrentMediaController = new MediaController(relativeLayoutSectionBackground.getContext());

				mCurrentVideoView.setMediaController(mCurrentMediaController);

				String filePath = Globals.getCurrentCourseInfo().getFileURL() + question.getMedia();
				String filepathMedia = new File(filePath).getAbsolutePath();

				mCurrentVideoView.setVideoPath(filepathMedia);
				mCurrentVideoView.requestFocus();
				mCurrentVideoView.start();
			}

			//Media eingefügt
			relativeLayoutQuestionContent.setVisibility(View.VISIBLE);
			// With media, the question block replaces the plain question text view.
			textViewQuestion.setVisibility(View.GONE);

			ImageView questionImageView = (ImageView) relativeLayoutQuestionContent.findViewById(R.id.question_media_image);

			RelativeLayout.LayoutParams questionImageViewLayoutParams = (RelativeLayout.LayoutParams) questionImageView.getLayoutParams();
			RelativeLayout.LayoutParams questionMediaViewLayoutParams;

			int mediaImageReference;

			// Sizes the media container. For mp3, a vertical layout gets just the sound button and
			// other layouts get a square of the media height. For mp4, a vertical layout fills the
			// parent and other layouts use a 1.6:1 box, for example 288 x 460 px for Medium at
			// scale 1.
			if (question.getMedia().toLowerCase(Locale.US).endsWith("mp3"))
			{
				questionMediaViewLayoutParams =
						(RelativeLayout.LayoutParams) questionSoundFrameLayout.getLayoutParams();

				if (question.getQuestionLayoutIsVertical())
				{
					questionMediaViewLayoutParams.height = (int) (SoundbuttonSize * mScreenScale);
					questionMediaViewLayoutParams.width = (int) (SoundbuttonSize * mScreenScale);
				} else
				{
					questionMediaViewLayoutParams.height = (int) (mediaQuestionContentHeightFactorOf96 * mScreenScale);
					questionMediaViewLayoutParams.width = (int) ((mediaQuestionContentHeightFactorOf96) * mScreenScale);
				}

				questionSoundFrameLayout.setVisibility(View.VISIBLE);
				questionImageView.setVisibility(View.GONE);
				// The id that the caption text is placed relative to.
				mediaImageReference = R.id.question_media_soundbutton_container;
			} else if (question.getMedia().toLowerCase(Locale.US).endsWith("mp4"))
			{
				questionMediaViewLayoutParams =
						(RelativeLayout.LayoutParams) questionSoundFrameLayout.getLayoutParams();

				if (question.getQuestionLayoutIsVertical())
				{
					questionMediaViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
					questionMediaViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				} else
				{
					questionMediaViewLayoutParams.height = (int) (mediaQuestionContentHeightFactorOf96 * mScreenScale);
					questionMediaViewLayoutParams.width = (int) (mScreenScale * 1.6 * mediaQuestionContentHeightFactorOf96);
				}

				questionSoundFrameLayout.setVisibility(View.VISIBLE);
				questionImageView.setVisibility(View.GONE);
				mediaImageReference = R.id.question_media_soundbutton_container;
			} else
			{
				// Any other media name is treated as an image file in the image view.
				questionMediaViewLayoutParams = (RelativeLayout.LayoutParams) questionImageView.getLayoutParams();
				questionSoundFrameLayout.setVisibility(View.GONE);
				questionImageView.setVisibility(View.VISIBLE);

				questionMediaViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				questionMediaViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

				String filePath = Globals.getCurrentCourseInfo().getFileURL() + question.getMedia();
				Bitmap bitmap = BitmapFactoryUtils.decodeFile(new File(filePath).getAbsolutePath());

				questionImageView.setImageBitmap(bitmap);

				//wird auf verfügbare Höhe und verfügbare Breite berechnet

				int totalHeight = (int) (mediaQuestionContentHeightFactorOf96 * mScreenScale);
				// The image box is the media height by 832 design units, scaled.
				int totalWidth = (int) (QuestionContentWidth * mScreenScale);

				// The image keeps its aspect ratio inside media height x 832 units. Example at
				// scale 1.0: a 1000x500 bitmap in 832x384 gives min(0.832, 0.768) = 0.768, so the
				// width is 768 px. A missing or undecodable image leaves the width matching the
				// parent.
				if (bitmap != null)
				{
					double heightRatio = ((double) totalHeight) / ((double) bitmap.getHeight());
					double widthRatio = ((double) totalWidth) / ((double) bitmap.getWidth());

					final double placeholderImageRatio = Math.min(widthRatio, heightRatio);

					questionMediaViewLayoutParams.width = (int) (bitmap.getWidth() * placeholderImageRatio);
				}

				mediaImageReference = R.id.question_media_image;
			}
			// Answers start below the media height plus two MediumSpacers. The bottom margin
			// equals the navigation button size, so the answers end above the buttons.
			relativeLayoutSectionContentLayoutParams.setMargins
					(0,
							(int) (((mediaQuestionContentHeightFactorOf96) + MediumSpacer + MediumSpacer) * mScreenScale),
							0,
							Math.max((int) (BigSpacer * mScreenScale), Utilities.getPxFromMM(6.0))
					);
			// The question block is exactly the media height.
			questionTextViewLayoutParams.height = (int) ((mediaQuestionContentHeightFactorOf96) * mScreenScale);

			TextView questionMediaTextView = (TextView) relativeLayoutQuestionContent.findViewById(R.id.question_media_text);

			RelativeLayout.LayoutParams questionMediaTextViewLayoutParams = (RelativeLayout.LayoutParams) questionMediaTextView.getLayoutParams();

			// alle Regeln bis einschließlich CENTER_VERTICAL zurücksetzen
			for (int i = 0; i <= RelativeLayout.CENTER_VERTICAL; i++)
			{
				// addRule(i, 0) clears rule i. The same params objects carry over between pages,
				// so rules from the previous question's layout would otherwise still apply.
				questionMediaViewLayoutParams.addRule(i, 0);
				questionMediaTextViewLayoutParams.addRule(i, 0);
			}

			// Margins are also zeroed for the same carry-over reason before the layout cases set
			// their own.
			questionMediaTextViewLayoutParams.setMargins(0, 0, 0, 0);
			questionMediaViewLayoutParams.setMargins(0, 0, 0, 0);

			questionMediaTextView.setGravity(Gravity.CENTER);

			// Places the caption relative to the media. TextOnBottom and TextOnTop stack them, and
			// TextLeft and TextRight place them side by side. Any other layout keeps only the
			// resets above.
			switch (question.getQuestionLayout())
			{
				case TextOnBottom:
				{

					// An mp3 with text has the caption fill the space below the button. Without
					// text, the button just gets a top margin.
					if (question.getMedia().toLowerCase(Locale.US).endsWith("mp3"))
					{
						if (Utilities.isNotNullNotEmptyNotWhiteSpace(question.getText()))
						{

							questionMediaTextViewLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

							questionMediaTextViewLayoutParams.addRule(RelativeLayout.BELOW, mediaImageReference);
							questionMediaViewLayoutParams.bottomMargin = (App.mPhoneMode ? 0 : (int) (MediumSpacer * mScreenScale));
							questionMediaTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
						} else
						{
							questionMediaViewLayoutParams.topMargin = (int) (MediumSpacer * mScreenScale);
							questionMediaViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						}
					} else
					{
						// Video and image captions are one line at the bottom. The media gets a
						// BigSpacer bottom margin only when there is text, to leave room for it.
						questionMediaTextView.setSingleLine(true);
						questionMediaTextViewLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
						questionMediaTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

						if (Utilities.isNotNullNotEmptyNotWhiteSpace(question.getText()))
						{
							questionMediaViewLayoutParams.bottomMargin = (int) ((BigSpacer) * mScreenScale);
						} else
						{
							questionMediaViewLayoutParams.bottomMargin = 0;
						}
					}

					questionMediaTextViewLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

					questionMediaViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					questionMediaViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

					break;
				}
				case TextOnTop:
				{

					// Mirror of TextOnBottom: an mp3 caption fills the space above the button, and
					// other media put a one-line caption at the top with a top margin on the
					// media.
					if (question.getMedia().toLowerCase(Locale.US).endsWith("mp3"))
					{
						if (Utilities.isNotNullNotEmptyNotWhiteSpace(question.getText()))
						{

							questionMediaTextViewLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

							questionMediaViewLayoutParams.topMargin = (App.mPhoneMode ? 0 : (int) (MediumSpacer * mScreenScale));

							questionMediaTextViewLayoutParams.addRule(RelativeLayout.ABOVE, mediaImageReference);
							questionMediaTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
						} else
						{
							questionMediaViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						}
					} else
					{
						questionMediaTextViewLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

						questionMediaTextView.setSingleLine(true);
						questionMediaTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

						if (Utilities.isNotNullNotEmptyNotWhiteSpace(question.getText()))
						{
							questionMediaViewLayoutParams.topMargin = (int) ((BigSpacer) * mScreenScale);

						} else
						{
							questionMediaViewLayoutParams.topMargin = 0;
						}
					}

					questionMediaTextViewLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					questionMediaViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					questionMediaViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

					break;
				}
				case TextLeft:
				{
					questionMediaViewLayoutParams.bottomMargin = 0;
					questionMediaViewLayoutParams.topMargin = 0;

					// MATCH_PARENT and WRAP_CONTENT are negative. A media box sized to fill would
					// leave no room for the caption, so it becomes wrap-content, while fixed
					// widths such as the image width are kept.
					if (questionMediaViewLayoutParams.width < 0)
					{
						questionMediaViewLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
					}

					questionMediaViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					questionMediaViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

					questionMediaTextView.setSingleLine(false);

					// The caption fills the space left of the media, may wrap, and keeps a
					// BigSpacer gap from it.
					questionMediaTextViewLayoutParams.addRule(RelativeLayout.LEFT_OF, mediaImageReference);
					questionMediaTextViewLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
					questionMediaTextViewLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					questionMediaTextViewLayoutParams.rightMargin = (int) (BigSpacer * mScreenScale);

					break;
				}
				case TextRight:
				{

					questionMediaTextView.setSingleLine(false);

					questionMediaViewLayoutParams.bottomMargin = 0;
					questionMediaViewLayoutParams.topMargin = 0;

					// Same width rule as TextLeft, mirrored: the media sits at the left and the
					// caption fills the space to its right.
					if (questionMediaViewLayoutParams.width < 0)
					{
						questionMediaViewLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
					}

					questionMediaViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					questionMediaViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

					questionMediaTextViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, mediaImageReference);

					questionMediaTextViewLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
					questionMediaTextViewLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					questionMediaTextViewLayoutParams.leftMargin = (int) (BigSpacer * mScreenScale);

					break;
				}
				default:
					break;
			}

			questionMediaTextView.setText(question.getText());
		} else
		{
			//Ohne media

			relativeLayoutQuestionContent.setVisibility(View.GONE);
			// Without media, only the plain question text is shown, and the answer area keeps just
			// the navigation-button bottom margin.
			textViewQuestion.setVisibility(View.VISIBLE);

			textViewQuestion.setText(question.getText());

			relativeLayoutSectionContentLayoutParams.setMargins(0, 0, 0, Math.max((int) (BigSpacer * mScreenScale), Utilities.getPxFromMM(6.0)));
		}

		// Shows a 1-based position, for example page 0 of 10 questions as 1 and 10.
		mTextViewPosition.setText(String.format(getResources().getString(R.string.question_x_from_y), page + 1, mCourseTest.Questions.size()));

		// Clears the previous page's answers before rebuilding.
		relativeLayoutSectionContent.removeAllViews();

		// Read once so every listener created below follows the same mode.
		final boolean isAnswerReadonly = isReadOnly();

		// A subclass that fills the answer area itself returns true, and then no grid is built.
		if (!SetAnswerContent(relativeLayoutSectionContent, question))
		{

			// Button size and spacing in design units.
			final int totalButtonViewHeight = 64;
			final int totalSpacingHeight = MiniSpacer * 2;

			// Average column width in design units, minus the 64-unit buttons between columns. For
			// example, 768 units in 2 columns give (768 - 64) / 2 = 352, and 352 - 80 = 272 units
			// are left for each answer's content.
			final int avgAnswerTextContentWidthReducedFactorOf96 = (AnswerContentWidth - ((question.getAnswerColums() - 1) * totalButtonViewHeight)) / question.getAnswerColums();

			singleAnswerTextContentWidthFactor = avgAnswerTextContentWidthReducedFactorOf96 - 80;

			float answerTextSize = Utilities.getPxWithMinSize(23.8f, mScreenScale, 2.3);

			final int answerContentWidth;
			final int answerButtonHeight;

			// Image answers share the 544-unit area evenly by rows, at least 64 units each. For
			// example, a 160-unit question and 3 rows give (544 - 160 - 32) / 3 = 117 units.
			if (question.getAnswerType() == CourseTestQuestion.AnswerType.Image)
			{
				answerButtonHeight = Math.max((int) ((544 - questionContentHeight / mScreenScale - (rowCount - 1) * totalSpacingHeight) / rowCount), totalButtonViewHeight);

				answerContentWidth = (int) (AnswerContentWidth * mScreenScale);
			} else
			{
				// Widest answer text in pixels. At scale 1, a 900 px question width and 2 columns
				// give (900 - 32 - 64) / 2 - 80 = 322 px.
				int maxAnswerTextWidth = (msQuestionTextWidth - (int) (SmallSpacer * 2 * mScreenScale)
						- (question.getAnswerColums() - 1) * (int) (BigSpacer * mScreenScale))
						/ question.getAnswerColums() - (int) (80 * mScreenScale);

				if (OptimizeScreen)
				{
					// Phone mode asks the question for the answer text width and size between the
					// average and the widest value. The grid width is rebuilt from that width plus
					// 80 units for the button per column, plus the column gaps, and the content
					// width goes back to design units, rounded up.
					Pair<Integer, Float> widthAndSize = question.getTextWidthAnSize(
							answerTextSize,
							(int) (singleAnswerTextContentWidthFactor * mScreenScale),
							maxAnswerTextWidth
					);

					singleAnswerTextContentWidthFactor = (int) Math.ceil(widthAndSize.first / mScreenScale);

					answerContentWidth = (widthAndSize.first + (int) (80 * mScreenScale)) * question.getAnswerColums()
							+ (question.getAnswerColums() - 1) * (int) (BigSpacer * mScreenScale);

					answerTextSize = widthAndSize.second;

					answerButtonHeight = 64;
				} else
				{

					// Otherwise text answers span the full question text width less two
					// SmallSpacers.
					answerContentWidth = msQuestionTextWidth - (int) (SmallSpacer * 2 * mScreenScale);
					answerButtonHeight = 64;
				}
			}

			relativeLayoutSectionContentLayoutParams.width = answerContentWidth;

			// Rows stack below the previous row's last button; the first row anchors on the
			// question text id.
			int lastAnchorId = R.id.questionText;

			int answerIndex = 0;

			for (int row = 0; row < rowCount; row++)
			{
				int buttonLeftAnswerId = 0;
				int answerContentId = 0;

				// Becomes false when the answers run out, so a last row can be short. For example,
				// 5 answers in 2 columns leave 1 answer in row 3.
				boolean anyAnswer = true;

				for (int col = 0; col < question.getAnswerColums() && anyAnswer; col++)
				{
					ImageButton buttonLeft = new ImageButton(getBaseContext());

					buttonLeft.setScaleType(ImageView.ScaleType.CENTER);

					buttonLeftAnswerId = Utilities.generateViewId();

					buttonLeft.setId(buttonLeftAnswerId);

					// The answer object rides on its button; getAnswerFromView reads it back from
					// here.
					buttonLeft.setTag(question.Answers.get(answerIndex));

					// Read-only pages get no click handling on the button.
					if (!isAnswerReadonly)
					{
						buttonLeft.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								onAnswerClick(view);
							}
						});
					}

					final int left = BigSpacer;
					final int right = SpaceBetweenAnswerTokenAndContent;

					RelativeLayout.LayoutParams buttonLeftLayoutParams =
							new RelativeLayout.LayoutParams((int) (totalButtonViewHeight *
									mScreenScale), (int) (answerButtonHeight * mScreenScale));

					buttonLeftLayoutParams.addRule(RelativeLayout.BELOW, lastAnchorId);

					// answerContentId is still 0 only in the first column, which aligns to the
					// parent's left. Later columns follow the previous column's content with a
					// BigSpacer left margin.
					if (answerContentId == 0)
					{
						buttonLeftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

						// answerMargin is already in pixels, so only the right gap is scaled here.
						buttonLeftLayoutParams.setMargins(0, 0, (int) (right * mScreenScale), answerMargin);
					} else
					{
						buttonLeftLayoutParams.setMargins((int) (left * mScreenScale), 0, (int) (right * mScreenScale), answerMargin);
						buttonLeftLayoutParams.addRule(RelativeLayout.RIGHT_OF, answerContentId);
					}

					buttonLeft.setBackgroundColor(Color.TRANSPARENT);
					buttonLeft.setLayoutParams(buttonLeftLayoutParams);

					// Registers the button with the answer before SetButtonImage, which reads it
					// back through getImageButton.
					question.Answers.get(answerIndex).setImageButton(buttonLeft, 0);

					SetButtonImage(question.Answers.get(answerIndex));

					relativeLayoutSectionContent.addView(buttonLeft);

					if (question.getAnswerType() == CourseTestQuestion.AnswerType.Text)
					{
						final TextView textViewAnswer = new TextView(getBaseContext());

						answerContentId = Utilities.generateViewId();

						textViewAnswer.setId(answerContentId);

						// In phone mode the text box is one SmallSpacer taller and shifted up by
						// half of that, so the extra height is split above and below.
						RelativeLayout.LayoutParams textviewAnswerLayoutParams = new RelativeLayout.LayoutParams((int) (singleAnswerTextContentWidthFactor * mScreenScale), (int) ((64 + (App.mPhoneMode ? SmallSpacer : 0)) * mScreenScale));

						textviewAnswerLayoutParams.setMargins(0, App.mPhoneMode ? (int) (-SmallSpacer * mScreenScale / 2.0f) : 0, 0, (int) (SmallSpacer * mScreenScale));

						textviewAnswerLayoutParams.addRule(RelativeLayout.BELOW, lastAnchorId);

						textviewAnswerLayoutParams.addRule(RelativeLayout.RIGHT_OF, buttonLeftAnswerId);

						textViewAnswer.setGravity(Gravity.CENTER_VERTICAL);

						textViewAnswer.setText(question.Answers.get(answerIndex).getText());

						textViewAnswer.setLayoutParams(textviewAnswerLayoutParams);

						textViewAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, answerTextSize);

						// Long answers are cut to two lines with an ellipsis at the end.
						textViewAnswer.setMaxLines(2);

						textViewAnswer.setBackgroundColor(Color.TRANSPARENT);

						textViewAnswer.setEllipsize(TextUtils.TruncateAt.END);

						// After layout, the last line is checked for an ellipsis. A cut answer
						// gets a touch handler that shows the full text in a popup, and because
						// that handler consumes the touch, tapping it does not choose the answer.
						// An uncut answer on an editable page is clickable like its button.
						ViewTreeObserver obs = textViewAnswer.getViewTreeObserver();
						obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
						{
							@Override
							public void onGlobalLayout()
							{

								Layout layout = textViewAnswer.getLayout();

								if (layout != null)
								{
									int lines = layout.getLineCount();
									if (lines > 0)
									{
										int ellipsisCount = layout.getEllipsisCount(lines - 1);

										if (ellipsisCount > 0)
										{
											// gekürzter Text: vollständigen Text als Popup zeigen
											textViewAnswer.setOnTouchListener(new View.OnTouchListener()
											{
												@Override
												public boolean onTouch(View view, MotionEvent event)
												{

													if (event.getAction() == MotionEvent.ACTION_DOWN)
													{
														LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

														// The popup is 500 dp wide or three quarters of the
														// display, whichever is smaller.
														int width = Math.min(Utilities.dpToPx(500), (int) (Utilities.getDisplayWidth(App.getContext()) * 0.75));

														final PopupWindow popup = new PopupWindow(inflater.inflate(R.layout.popup_answer, null, false), width, ViewGroup.LayoutParams.WRAP_CONTENT);

														final TextView glossaryMidTextView = (TextView) popup.getContentView().findViewById(R.id.text_glossary);

														glossaryMidTextView.setText(textViewAnswer.getText());

														if (OptimizeScreen)
														{
															glossaryMidTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
														}

														popup.setBackgroundDrawable(new BitmapDrawable());

														popup.setOutsideTouchable(true);
														popup.setFocusable(true);

														Button btnDismiss = (Button) popup.getContentView().findViewById(R.id.btn_dismiss);

														// Tapping the popup text or its dismiss button
														// closes it.
														glossaryMidTextView.setOnClickListener(new View.OnClickListener()
														{
															@Override
															public void onClick(View view)
															{
																popup.dismiss();
															}
														});

														btnDismiss.setOnClickListener(new View.OnClickListener()
														{
															@Override
															public void onClick(View view)
															{
																popup.dismiss();
															}
														});

														Log.d("app.example", "Position: " + event.getRawX() + ", " + event.getRawY());

														View mainView = popup.getContentView().findViewById(R.id.main_layout);

														// Measuring with unspecified specs gives the popup's
														// natural height, so it can be centered on the touch
														// point both ways.
														mainView.measure(0, 0);

														Log.d("app.example", "Measured Size: " + mainView.getMeasuredWidth() + ", " + mainView.getMeasuredHeight());

														popup.showAtLocation(glossaryMidTextView, Gravity.NO_GRAVITY, (int) (event.getRawX() - width / 2), (int) event.getRawY() - mainView.getMeasuredHeight() / 2);
													}

													return true;
												}
											});
										} else if (!isAnswerReadonly)
										{

											//Die Textview selbst soll auch gedrückt werden können
											textViewAnswer.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View view)
												{
													onAnswerClick(view);
												}
											});
										}
									}
								}
							}
						});

						textViewAnswer.setTextColor(Color.BLACK);

						// The text view carries its button as tag so getAnswerImageButtonFromView
						// can resolve a tap on the text.
						textViewAnswer.setTag(buttonLeft);

						relativeLayoutSectionContent.addView(textViewAnswer);

					} else
					{
						ImageView imageViewAnswer = new ImageView(getBaseContext());

						answerContentId = Utilities.generateViewId();

						imageViewAnswer.setId(answerContentId);

						// Like text answers, the image carries its button as tag for answer
						// lookup.
						imageViewAnswer.setTag(buttonLeft);

						if (!isAnswerReadonly)
						{
							imageViewAnswer.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									onAnswerClick(view);
								}
							});
						}

						RelativeLayout.LayoutParams textviewAnswerLayoutParams = new RelativeLayout.LayoutParams((int) (singleAnswerTextContentWidthFactor * mScreenScale), (int) (answerButtonHeight * mScreenScale));

						textviewAnswerLayoutParams.setMargins(0, 0, 0, (int) (MiniSpacer * 2 * mScreenScale));
						textviewAnswerLayoutParams.addRule(RelativeLayout.BELOW, lastAnchorId);
						textviewAnswerLayoutParams.addRule(RelativeLayout.RIGHT_OF, buttonLeftAnswerId);

						imageViewAnswer.setLayoutParams(textviewAnswerLayoutParams);

						String filePath = Globals.getCurrentCourseInfo().getFileURL() + question.Answers.get(answerIndex).getMedia();

						Bitmap bitmap = BitmapFactoryUtils.decodeFile(new File(filePath).getAbsolutePath());

						if (bitmap != null)
						{
							// Both ratios are in design units per bitmap pixel. When the width
							// ratio is larger, the image is limited by height, and FIT_START puts
							// it at the start of its box instead of the center. For example, a 272
							// x 117 box with a 400 x 300 bitmap gives 0.68 > 0.39.
							double widthRatio = ((double) singleAnswerTextContentWidthFactor) / ((double) bitmap.getWidth());
							double heightRatio = ((double) answerButtonHeight) / ((double) bitmap.getHeight());

							if (widthRatio > heightRatio)
							{
								imageViewAnswer.setScaleType(ImageView.ScaleType.FIT_START);
							}
						}
						imageViewAnswer.setImageBitmap(bitmap);

						relativeLayoutSectionContent.addView(imageViewAnswer);
					}

					answerIndex++;

					// Moves to the next answer and ends the row once all answers are placed.
					anyAnswer = answerIndex < question.Answers.size();
				}

				// The next row goes below the last button of this row.
				lastAnchorId = buttonLeftAnswerId;
			}

		}

		// Navigation and the note menu item follow the new mPosition.
		SetButtons();

		//Notes des Tests einsetzen
		InsertNotes(page);

	}

	/**
	 * Adds a floating note view for each note in mUserNotes whose sub id matches the id of the
	 * question on this page.
	 */
	private void InsertNotes(int page)
	{
		final RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.layout_main);

		String questionId = mCourseTest.Questions.get(page).getQuestionId();

		for (int i = 0; i < mUserNotes.size(); i++)
		{
			if (mUserNotes.get(i).getSubId().equals(questionId))
			{
				NoteViewController noteViewController = new NoteViewController(getBaseContext(), mUserNotes.get(i), this, layoutMain);
				layoutMain.addView(noteViewController);
			}
		}
	}

	/**
	 * Default image for every answer button is the plain single-choice bitmap. The marked and
	 * multiple-choice bitmaps loaded in Init are not used by this class.
	 */
	protected void SetButtonImage(CourseQuizAnswer courseQuizAnswer)
	{
		ImageButton imageButton = courseQuizAnswer.getImageButton();

		if (imageButton != null)
		{
			imageButton.setImageBitmap(mSingleChoiceButton);
		}
	}

	/**
	 * Builds the answer area for a free-text question. A read-only page shows the stored answer in
	 * a bordered box. When showAnswers is set and the answer is wrong, the stored text is struck
	 * through and the accepted answers follow in red. An editable page shows a one-line field that
	 * writes every change back to the question.
	 */
	protected void SetFreeTextQuestion(RelativeLayout relativeLayoutSectionContent, CourseTestQuestion q, boolean isAnswerReadonly, boolean showAnswers)
	{
		if (isAnswerReadonly)
		{
			boolean ok = q.isCorrectlyAnswered();
			TextView answerView = new TextView(getBaseContext());
			Drawable drawable = getBaseContext().getResources().getDrawable(R.drawable.shape_border);
			answerView.setBackgroundDrawable(drawable);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			answerView.setLayoutParams(lp);
			float textFactor = 24f;
			float textSize = Utilities.getPxWithMinSize(textFactor, mScreenScale, 2.4);
			answerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			answerView.setPadding(Utilities.dpToPx(6), 0, Utilities.dpToPx(6), 0);
			Spannable answerContentSpannable;
			// A blank stored answer leaves the box without user text. The red list can still be
			// appended, starting with its leading space.
			if (Utilities.isNotNullNotEmptyNotWhiteSpace(q.freeTextAnswer))
			{
				answerContentSpannable = new SpannableString(q.freeTextAnswer);
				answerContentSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, answerContentSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (!ok && showAnswers)
				{
					answerContentSpannable.setSpan(new StrikethroughSpan(), 0, answerContentSpannable.length(), 0);

				}
				answerView.setText(answerContentSpannable);
			}

			// The accepted answers are joined with ", " and appended after a space, in red.
			if (!ok && showAnswers)
			{
				String txt = " " + q.getAllAnswers(", ");
				answerContentSpannable = new SpannableString(txt);
				answerContentSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0, answerContentSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				answerView.append(answerContentSpannable);
			}

			relativeLayoutSectionContent.addView(answerView);
		} else
		{
			float textFactor = 24f;
			float originalSize = Utilities.getPxWithMinSize(textFactor, mScreenScale, 2.4);
			// The field is 1.5 times the widest accepted answer at this text size, plus the 6 dp
			// padding on each side.
			int w = (int) (q.getTextMaximumWidth(originalSize) * 1.5 + 2 * Utilities.dpToPx(6));
			EditText answerField = new EditText(getBaseContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			answerField.setLayoutParams(lp);
			answerField.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize);
			Drawable drawable = getBaseContext().getResources().getDrawable(R.drawable.shape_border);
			answerField.setBackgroundDrawable(drawable);
			answerField.setTag(q);
			answerField.setTextColor(Color.BLACK);
			answerField.setText(q.freeTextAnswer);
			answerField.setPadding(Utilities.dpToPx(6), 0, Utilities.dpToPx(6), 0);
			answerField.setMaxLines(1);
			answerField.setImeOptions(EditorInfo.IME_ACTION_DONE);
			// The visible-password variation together with the no-suggestions flag keeps the
			// keyboard from offering word suggestions, while the text stays readable.
			answerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			answerField.setSingleLine();
			relativeLayoutSectionContent.addView(answerField);
			answerField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				// The question travels as the field's tag, and every edit replaces its
				// freeTextAnswer with the full current text.
				@Override
				public void afterTextChanged(Editable s) {
					((CourseTestQuestion) answerField.getTag()).freeTextAnswer = s.toString();

				}
			});
		}
	}

	/**
	 * Removes every floating note view from the main layout, leaving the notes themselves in
	 * mUserNotes.
	 */
	protected void RemoveAllNotes()
	{
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.layout_main);

		// Going backwards keeps the indices of children not yet checked valid as views are
		// removed.
		for (int i = layoutMain.getChildCount() - 1; i >= 0; i--)
		{
			if (layoutMain.getChildAt(i) instanceof NoteViewController)
			{
				layoutMain.removeViewAt(i);
			}
		}
	}


	/**
	 * Hook: a subclass that fills the answer area itself returns true, and SetPage then skips the
	 * default answer grid.
	 */
	protected boolean SetAnswerContent(RelativeLayout relativeLayoutSectionContent,
										  CourseTestQuestion question)
	{
		return false;
	}

	/**
	 * Toggles the sound of the question at mPosition. A running player is stopped and released.
	 * Otherwise a new player is created for the course file URL plus the media name, prepared
	 * synchronously, and started from the prepared callback.
	 */
	public void onSoundButtonClick(View view)
	{
		CourseTestQuestion question = mCourseTest.Questions.get(mPosition);

		String filePath = Globals.getCurrentCourseInfo().getFileURL() + question.getMedia();
		String filepathMedia = new File(filePath).getAbsolutePath();

		if (mCurrentMediaPlayer != null)
		{
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
			mCurrentMediaPlayer = null;
		} else
		{
			mCurrentMediaPlayer = new MediaPlayer();

			try
			{
				mCurrentMediaPlayer.setDataSource(filepathMedia);
			}

			catch (Exception ex)
			{
				Log.e(TAG, "MediaPlayerSetMp3", ex);
				// An unreadable file leaves no player behind, so the next tap tries again.
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
				return;
			}

			mCurrentMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					mp.start();
				}
			});

			try
			{
				// A failed prepare releases the player and clears the shared field, so the next
				// tap starts over.
				mCurrentMediaPlayer.prepare();
			}
			catch (IllegalStateException ex)
			{
				Log.e(TAG, "MediaPlayerPrepare", ex);
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}
			catch (IOException ex)
			{
				Log.e(TAG, "MediaPlayerPrepare", ex);
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}
		}
	}

	/**
	 * Resolves any answer view to its button, then returns the answer stored as the button's tag.
	 */
	protected CourseQuizAnswer getAnswerFromView(View view)
	{
		ImageButton buttonLeft = getAnswerImageButtonFromView(view);

		return (CourseQuizAnswer) buttonLeft.getTag();
	}

	/**
	 * A button is used as is; any other answer view is expected to carry its button as tag, as the
	 * text and image answers do.
	 */
	protected ImageButton getAnswerImageButtonFromView(View view)
	{
		ImageButton buttonLeft;

		if (view instanceof ImageButton)
		{
			buttonLeft = (ImageButton) view;
		} else
		{
			// Text- und Bildantworten tragen ihren Button als Tag
			buttonLeft = (ImageButton) view.getTag();
		}

		return buttonLeft;
	}

	/**
	 * Hook for answer taps from buttons, text and images; the default does nothing.
	 */
	protected void onAnswerClick(View view)
	{

	}

	/**
	 * Stops the sound and clears the shared reference. It also pauses the video, rewinds it to the
	 * start and hides its controller.
	 */
	protected void stopMedia()
	{
		if (mCurrentMediaPlayer != null)
		{
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer = null;
		}

		if ((mCurrentVideoView != null) && (mCurrentMediaController != null))
		{
			mCurrentVideoView.pause();
			mCurrentVideoView.seekTo(0);
			mCurrentMediaController.hide();
		}
	}

	/**
	 * Hook called at the start of SetPage with the question about to be shown.
	 */
	public void onEnterQuestion(CourseTestQuestion question)
	{

	}

	/**
	 * Hook called before leaving a valid question page through navigation or pause.
	 */
	public void onLeaveQuestion(CourseTestQuestion question)
	{

	}

	/**
	 * Handles the navigation buttons. It first stops any media and calls onLeaveQuestion for a
	 * valid current question. Forward goes through NextSide. Backward steps back one page when not
	 * on the first, so from the result page (position equal to the size) it returns to the last
	 * question.
	 */
	@Override
	public void onClick(View view)
	{

		if (mCurrentMediaPlayer != null)
		{
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer = null;
		}

		if ((mCurrentVideoView != null) && (mCurrentMediaController != null))
		{
			mCurrentVideoView.pause();
			mCurrentVideoView.seekTo(0);
			mCurrentMediaController.hide();
		}

		if (mPosition >= 0 && mPosition < mCourseTest.Questions.size())
		{
			onLeaveQuestion(getCurrentQuestion());
		}

		if (view.getId() == R.id.button_forward)
		{
			NextSide();
		} else if (view.getId() == R.id.button_backward)
		{
			if (mPosition > 0)
			{
				mPosition = mPosition - 1;
				SetPage(mPosition);
			}
		}
	}

	/**
	 * Returns null for -1 and for the result page.
	 */
	protected CourseTestQuestion getCurrentQuestion()
	{
		if (mPosition >= 0 && mPosition < mCourseTest.Questions.size())
		{
			return mCourseTest.Questions.get(mPosition);
		}

		return null;
	}

	/**
	 * Hook: true makes answers non-clickable and is passed on to subclass answer code; the default
	 * is false.
	 */
	protected boolean isReadOnly()
	{
		return false;
	}

	/**
	 * Advances one page. With 5 questions, position 3 goes to SetPage(4), position 4 moves to 5
	 * and shows the result page, and position 5 does nothing.
	 */
	public void NextSide()
	{

		if (mPosition + 1 < mCourseTest.Questions.size())
		{
			if (mPosition >= 0 && mPosition < mCourseTest.Questions.size())
			{
				onLeaveQuestion(getCurrentQuestion());
			}

			mPosition = mPosition + 1;
			SetPage(mPosition);
		} else if (mPosition + 1 == mCourseTest.Questions.size())
		{
			mPosition = mPosition + 1;
			SetResultpage();
		}
	}

	/**
	 * Draws the page shown after the last question, when mPosition equals the question count.
	 */
	protected abstract void SetResultpage();

	/**
	 * Updates the navigation for mPosition. At -1, both buttons and the note item are hidden.
	 * Otherwise the back button is shown and dimmed to alpha 90 on the first page, and the forward
	 * button's visibility comes from the hook and it is dimmed on the result page. The note item
	 * shows only on question pages, and only once the menu exists.
	 */
	public void SetButtons()
	{
		ImageButton imageButtonLeft = (ImageButton) findViewById(R.id.button_backward);
		ImageButton imageButtonRight = (ImageButton) findViewById(R.id.button_forward);

		if (mPosition == -1)
		{
			imageButtonLeft.setVisibility(View.GONE);
			imageButtonRight.setVisibility(View.GONE);

			if (menu != null)
			{
				menu.findItem(R.id.action_note).setVisible(false);
			}
		} else
		{
			imageButtonLeft.setVisibility(View.VISIBLE);
			imageButtonRight.setVisibility(GetForwardButtonVisibility(mPosition));

			if (mPosition == 0)
			{
				Utilities.SetAlphaToImageView(imageButtonLeft, 90);
			} else
			{
				Utilities.SetAlphaToImageView(imageButtonLeft, 255);
			}

			if (mPosition == mCourseTest.Questions.size())
			{
				Utilities.SetAlphaToImageView(imageButtonRight, 90);

				// Nur auf Ergebnisseite
				if (menu != null)
				{
					menu.findItem(R.id.action_note).setVisible(false);
				}
			} else
			{
				Utilities.SetAlphaToImageView(imageButtonRight, 255);

				if (menu != null)
				{
					menu.findItem(R.id.action_note).setVisible(true);
				}

			}
		}
	}

	/**
	 * Hook for hiding the forward button on some pages; the default always shows it.
	 */
	public int GetForwardButtonVisibility(int page)
	{
		return View.VISIBLE;
	}

	/**
	 * Only updates the list; the note's view is not removed here.
	 */
	@Override
	public void RemoveNoteView(CourseUserNote un)
	{
		mUserNotes.remove(un);
	}

	/**
	 * While a note is being edited, the position text and both navigation buttons are hidden.
	 */
	@Override
	public void OnStartEditText()
	{
		mTextViewPosition.setVisibility(View.INVISIBLE);
		mImageButtonForward.setVisibility(View.INVISIBLE);
		mImageButtonBackward.setVisibility(View.INVISIBLE);

	}

	@Override
	public void OnEndEditText()
	{
		// Sets all three views back to visible, whatever visibility SetButtons had given them.
		mTextViewPosition.setVisibility(View.VISIBLE);
		mImageButtonForward.setVisibility(View.VISIBLE);
		mImageButtonBackward.setVisibility(View.VISIBLE);

	}

	@Override
	public void SetUserNoteChanged()
	{
		// Marks the user data so onStop saves it.
		mUserDataChanged = true;
	}

	/**
	 * Leaves the current question, stops sound and video, and records mPosition as the test's last
	 * page, which may be -1 or the result page. It then saves the user data every time.
	 */
	@Override
	protected void onPause()
	{
		if (mPosition >= 0 && mPosition < mCourseTest.Questions.size())
		{
			onLeaveQuestion(getCurrentQuestion());
		}

		if (mCurrentMediaPlayer != null)
		{
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer = null;
		}

		if ((mCurrentVideoView != null) && (mCurrentMediaController != null))
		{
			mCurrentVideoView.pause();
			mCurrentVideoView.seekTo(0);
			mCurrentMediaController.hide();
		}

		mCourseTest.setLastPage(mPosition);
		UserData userData = Globals.getCurrentCourseDocument().getUserData();
		userData.SaveToFile();

		super.onPause();
	}

	/**
	 * Gives the note code the hosting activity.
	 */
	@Override
	public Activity GetActivity()
	{
		return this;
	}
}
