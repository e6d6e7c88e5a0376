/*
 * Runs a flashcard session for one course module in an activity, swapping fragments in one
 * container between a card's question, its answer and a page shown when no card is offered.
 * onCreate takes the first card from getNextCard. The show-answer button calls showAnswer, and the
 * rating buttons call onKnowAnswer, which records the rating and moves on to showQuestion or
 * showNoMoreCards. The boolean flag and the current card id are shared state: they decide which
 * bottom controls are visible, what back does, whether showQuestion can reuse the question
 * fragment, and what is saved across recreation. The no-more-cards fragment calls back into
 * GoOnLearning, ResetIntervalls and setBackgroundImage.
 */
package it.dratetra.iacademy.lib.CourseViews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseBackgroundImageHolder;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCard;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCards;
import it.dratetra.iacademy.lib.DateTimeUtils;
import it.dratetra.iacademy.lib.Debug.FlashCardList;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.Classes.UpdateManager;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;
import it.dratetra.iacademy.util.BitmapFactoryUtils;
import it.dratetra.iacademy.util.SystemUiHider;
import it.dratetra.iacademy.util.SystemUiHiderBase;

import java.io.File;

public class CourseFlashCardsViewController extends FragmentActivityEx {

	public static final String ARG_CURRENT_CARD_ID = "CurrCardId";
    public static final String ARG_IS_QUESTION = "IsQuestion";

	/**
	 * Resolved in onCreate from the intent's item_id extra; the card order, module id and learning
	 * mode used everywhere else come from it.
	 */
	CourseFlashCards mCourseFlashCards;
    private CourseFlashCard mCurrentFlashcard;
    Fragment mQuestionFragment;
    Fragment mAnswerFragment;
    /**
     * True while the container shows a question or the no-more-cards page, false while it shows an
     * answer; onBackPressed, onMaximizeVideo and onSaveInstanceState all branch on it.
     */
    boolean mCurrentFragmentIsQuestionOrNoMoreCards;
    /**
     * Identifier of the card the current question fragment was built for, null on the
     * no-more-cards page; showQuestion compares it with the current card to decide whether the
     * existing question fragment can simply be flipped back in.
     */
    private String mCurrentFlashcardId;
    View mViewShowAnswer;
    View mViewAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_course_flash_card_view);
		mViewShowAnswer = findViewById(R.id.btn_show_answer);
		mViewAnswer = findViewById(R.id.ll_answer);
		// Only the show-answer button is visible at first; the rating row appears once an answer
		// is shown.
		mViewAnswer.setVisibility(View.GONE);
		mViewShowAnswer.setVisibility(View.VISIBLE);
		float scale = Utilities.getDisplayScale(this);
		float fontSize = Utilities.getPxWithMinSize(18.0f, scale, 2.2);
		int iButtonHeight  = (int) Utilities.getPxWithMinSize(56.0f, scale, 6.0);
		RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.ll_answer).getLayoutParams();
		// Margins are 36 units times the display scale, so a scale of 2 lifts both button rows 72
		// px off the bottom edge.
		relativeLayoutParams.setMargins(0,0,0,(int)(36.0f * scale));
		relativeLayoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.ll_show_question).getLayoutParams();
		relativeLayoutParams.setMargins(0,0,0, (int)(36.0f * scale));
		setButtonSize((Button) findViewById(R.id.btn_show_answer), iButtonHeight, fontSize);
		setButtonSize((Button) findViewById(R.id.btn_dont_know), iButtonHeight, fontSize);
		setButtonSize((Button) findViewById(R.id.btn_know_1), iButtonHeight, fontSize);
		setButtonSize((Button) findViewById(R.id.btn_know_2), iButtonHeight, fontSize);
		setButtonSize((Button) findViewById(R.id.btn_know_3), iButtonHeight, fontSize);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(Globals.getCurrentCourseDocument().getCourseData().getWindowTitle());

		// The activity needs an item_id extra naming a CourseFlashCards module; the cast throws a
		// ClassCastException if the id names another module type.
		Bundle arguments = getIntent().getExtras();
		String moduleId= arguments.getString("item_id");
		mCourseFlashCards = (CourseFlashCards) Globals.getCurrentCourseDocument().getCourseData().GetModuleById(moduleId);

		mSystemUiHider = SystemUiHiderBase.getInstance(this, findViewById(R.id.layout_main), Globals.HIDER_FLAGS);
		mSystemUiHider.setup();
		// Each time the system UI becomes visible, a hide is queued again, so it disappears
		// without further input.
		mSystemUiHider
				.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
					@Override
					public void onVisibilityChange(boolean visible) {
						if (visible) {
							// Schedule a hide().
							delayedHide(Globals.AUTO_HIDE_DELAY_MILLIS);
						}
					}
				});

		// Set up the user interaction to manually show the system UI.
		findViewById(R.id.container_flashcard).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				// input wird nicht in die Webview geleitet
				if (motionEvent.getAction()==MotionEvent.ACTION_DOWN) {

					// Only a press within ShowActionBarTouchAera pixels of the top reveals the
					// system UI; returning true consumes every touch on the container wherever it
					// lands.
					if (motionEvent.getY() < Globals.ShowActionBarTouchAera) {
						mSystemUiHider.show();
					}
				}
				return true;
			}
		});

        // In diesem Fall wurde die Seite neu erzeugt
        if (savedInstanceState == null) {
			// On a fresh start the first card comes from getNextCard; a null result means the
			// module offers no card now, so the no-more-cards page is built instead of a question.
			setNextCard();

			// es gibt keine Fragecards mehr
			if (mCurrentFlashcard == null) {
				showNoMoreCards();
				mViewShowAnswer.setVisibility(View.GONE);
			} else {
				final Bundle questionArguments = new Bundle();
				mQuestionFragment = new CourseUnitSectionFragment();
				// The section is the card's place in the stack, which a reset shuffles.
				questionArguments.putInt("section_number", mCourseFlashCards.getCards().indexOf(mCurrentFlashcard));
				questionArguments.putString("module_id", mCourseFlashCards.getModuleId());
				questionArguments.putString("module_sub_id", "question");
				mQuestionFragment.setArguments(questionArguments);
				mCurrentFragmentIsQuestionOrNoMoreCards = true;
				// Recording the id lets a later showQuestion for the same card flip this fragment
				// back in rather than build a new one.
				mCurrentFlashcardId = mCurrentFlashcard.getIdentifier();

				getSupportFragmentManager().beginTransaction()
						.add(R.id.container_flashcard, mQuestionFragment)
						.commit();

				// Initialisation waits for the card_flip_time_full delay rather than running right
				// after the commit.
				initPageDelayed(mQuestionFragment);
			}
		}
		else {
			// The fragment manager restores the shown fragment itself, so only the card and flag
			// are read back, and both fragment fields stay null; the next showQuestion therefore
			// builds a fresh fragment. A missing card id means the no-more-cards page was showing,
			// because onSaveInstanceState omits a null id, so the show-answer button stays hidden.
			if (savedInstanceState.containsKey(ARG_CURRENT_CARD_ID)) {
				mCurrentFlashcardId = savedInstanceState.getString(ARG_CURRENT_CARD_ID);
				mCurrentFlashcard = mCourseFlashCards.getCardById(mCurrentFlashcardId);
			}
			else
				mViewShowAnswer.setVisibility(View.GONE);
			mCurrentFragmentIsQuestionOrNoMoreCards = savedInstanceState.getBoolean(ARG_IS_QUESTION);
			// An answer page keeps its rating buttons in place of the show-answer button.
			if (!mCurrentFragmentIsQuestionOrNoMoreCards) {
				mViewShowAnswer.setVisibility(View.GONE);
				mViewAnswer.setVisibility(View.VISIBLE);
			}
        }

		// The button hides at once, but the rating row appears only after the flip delay, together
		// with the turned card.
		mViewShowAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewShowAnswer.setVisibility(View.GONE);
				changeDelayed(mViewAnswer, View.VISIBLE);
				showAnswer();
			}
		});
	}

	@Override
	public void onMaximizeVideo(boolean bMax) {
		// While a video is maximised, the bottom control of the current page is hidden: the
		// show-answer button on a question page, the rating row on an answer page. Restoring the
		// video shows it again.
		if (mCurrentFragmentIsQuestionOrNoMoreCards)
			mViewShowAnswer.setVisibility(bMax? View.GONE : View.VISIBLE);
		else
			mViewAnswer.setVisibility(bMax? View.GONE : View.VISIBLE);
	}

	/**
	 * Posts InitSelectedPage for the given fragment after card_flip_time_full milliseconds; each
	 * call makes its own Handler, and nothing removes the posted runnable.
	 */
	private void initPageDelayed(final Fragment fragment) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				InitSelectedPage(fragment);
			}
		}, getResources().getInteger(R.integer.card_flip_time_full));
	}

	/**
	 * Uses the same delay as page initialisation, so control visibility changes in step with the
	 * flip.
	 */
	private void changeDelayed(final View view, final int visible) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				view.setVisibility(visible);
			}
		}, getResources().getInteger(R.integer.card_flip_time_full));
	}

	/**
	 * Text size is set in raw pixels, so the system font-scale setting is not applied, and the
	 * height is fixed to the computed pixel value.
	 */
	public void setButtonSize(Button button, int iButtonHeight, float fontSize) {
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		button.getLayoutParams().height = iButtonHeight;
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is always saved, but the card id only when non-null; onCreate relies on that
        // difference to recognise the no-more-cards state on restore.
        outState.putBoolean(ARG_IS_QUESTION, mCurrentFragmentIsQuestionOrNoMoreCards);
		if (mCurrentFlashcardId != null)
        	outState.putString(ARG_CURRENT_CARD_ID, mCurrentFlashcardId);
    }

    public void onKnowAnswer(View view){
        // Each rating button's tag must be a numeric string, such as "2", whose integer value goes
        // to doRepetition before the next card is fetched; a non-numeric tag throws
        // NumberFormatException.
        mCurrentFlashcard.doRepetition(Integer.parseInt((String) view.getTag()), this);

        setNextCard();

        if (mCurrentFlashcard != null)
            showQuestion();
        else
            showNoMoreCards();
    }

    private void setNextCard() {
        // The module decides the order; null means it offers no further card.
        mCurrentFlashcard = mCourseFlashCards.getNextCard();
    }

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
		delayedHide(Globals.InitialActionBarHideDelay);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.course_flash_card_view_controller, menu);
		// The card-list action is hidden on every inflation, before the menu is passed to
		// onConfigureOptionsMenu.
		MenuItem menuItem = menu.findItem(R.id.action_show_flashcards);
		menuItem.setVisible(false);
		onConfigureOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_show_flashcards:
				// Opens FlashCardList with this module's id under the ARG_ID extra.
				Intent intentShowCards = new Intent(this, FlashCardList.class);
				intentShowCards.putExtra("ARG_ID", mCourseFlashCards.getModuleId());
				startActivity(intentShowCards);
				return true;

			case android.R.id.home:
				// Up navigation resets the learning mode before finishing, as back does from a
				// question page.
				if (mCourseFlashCards != null)
					mCourseFlashCards.resetLearningMode();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void delayedHide(int delayMillis) {
		// Removing the pending runnable first keeps at most one hide queued, so each call restarts
		// the countdown instead of adding another hide.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread constructing
	 * the activity.
	 */
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mSystemUiHider.hide();
		}
	};

	private void showAnswer() {
		final Bundle arguments = new Bundle();
		mAnswerFragment = new CourseUnitSectionFragment();
		// The answer fragment gets the same section number and module id as the question and
		// differs only by module_sub_id "answer".
		arguments.putInt("section_number", mCourseFlashCards.getCards().indexOf(mCurrentFlashcard));
		arguments.putString("module_id", mCourseFlashCards.getModuleId());
		arguments.putString("module_sub_id", "answer");
		mAnswerFragment.setArguments(arguments);
		// The flag changes before the transaction, so back and video maximising already treat the
		// page as an answer.
		mCurrentFragmentIsQuestionOrNoMoreCards = false;
		getSupportFragmentManager().beginTransaction().
		setCustomAnimations(R.animator.card_flip_right_in,
							R.animator.card_flip_right_out).
				replace(R.id.container_flashcard, mAnswerFragment).
				commit();

		initPageDelayed(mAnswerFragment);
	}

	private void showNoMoreCards() {
		// Clearing the card and id makes the next showQuestion build a new question fragment and
		// makes onSaveInstanceState leave out the card id.
		mCurrentFragmentIsQuestionOrNoMoreCards = true;
		mCurrentFlashcard = null;
		mCurrentFlashcardId = null;

		final Bundle arguments = new Bundle();
		CourseFlashCard flashCard = mCourseFlashCards.getCardByNextRepetition();
		mQuestionFragment = new CourseFlashcardNoMoreCardFragment();
		arguments.putString("module_id", mCourseFlashCards.getModuleId());
		// The card from getCardByNextRepetition supplies the long time value that the fragment
		// formats into its next-card message; the call needs such a card to exist.
		arguments.putLong(CourseFlashcardNoMoreCardFragment.ARG_NEXT_REPETITION_TIME, flashCard.getNextRepetition().getTime());
		mQuestionFragment.setArguments(arguments);

		getSupportFragmentManager().beginTransaction().
				replace(R.id.container_flashcard, mQuestionFragment).
				commit();

		// Unlike question and answer pages, this page is initialised at once, without the flip
		// delay.
		InitSelectedPage(mQuestionFragment);
		mViewAnswer.setVisibility(View.GONE);
		mViewShowAnswer.setVisibility(View.GONE);
		// Reaching this page marks the module as done in the user data.
		Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(UserData.ModuleState.kDone, mCourseFlashCards.getModuleId(), mCourseFlashCards.getIdentifier());
	}

	@Override
	public void onBackPressed() {
		// wenn keine weiteren Karten mehr vorhanden sind muss der Lernmodus zuruckgesetzt werden
		if (!mCurrentFragmentIsQuestionOrNoMoreCards)
			showQuestion();
		else {
			if (mCourseFlashCards != null)
				mCourseFlashCards.resetLearningMode();
			super.onBackPressed();
		}
	}

	public void showQuestion() {
		// wenn es die gleiche Flashcard ist, gleiches Fragment nehmen
		if (mCurrentFlashcardId == null || !mCurrentFlashcardId.equals(mCurrentFlashcard.getIdentifier()) || mQuestionFragment == null) {
			if (mAnswerFragment != null)
				((CourseUnitSectionFragment)mAnswerFragment).setShadow();

			final Bundle arguments = new Bundle();
			mQuestionFragment = new CourseUnitSectionFragment();
			arguments.putInt("section_number", mCourseFlashCards.getCards().indexOf(mCurrentFlashcard));
			arguments.putString("module_id", mCourseFlashCards.getModuleId());
			arguments.putString("module_sub_id", "question");
			mQuestionFragment.setArguments(arguments);
			mCurrentFlashcardId = mCurrentFlashcard.getIdentifier();

			getSupportFragmentManager().beginTransaction().
					setCustomAnimations(R.anim.card_do_nothing, R.anim.card_slide_out).
					replace(R.id.container_flashcard, mQuestionFragment).
							commit();
		}
		else {
			getSupportFragmentManager().beginTransaction().
					setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out).
					replace(R.id.container_flashcard, mQuestionFragment).
							commit();
		}

		initPageDelayed(mQuestionFragment);
		mCurrentFragmentIsQuestionOrNoMoreCards = true;
		mViewAnswer.setVisibility(View.GONE);
		// The rating row hides at once, and the show-answer button returns after the flip delay.
		changeDelayed(mViewShowAnswer, View.VISIBLE);
	}

	public void GoOnLearning(View view) {
		// Switching to kSwot before fetching makes getNextCard pick the card in that mode; the
		// no-more-cards page is then replaced through showQuestion.
		mCourseFlashCards.setLearningMode(CourseFlashCards.LearningMode.kSwot);
		setNextCard();
		showQuestion();
	}

	public void ResetIntervalls(View view) {
		// Nothing changes unless the user confirms; the cancel button only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(it.dratetra.iacademy.R.string.message_reset_learn_progress)
				.setPositiveButton(it.dratetra.iacademy.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mCourseFlashCards.resetCards(CourseFlashCardsViewController.this);
						// After resetting the cards, the module is marked touched again and the
						// reset is stored locally as a user action stamped with the current UTC
						// time in milliseconds.
						Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(UserData.ModuleState.kTouched, mCourseFlashCards.getModuleId(), mCourseFlashCards.getIdentifier(), true);
						UserActionDataAccess userActionDataAccess = new UserActionDataAccess(App.getContext().getContentResolver());
						userActionDataAccess.saveUserAction(mCourseFlashCards.getCourseIdentifer(), mCourseFlashCards.getBuildIdentfier(), mCourseFlashCards.getIdentifier(), UserActionDataAccess.CourseAction.CourseFlashCardReset.ordinal(), DateTimeUtils.getUTCDateTimeStringWithMillis(System.currentTimeMillis()), UserActionDataAccess.ChangeState.CS_NEW, null);
						// Only registered users get a SendReversibleUserActions task queued; for
						// unregistered users the action stays local.
						if (!App.getCurrentUser().isUnregistered())
							Globals.getUpdateManager().addTask(UpdateManager.UpdateTask.SendReversibleUserActions);
						setNextCard();
						showQuestion();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				})
				.show();
	}

	public void setBackgroundImage(View view, String moduleId) {
		float displayHeight = Utilities.getDisplayHeight(this);
		float displayWidth = Utilities.getDisplayWidth(this);
		// The smaller of the two ratios keeps the image within a 1024 by 704 reference area. For a
		// 1280 by 800 display the ratios are 1.25 and about 1.136, so a 512 by 352 image becomes
		// 581 by 400 px.
		float minScale = Math.min(displayWidth/1024.0f, displayHeight/704.0f);
		CourseBackgroundImageHolder courseBackgroundImageHolder = (CourseBackgroundImageHolder) Globals.getCurrentCourseDocument().getCourseData().GetModuleById(moduleId);
		// Nothing is shown if the module has no image name or the file fails to decode.
		if (Utilities.isNotNullNotEmptyNotWhiteSpace(courseBackgroundImageHolder.getBackgroundImage())) {
			Bitmap bitmap = BitmapFactoryUtils.decodeFile(new File(Globals.getCurrentCourseInfo().getFileURL() + courseBackgroundImageHolder.getBackgroundImage()).getAbsolutePath());
			if (bitmap != null) {
				ImageView imageView = (ImageView) view.findViewById(R.id.background_image);
				imageView.setImageBitmap(bitmap);
				RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				relativeLayoutParams.width = (int) (courseBackgroundImageHolder.getBackgroundImageWidth() * minScale);
				relativeLayoutParams.height = (int) (courseBackgroundImageHolder.getBackgroundImageHeight() * minScale);
				// Each layout value pins the image to one of nine positions; Old is placed the
				// same as Centered.
				switch (courseBackgroundImageHolder.getBackgroundLayout()) {
					case UpperRight:
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						break;
					case Upper:
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						break;
					case UpperLeft:
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						break;
					case Right:
						relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						break;
					case Centered:
						relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
						relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						break;
					case Old:
						relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
						relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						break;
					case Left:
						relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						break;
					case BottomLeft:
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						break;
					case Bottom:
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						break;
					case BottomRight:
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						break;
				}
			}
		}
	}
}
