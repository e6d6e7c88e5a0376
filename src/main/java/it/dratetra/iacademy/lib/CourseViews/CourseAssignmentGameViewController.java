/*
 * Runs a drag-and-drop assignment game on a 1024-by-704 design space (a 64-unit title bar over 640
 * content units) scaled onto the display. onCreate loads the game named by the intent's "item_id"
 * extra, sizes its background and places each token view at its default position. Touching a token
 * starts a drag with the view as local state, and the main layout's drag listener snaps the drop
 * to the nearest target or leaves it at the drop point. onEvaluateClick marks each token and
 * records completion when all are right; onResetClick sends them home. All pixel positions rely on
 * the shared mScreenScale, mHorOffset and mVertOffset.
 */
package it.dratetra.iacademy.lib.CourseViews;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssignmentGame;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssignmentGameToken;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.util.SystemUiHider;
import it.dratetra.iacademy.util.SystemUiHiderBase;

import java.io.File;

public class CourseAssignmentGameViewController extends ActivityEx {
	/**
	 * Factor by which the drag shadow is drawn larger than the dragged token;
	 * ScaledDragShadowBuilder uses it for both the shadow size and its centred touch point.
	 */
	private static float SCALE_FACTOR_DRAGSHADOW = 1.2f;
	
	/**
	 * Pixels per design unit. It starts as the smaller of width/1024 and height/704 so the whole
	 * design fits, and onCreate replaces it with the content height divided by 640 when the
	 * background is 16:10 or wider. Every later conversion of token positions, margins and sizes
	 * depends on it.
	 */
	private float mScreenScale;
	/**
	 * Horizontal shift, in design units, added to every x position so the 1024-unit-wide design is
	 * centred on wider screens; onCreate derives it from the display and the background image.
	 */
	private int mHorOffset = 0;
	/**
	 * Vertical shift in design units; nothing in this class changes it from 0, but it is added to
	 * each y position alongside mHorOffset.
	 */
	private int mVertOffset = 0;
    /**
     * Set by onEvaluateClick and cleared by onResetClick; while set, evaluation is not repeated
     * and the token touch listener starts no drags.
     */
    private Boolean mEvaluated;
	
    private CourseAssignmentGame mAssignmentGame;
    
    private SystemUiHider mSystemUiHider;
    
    /**
     * Feedback text view kept after its animation ends, so onResetClick can remove it from the
     * main layout.
     */
    private TextView mAnimationTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_assignment_game_view_controller);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(Globals.getCurrentCourseDocument().getCourseData().getWindowTitle());
		
		// The module id comes from the launching intent; the cast below requires the module with
		// that id to be a CourseAssignmentGame.
		String assignmentGameId = getIntent().getExtras().getString("item_id");
		
		mAssignmentGame = (CourseAssignmentGame) Globals.getCurrentCourseDocument().getCourseData().GetModuleById(assignmentGameId);
		mEvaluated = false;
		
		int displayHeight = Utilities.getDisplayHeight(this);
		int displayWidth = Utilities.getDisplayWidth(this);
				
		// Example: a 1024x704 display gives min(1.0, 1.0) = 1, while 2048x1536 gives min(2.0,
		// 2.18) = 2, so the design is limited by width there.
		mScreenScale = Math.min((float) displayWidth / 1024, (float) displayHeight / 704);
		
		final View contentView = findViewById(R.id.mainLayout);
		// The main layout is the drop target; its listener, built with isTarget true, repositions
		// the dropped token.
		contentView.setOnDragListener(new GameTokenDragListener(true));
		
		mSystemUiHider = SystemUiHiderBase.getInstance(this, contentView, Globals.HIDER_FLAGS);
		mSystemUiHider.setup();
		// Whenever the system UI becomes visible, a hide is scheduled again, so the bars vanish
		// after the auto-hide delay.
		mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			@Override
			public void onVisibilityChange(boolean visible) {
				if (visible) {
					delayedHide(Globals.AUTO_HIDE_DELAY_MILLIS);
				}
			}
		});
		
		// Touches on empty background are consumed; a press above Globals.ShowActionBarTouchAera
		// pixels from the top brings the system UI back.
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v,MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (event.getY() < Globals.ShowActionBarTouchAera) {
						mSystemUiHider.show();
					}
				}
				return true;
			}
		});
		
		ImageView imageView = (ImageView) findViewById(R.id.game_image);
		RelativeLayout contentLayout_game = (RelativeLayout) findViewById(R.id.game_content_area);

		File image_url = new File(Globals.getCurrentCourseInfo().getFileURL() + mAssignmentGame.getBackgroundImage());
		// The background is decoded through Utilities.decodeFile with half the display size as
		// arguments; a null bitmap skips the sizing branches and keeps the 16:10 defaults set
		// below.
		Bitmap bitmap = Utilities.decodeFile(image_url, displayWidth / 2, displayHeight / 2);
		
		// initial aspect ratio = 16:10:
		mHorOffset = (int) ((((double) displayWidth / (displayHeight - (64 * mScreenScale))) * 640.0 * mScreenScale - 1024 * mScreenScale) / 2 / mScreenScale);
		// The mHorOffset computed above centres a 16:10 area: the width a 640-unit-tall content
		// area of this display holds, minus 1024, halved. Example: 1408x704 at scale 1 gives
		// 1408/640 * 640 - 1024 = 384, so the offset is 192 units.
		int newWidth = (int) (1024 * mScreenScale);
		int newHeight = displayHeight - (int) (64 * mScreenScale);
		
		// Three cases follow, picked by the background's aspect ratio. Narrower than 16:10: the
		// image is 1024 units wide, its height follows, and the offset just centres 1024 units.
		// Wider than the display's content area: the image fills the content height and may run
		// past the sides. Otherwise, 16:10 or wider but narrower than the screen, it also fills
		// the content height. In the last two cases mScreenScale becomes newHeight / 640, so 640
		// design units span the full content height.
		if (bitmap != null) {			
			newWidth = (int) (bitmap.getWidth() * mScreenScale);
			ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams(); 
			if ((double)bitmap.getWidth() / (double)bitmap.getHeight() < 1.6f) {
				newWidth = (int) ((1024 * mScreenScale));
				newHeight = (newWidth * bitmap.getHeight())/ bitmap.getWidth();
				mHorOffset = (int) ((displayWidth - 1024 * mScreenScale) / 2 / mScreenScale);
				// When the screen is taller than 64 + 640 scaled units, half the surplus becomes a
				// negative top margin on the image. Example: 1024x900 at scale 1 leaves 836 - 640
				// = 196, so the image moves up by 98 px.
				float verticalSpace = displayHeight - (64  * mScreenScale);
				if (verticalSpace > (640.0f  * mScreenScale)) {
					verticalSpace = displayHeight - (64  * mScreenScale) - (640.0f  * mScreenScale);
					verticalSpace = verticalSpace / 2;
					layout.setMargins(0, -(int) verticalSpace, 0, 0);
				}
			} else if ( (double)bitmap.getWidth() / (double)bitmap.getHeight() > (double)displayWidth / (displayHeight - (64  * mScreenScale)) ) {
				newWidth = (int) (((displayHeight - (64  * mScreenScale)) * bitmap.getWidth())/ bitmap.getHeight());
				mScreenScale = newHeight /  640.0f;
			} else if ((double) bitmap.getWidth() / (double) bitmap.getHeight() >= 1.6f) { 
				newWidth = (int) (((displayHeight - (64  * mScreenScale)) * bitmap.getWidth())/ bitmap.getHeight());
				mScreenScale = newHeight / 640.0f;
			}
			
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			layout.width = newWidth;
			layout.height = newHeight;
			
			imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true));
		} 
		
		// Horizontales Padding berechnen
		int horizontalPadding = Math.max(0, (displayWidth - newWidth) / 2);
			
		// horizontalPadding above is half the width not covered by the image, never negative; the
		// game area starts below the 64-unit title bar, scaled with the possibly updated
		// mScreenScale.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, (int) (64 * mScreenScale), 0, 0);
		contentLayout_game.setLayoutParams(layoutParams);
			
		// Titel setzen
		TextView titleTextView = (TextView) findViewById(R.id.titleText);
		titleTextView.setText(mAssignmentGame.getTitle());
		
		titleTextView.setBackgroundColor(Globals.getCurrentCourseDocument().getCourseData().getSpotColor1());
		titleTextView.setTextSize(Utilities.getFontSize(38, mScreenScale)) ;
		titleTextView.setPadding((int) (20 * mScreenScale), (int) (5 * mScreenScale), 0, 0);
		
		ViewGroup.LayoutParams titleTextViewLayout = titleTextView.getLayoutParams();
		titleTextViewLayout.height = (int) (64 * mScreenScale);
		titleTextViewLayout.width = newWidth;
		
		int marginLeft = 0;
		int marginRight = 0;
		// marginLeft and marginRight bound, in design units, the x range visible on screen: 1024
		// units centred within displayWidth / mScreenScale. Example: a 1280 px display at scale
		// 1.6 shows 800 units, giving the range 112 to 912.
		marginLeft = (int) ((1024 - (double)displayWidth / mScreenScale) / 2);
		marginRight = (int) ((1024 + (double)displayWidth / mScreenScale) / 2);
		
		int incompatibleCount = 0;
		
		// One ImageView per token is added to the game area; the view's tag holds the token and
		// the token's tag holds the view, which is how onEvaluateClick, onResetClick and the drop
		// handler reach one from the other.
		for (int i = 0; i < mAssignmentGame.Tokens.size(); i++) {
			ImageView tokenImageView = new ImageView(getBaseContext());
			
			tokenImageView.setId(Utilities.generateViewId());
			tokenImageView.setTag(mAssignmentGame.Tokens.get(i));
			
			File buttonImage_url = new File(Globals.getCurrentCourseInfo().getFileURL() + mAssignmentGame.Tokens.get(i).getButtonImage());

			Bitmap buttonimage = Utilities.decodeFile(buttonImage_url, displayWidth / 2, displayHeight / 2);
			
			// A size of 0 or less in the course data falls back to the decoded bitmap's size, or
			// to 0 when the image is missing or undecodable.
			int btnWidth =  mAssignmentGame.Tokens.get(i).getTokenWidth() > 0 ? mAssignmentGame.Tokens.get(i).getTokenWidth() : buttonimage != null ? buttonimage.getWidth() : 0;
			int btnHeight = mAssignmentGame.Tokens.get(i).getTokenHeight() > 0 ? mAssignmentGame.Tokens.get(i).getTokenHeight() : buttonimage != null ? buttonimage.getHeight() : 0;				
			
			RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams((int) (btnWidth * mScreenScale), (int) (btnHeight * mScreenScale));
			// The margins put the token's centre at its default position: half the token size is
			// subtracted before offset and scale are applied. Example: x = 300, width 100, offset
			// 0, scale 2 gives a left margin of (300 - 50) * 2 = 500 px.
			btnLayout.setMargins((int) (mScreenScale * (mAssignmentGame.Tokens.get(i).getDefaultPosition().x - btnWidth / 2 + mHorOffset)), (int) (mScreenScale * (mAssignmentGame.Tokens.get(i).getDefaultPosition().y - btnHeight / 2 + mVertOffset)), 0, 0);
			
			// A token counts as incompatible when its default or target x lies outside the visible
			// range; a single toast after the loop reports any such tokens.
			if (mAssignmentGame.Tokens.get(i).getDefaultPosition().x < marginLeft || mAssignmentGame.Tokens.get(i).getDefaultPosition().x > marginRight	|| mAssignmentGame.Tokens.get(i).getTargetPosition().x < marginLeft || mAssignmentGame.Tokens.get(i).getTargetPosition().x > marginRight ) {
				incompatibleCount++;
			}
					
			tokenImageView.setLayoutParams(btnLayout);
			tokenImageView.setImageBitmap(buttonimage);
			
			tokenImageView.setOnTouchListener(new GameViewControllerTouchListener());
			
			contentLayout_game.addView(tokenImageView);
			mAssignmentGame.Tokens.get(i).setTag(tokenImageView);
			
		}
		
		if (incompatibleCount > 0) {
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.game_not_compatible),Toast.LENGTH_LONG).show();			
		}
		/* Bei kleinen Displays Buttons nach unten schieben */
		int buttonWidthHeight = Math.max((int) (64 * mScreenScale), Utilities.getPxFromMM(6.0)); 
		
		// Both buttons are square, at least 64 design units and at least the 6 mm pixel size from
		// Utilities.getPxFromMM, and are inset from the sides by horizontalPadding so they stay
		// over the image.
		ImageButton button_reset = (ImageButton)findViewById(R.id.button_reset);
		
		Bitmap resetBitmap = Utilities.getBitmapFromRessource(R.drawable.arrow_back, "game");
		if (resetBitmap != null) {button_reset.setImageBitmap(resetBitmap);};
		
		RelativeLayout.LayoutParams buttonResetLayout = (RelativeLayout.LayoutParams) button_reset.getLayoutParams();
		buttonResetLayout.width = buttonWidthHeight;
		buttonResetLayout.height = buttonWidthHeight;
		buttonResetLayout.setMargins((int) ((App.mPhoneMode ? 5 : 30) * mScreenScale) + horizontalPadding , 0, 0, (int) (5 * mScreenScale));

		
		// In phone mode the button is pinned to the parent bottom with its ABOVE rule cleared, and
		// its caption is hidden.
		if (App.mPhoneMode) {
			buttonResetLayout.addRule(RelativeLayout.ABOVE, 0);
			buttonResetLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			findViewById(R.id.text_reset).setVisibility(View.GONE); 			
		}
		
		ImageButton button_evaluate = (ImageButton)findViewById(R.id.button_evaluate);
	
		Bitmap evaluateBitmap = Utilities.getBitmapFromRessource(R.drawable.arrow_right, "game");
		if (evaluateBitmap != null) {button_evaluate.setImageBitmap(evaluateBitmap);};
		
		RelativeLayout.LayoutParams buttonEvaluateLayout = (RelativeLayout.LayoutParams) button_evaluate.getLayoutParams();
		buttonEvaluateLayout.width = buttonWidthHeight;
		buttonEvaluateLayout.height = buttonWidthHeight;
		buttonEvaluateLayout.setMargins(0, 0, (int) ((App.mPhoneMode ? 5 : 30 )* mScreenScale) + horizontalPadding , (int) (5 * mScreenScale));
		
		
		if (App.mPhoneMode) {
			buttonEvaluateLayout.addRule(RelativeLayout.ABOVE, 0);
			buttonEvaluateLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			findViewById(R.id.text_evaluate).setVisibility(View.GONE); 	
		} else  {
			// Outside phone mode the captions get margins that follow the button insets, including
			// horizontalPadding.
			TextView textReset = (TextView) findViewById(R.id.text_reset);
			RelativeLayout.LayoutParams textLayoutReset = (RelativeLayout.LayoutParams) textReset.getLayoutParams();
			textLayoutReset.setMargins((int) (20 * mScreenScale) + horizontalPadding,0,0,(int) (10 * mScreenScale));
			
			TextView textEvaluate = (TextView) findViewById(R.id.text_evaluate);
			RelativeLayout.LayoutParams textLayoutEvaluate = (RelativeLayout.LayoutParams) textEvaluate.getLayoutParams();
			textLayoutEvaluate.setMargins(0,0, (int) (20 * mScreenScale) + horizontalPadding,(int) (10 * mScreenScale));
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The first hide after creation uses its own initial delay instead of the auto-hide delay.
		delayedHide(Globals.InitialActionBarHideDelay);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.course_assignment_game_view_controller, menu);
		
		// The email feedback item is offered only when the course data holds valid email settings.
		if(!Globals.getCurrentCourseDocument().getCourseData().HasValidEmailData()) {
			menu.removeItem(R.id.action_email);	
		}
		
		onConfigureOptionsMenu(menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Up navigation closes the game, the email item sends feedback mail, and other items go to
	    // ActivityEx.
	    if (android.R.id.home == item.getItemId()) {
			finish();
		} else if (R.id.action_email == item.getItemId()) {
           Utilities.SendFeedbackEmail(this);
		} else {
	        return super.onOptionsItemSelected(item);
		}
	    return true;
	}

	
	/**
	 * Handler for the evaluate button. It runs once until reset: it dims the button to alpha 90,
	 * adds a correct or incorrect icon to each token and, only if every token is correct, stores
	 * the module state kDone and starts AnimateSuper.
	 */
	public void onEvaluateClick(View view) {
		if (mEvaluated) {return;}
		mEvaluated = true;
		
		Utilities.SetAlphaToImageView( ((ImageButton) findViewById(R.id.button_evaluate)), 90);

		
		// Grafische Auswertung der Ergebnisse
		RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.game_content_area);
		
		Boolean allCorrect = true;
		
		for (int i = 0; i < mAssignmentGame.Tokens.size(); i++) {
			CourseAssignmentGameToken Token = mAssignmentGame.Tokens.get(i);
			ImageView imageView = (ImageView) Token.getTag();
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) imageView.getLayoutParams();	
			
			// A token is correct when its left and top margins are each within 2 px of the margins
			// that would centre it on its own target. Example: scale 1, target x 400, width 100
			// gives an expected left margin of 350, so 348 to 352 pass. Because drops snap to the
			// nearest target of any token, a token snapped to another token's target fails unless
			// both targets coincide.
			Boolean isCorrect =  Math.abs(((int) (mScreenScale * (Token.getTargetPosition().x + mHorOffset)) - imageView.getMeasuredWidth() / 2) - layout.leftMargin) < 3 &&
					(Math.abs(((int) (mScreenScale * (Token.getTargetPosition().y + mVertOffset)) - imageView.getMeasuredHeight() / 2) - layout.topMargin) < 3);
			
			ImageView correctImageView = new ImageView(getBaseContext());
			if (isCorrect) {
				Bitmap correctBitmap = Utilities.getBitmapFromRessource(R.drawable.status_correct, "game");
				if (correctBitmap != null) {correctImageView.setImageBitmap(correctBitmap);};
			} else {
				Bitmap incorrectBitmap = Utilities.getBitmapFromRessource(R.drawable.status_incorrect, "game");
				if (incorrectBitmap != null) {correctImageView.setImageBitmap(incorrectBitmap);};
				allCorrect = false;
			}
			
			// The 45-unit status icon overlaps the token's top-right corner, 30 units in from its
			// right edge and 10 units above it. These icons carry no tag, which onResetClick
			// relies on to remove them.
			RelativeLayout.LayoutParams correctImageViewLayout = new RelativeLayout.LayoutParams((int) (45 * mScreenScale), (int) (45 * mScreenScale));
			correctImageViewLayout.setMargins(layout.leftMargin + imageView.getMeasuredWidth() - (int) (30 * mScreenScale), layout.topMargin - (int) (10 * mScreenScale), 0, 0);
			
			correctImageView.setLayoutParams(correctImageViewLayout);
			
			contentLayout.addView(correctImageView);
		}
		
		if (allCorrect) {
			Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(UserData.ModuleState.kDone, mAssignmentGame.getModuleId(), mAssignmentGame.getIdentifier());
			AnimateSuper();
		}
	}
	
	/**
	 * Shows the game's feedback text with a happy image on its left, centred in the main layout,
	 * and plays the animation_super animation on it.
	 */
	public void AnimateSuper() {
		final TextView textview = new TextView(getBaseContext());
		textview.setText(mAssignmentGame.getFeedBackText());
		textview.setMaxLines(1);
		textview.setGravity(Gravity.CENTER_VERTICAL);
		textview.setCompoundDrawablePadding(Utilities.dpToPx(10));
		textview.setTextColor(Color.DKGRAY);
			
		int fontSize = 130;
		// For text other than "SUPER!", the size drops from 130 in steps of 10 until 1.1 times the
		// measured text width fits a quarter of the display width, stopping at 30. Example: a text
		// that fails at 120 and fits at 110 uses 110; one too wide at every size ends at 30 and
		// may take two lines. "SUPER!" is set at 120.
		if (!mAssignmentGame.getFeedBackText().equals("SUPER!")) {						
			int maxWidth = Utilities.getDisplayWidth(this) / 4;
			while (true) {
				fontSize = fontSize - 10;
				int textWidth = (int)(1.1 * Utilities.getTextWidth(mAssignmentGame.getFeedBackText(), fontSize, Typeface.create("Helvetica",Typeface.BOLD)));
				if (textWidth > maxWidth) {
					if (fontSize > 30) {
						continue;
					}
				} 
				break;
			}
			if (fontSize == 30) {
				textview.setMaxLines(2);
			}
		} else {
			fontSize = 120;
		}
		
		textview.setTextSize(fontSize);
		
		RelativeLayout.LayoutParams textViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textViewParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		textview.setLayoutParams(textViewParam);
		
		// The result image is requested at 128 with the display density, and its bounds are set
		// explicitly because setCompoundDrawables draws a drawable at its bounds.
		Bitmap resultBitmap = Utilities.getScaledRessourceBitmap(R.drawable.result_happy, 128, getResources().getDisplayMetrics().density, "game", true );
		Drawable resultImage = new BitmapDrawable(resultBitmap);
		resultImage.setBounds(0, 0, (int) (128 * getResources().getDisplayMetrics().density), (int) (128 * getResources().getDisplayMetrics().density));
	    textview.setCompoundDrawables(resultImage, null, null, null);
	    
		RelativeLayout layout  = (RelativeLayout) findViewById(R.id.mainLayout);
		layout.addView(textview);
		
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_super);
		
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
			      if (textview != null) {
		              // Clean up.
			    	  textview.clearAnimation();
			    	  textview.setVisibility(View.GONE);
			          mAnimationTextView = textview;
			       }
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		
		textview.startAnimation(animation); 
	}
	
	/**
	 * Handler for the reset button: clears the evaluated state, restores full alpha on the
	 * evaluate button, animates every token back to its default position, then removes the status
	 * icons and any finished feedback text.
	 */
	public void onResetClick(View view) {
		mEvaluated = false;
		
		Utilities.SetAlphaToImageView(((ImageButton) findViewById(R.id.button_evaluate)), 255);
		
		RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.game_content_area);
		
		for (int i = 0; i < mAssignmentGame.Tokens.size(); i++) {
			
			final View viewToAnimate = (ImageView) mAssignmentGame.Tokens.get(i).getTag();
			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewToAnimate.getLayoutParams();
			final int oldLeftMargin = layoutParams.leftMargin;
			final int oldTopMargin = layoutParams.topMargin;
			// Target margins use the same centring formula as onCreate, but with the view's
			// measured size. Each frame of the 1000 ms animation moves both margins from old to
			// new in proportion to interpolatedTime, which comes from the
			// AnticipateOvershootInterpolator set below.
			final int newLeftMargin = (int) (mScreenScale * (mAssignmentGame.Tokens.get(i).getDefaultPosition().x + mHorOffset) - viewToAnimate.getMeasuredWidth() / 2);
			final int newTopMargin = (int) (mScreenScale * (mAssignmentGame.Tokens.get(i).getDefaultPosition().y + mVertOffset) - viewToAnimate.getMeasuredHeight() / 2);
			
			Animation animation = new Animation() {
			    @Override
			    protected void applyTransformation(float interpolatedTime, Transformation t) {
			       RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) viewToAnimate.getLayoutParams();
			       currentParams.leftMargin = (int) (oldLeftMargin + (newLeftMargin - oldLeftMargin) * interpolatedTime);
			       currentParams.topMargin = (int) (oldTopMargin + (newTopMargin - oldTopMargin) * interpolatedTime);
			       viewToAnimate.setLayoutParams(currentParams);		        
			    }
			};
			// A drag start hides the dragged token, so visibility is restored here as well before
			// it moves.
			viewToAnimate.setVisibility(View.VISIBLE);
			animation.setDuration(1000);
			animation.setInterpolator(new AnticipateOvershootInterpolator(0.0f, 0.7f));
			viewToAnimate.startAnimation(animation);
		}
		
		// Iterating backwards keeps the indexes of unvisited children valid while removing. Only
		// untagged plain ImageViews go, so status icons are removed while token views, tagged with
		// their token, stay; the background image and image buttons are excluded explicitly.
		for (int i = contentLayout.getChildCount() - 1 ; i >= 0 ; i--) {
			View v = contentLayout.getChildAt(i);
			if ((v instanceof ImageView) && (v.getTag() == null) && v.getId() != R.id.game_image && !(v instanceof ImageButton)) {
				contentLayout.removeViewAt(i);
			}
		}
		if (mAnimationTextView != null) {
			RelativeLayout layout  = (RelativeLayout) findViewById(R.id.mainLayout);
			layout.removeView(mAnimationTextView);
			mAnimationTextView = null;
		}
	}
	
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mSystemUiHider.hide();
		}
	};
	/**
	 * Only one hide is pending at a time: any scheduled run of mHideRunnable is cancelled before
	 * it is posted again.
	 */
	private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}
	
	
	/**
	 * Drag listener for the main layout. It returns true for every event, which keeps it receiving
	 * the events of a drag after ACTION_DRAG_STARTED; the dragged token comes from the event's
	 * local state, as passed to startDrag by the token touch listener.
	 */
	class GameTokenDragListener implements View.OnDragListener {
		Drawable normalShape = getResources().getDrawable(R.drawable.shape);
	    Drawable enterShape = getResources().getDrawable(R.drawable.shape_droptarget);
	    
        Boolean mIsTarget;
        
		public GameTokenDragListener(boolean isTarget) {
			super();
			this.mIsTarget = isTarget;
		}

		@Override
		public boolean onDrag(View v, DragEvent e) {
        	
			switch (e.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				// The dragged token is hidden when the drag starts so only the shadow shows;
				// ACTION_DRAG_EXITED and ACTION_DRAG_ENDED make it visible again.
				View dragStartedView = (View) e.getLocalState();;
				dragStartedView.setVisibility(View.INVISIBLE);
				break;

			case DragEvent.ACTION_DROP:
				View view = (View) e.getLocalState();
				
				if (view != null && mIsTarget) {
					RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.game_content_area);
					
					// The drop point is moved into game-area coordinates and clamped so the
					// token's centre stays at least half its size from the left and top edges and
					// no further than the layout size minus half the token size on the right and
					// bottom.
					int left = contentLayout.getLeft();
					int top = contentLayout.getTop();
					
					int maxX = contentLayout.getMeasuredWidth() - view.getMeasuredWidth() / 2;
					int maxY = contentLayout.getMeasuredHeight() -  view.getMeasuredHeight() / 2;
        			 
        			// range is compared with a squared pixel distance, so the snap radius is its
        			// square root; for a range of 6000, a drop within about 77 px of a target
        			// snaps.
        			double range = mScreenScale * Utilities.dpToPx(3000);
					
					RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) view.getLayoutParams();
					
        			 int xPos = Math.min(Math.max(view.getMeasuredWidth() / 2 , ((int) e.getX() - left)),maxX);
					 int yPos = Math.min(Math.max(view.getMeasuredHeight() / 2, ((int) e.getY() - top)),maxY);
        			
        			// The nearest target among all tokens' targets is found by squared distance; a
        			// target only wins when its squared distance is below the starting 1000000,
        			// that is within 1000 px.
        			double distance = 1000000;
        			int nearestPosition = -1;
        			for (int i = 0; i < mAssignmentGame.Tokens.size(); i++) {
        				int x0 = (int) (mScreenScale * (mAssignmentGame.Tokens.get(i).getTargetPosition().x + mHorOffset));
        				int y0 = (int) (mScreenScale * (mAssignmentGame.Tokens.get(i).getTargetPosition().y + mVertOffset));
        				
        				int dx = x0 - xPos;
        				int dy = y0 - yPos;
        				int length = dx * dx + dy * dy;
        				if (length < distance) {
        					distance = length;
        					nearestPosition = i;
        				} 
        			}
        			
 					// Wenn in Reichweite, dann an Zielposition anzeigen, sonst an der Ablageposition
	        		 if (distance < range) {
	        			 // Within range the token is centred on that target; otherwise it is
	        			 // centred on the clamped drop point.
	        			 layoutParams.setMargins((int) (mScreenScale * (mAssignmentGame.Tokens.get(nearestPosition).getTargetPosition().x + mHorOffset) - view.getMeasuredWidth() / 2), (int) (mScreenScale * (mAssignmentGame.Tokens.get(nearestPosition).getTargetPosition().y + mVertOffset) - view.getMeasuredHeight() / 2), 0, 0);
	        		 } else { 
	        			 layoutParams.setMargins(xPos - view.getMeasuredWidth() / 2, yPos - view.getMeasuredHeight() / 2, 0, 0);
	        		 }
        			 
	                 view.setLayoutParams(layoutParams);
				}    
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				View exitedView = (View) e.getLocalState();
				exitedView.setVisibility(View.VISIBLE);
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				View droppedView = (View) e.getLocalState();
				if (droppedView != null) {
					droppedView.setVisibility(View.VISIBLE);
					}
				break;
			default:
				break;
			}
			return true;
		}
		
	}

	/**
	 * Drag shadow 1.2 times the token's measured size: the canvas is scaled before the default
	 * drawing, and the touch point is the shadow's centre so the finger holds the middle of the
	 * token.
	 */
	class ScaledDragShadowBuilder extends View.DragShadowBuilder {
		private View mView;

		public ScaledDragShadowBuilder(View v) {
			super(v);
			mView = v;
        }
		 
        @Override
        public void onDrawShadow(Canvas canvas) {
                canvas.scale(SCALE_FACTOR_DRAGSHADOW, SCALE_FACTOR_DRAGSHADOW);
                super.onDrawShadow(canvas);
        }
        
        @Override
		public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {            
             shadowSize.set((int)(mView.getMeasuredWidth() *  SCALE_FACTOR_DRAGSHADOW), (int)(mView.getMeasuredHeight() *  SCALE_FACTOR_DRAGSHADOW));
             shadowTouchPoint.set((int)(mView.getMeasuredWidth() * SCALE_FACTOR_DRAGSHADOW/2f), (int)(mView.getMeasuredHeight() * SCALE_FACTOR_DRAGSHADOW/2f));
	    }
	}
	
	/**
	 * Starts a drag on ACTION_DOWN unless the game has been evaluated, passing the token view as
	 * local state with an empty plain-text ClipData; other events return false and are not
	 * consumed.
	 */
	private final class GameViewControllerTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN && !mEvaluated) {
		        ClipData data = ClipData.newPlainText("", "");
		        
				View.DragShadowBuilder shadowBuilder = new ScaledDragShadowBuilder(view);
		        view.startDrag(data, shadowBuilder, view, 0);
		        return true;
		    }
		    return false;
		}
	}
}
