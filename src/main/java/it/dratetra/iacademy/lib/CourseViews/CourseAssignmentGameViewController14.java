/*
 * Runs a drag-and-drop assignment game: token images are laid out over a background on a 1024×704
 * base area that is scaled to fit the screen, and the user drags them onto target positions.
 * onCreate loads the game module named by the "item_id" extra and computes mScreenScale. It then
 * builds one ImageView per token and links each view and its token through each other's tags. A
 * touch on a token starts a system drag, and the drag listener on the root layout moves the
 * dropped token, snapping it to the nearest target when close enough. onEvaluateClick checks every
 * token against its own target, adds right/wrong marks and, if all are right, marks the module
 * done and plays a "SUPER!" animation. onResetClick animates the tokens back and clears marks and
 * animation, while mEvaluated blocks dragging between the two.
 */
package it.dratetra.iacademy.lib.CourseViews;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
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

import androidx.appcompat.app.ActionBar;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssignmentGame;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssignmentGameToken;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.util.BitmapFactoryUtils;
import it.dratetra.iacademy.util.SystemUiHider;
import it.dratetra.iacademy.util.SystemUiHiderBase;

import java.io.File;

public class CourseAssignmentGameViewController14 extends ActivityEx {

	/**
	 * Game module shown by this screen; its Tokens list drives layout, drop snapping, evaluation
	 * and reset, each token holding its ImageView in its tag.
	 */
	private CourseAssignmentGame mAssignmentGame;

    private SystemUiHider mSystemUiHider;
	
	/**
	 * Set by onEvaluateClick and cleared by onResetClick; while true, evaluation returns early and
	 * tokens cannot be dragged.
	 */
	private Boolean mEvaluated;
	
	/**
	 * Holds the "SUPER!" view only after its animation has ended, so onResetClick can remove it
	 * from the root layout.
	 */
	private TextView mAnimationTextView;
	
	// scaling factor to scale the drag-shadow relative to the image
	private static float SCALE_FACTOR_DRAGSHADOW = 1.2f;
	
	/**
	 * Pixels per base unit of the 1024×704 layout; every position from the course data is
	 * multiplied by it before use as a margin or size.
	 */
	private float mScreenScale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_course_assignment_game_view_controller14);
		
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    
	    actionBar.setTitle(Globals.getCurrentCourseDocument().getCourseData().getWindowTitle());
	    
	    
		// The "item_id" extra must name a module of the course; the cast assumes that module is an
		// assignment game.
		mAssignmentGame = (CourseAssignmentGame)Globals.getCurrentCourseDocument().getCourseData().GetModuleById(getIntent().getExtras().getString("item_id"));
		
		mEvaluated = false;
		
		// The smaller ratio keeps the whole base area visible, e.g. a 2048×1536 display gives
		// min(2.0, 2.18) = 2.0.
		int displayHeight = Utilities.getDisplayHeight(this);
		
	    // determine the scale needed to fit the layout onto the screen, use the smallest
	    mScreenScale = Math.min(Utilities.getDisplayWidth(this) / 1024.0f, displayHeight / 704.0f);
		    
	    
	    // Set up a listener for drag events
	    View rootView = findViewById(R.id.mainLayout);
	    
	    // The whole root layout is the drop target, so a drop anywhere is handled; the listener
	    // converts the coordinates into the game area.
	    rootView.setOnDragListener(new GameTokenDragListener(true));
        final View contentView = rootView;
        
        

        // Set up an instance to control the system UI for this activity (different platforms work different)
        mSystemUiHider = SystemUiHiderBase.getInstance(this, contentView, Globals.HIDER_FLAGS);
        mSystemUiHider.setup();
        // Whenever the system UI becomes visible, a new hide is scheduled, so it disappears again
        // after the auto-hide delay.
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

        // Set up the user interaction to manually show or hide the system UI.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            
        	@Override
            public boolean onTouch(View view, MotionEvent event) { 
        		
        		if(event.getAction() == MotionEvent.ACTION_DOWN)
        		{
        			if(event.getY() < Globals.ShowActionBarTouchAera)
        				mSystemUiHider.show();
                }
        		// Every touch on the content is consumed; only a press near the top edge shows the
        		// system UI.
        		return true;
            }
        });
        
		ImageView gameImageView = (ImageView)findViewById(R.id.game_image);
	    RelativeLayout gameContentLayout = (RelativeLayout)findViewById(R.id.game_content_area);

	    // set the size of the game content area to the scaled base size
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(1024 * mScreenScale),(int)(704 * mScreenScale));
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Game area is the base size scaled and centred, giving token margins a fixed origin at
        // its top-left corner.
        gameContentLayout.setLayoutParams(layoutParams);
        
        
        
    	TextView titletext = (TextView) findViewById(R.id.titleText);
    	titletext.setText(mAssignmentGame.getTitle());
    	titletext.setBackgroundColor(Globals.getCurrentCourseDocument().getCourseData().getSpotColor1());
    		
	    titletext.setTextSize(Utilities.getFontSize(38, mScreenScale));
	    titletext.setPadding((int)(20 * mScreenScale), (int)(5 * mScreenScale), 0, 0);
	    titletext.getLayoutParams().height = (int) (64 * mScreenScale);
        
        // load background image

	    Bitmap bitmap = BitmapFactoryUtils.decodeFile(new File(Globals.getCurrentCourseInfo().getFileURL() + mAssignmentGame.getBackgroundImage()).getAbsolutePath());
        
	    if (bitmap != null)
	    {
	    	// Background pixels are scaled by the same factor as the token coordinates so tokens
	    	// and targets line up with the image.
	    	bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * mScreenScale), (int)(bitmap.getHeight() * mScreenScale), true);
	    	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)gameImageView.getLayoutParams();
            // Top margin of 64 base units matches the title bar height set above, so the image
            // starts below it.
            params.setMargins(0,  (int) (64 * mScreenScale), 0, 0);
            gameImageView.setImageBitmap(bitmap);
	    }
        
        for (int i=0; i<mAssignmentGame.Tokens.size(); i++)
        {
    		ImageView tokenImageView = new ImageView(this.getBaseContext());
    		
            // Set a unique ID for the ImageView
    		tokenImageView.setId(Utilities.generateViewId());
    		
    		// A non-null tag marks this view as a token; onResetClick relies on it to keep tokens
    		// and remove untagged result marks.
    		tokenImageView.setTag(mAssignmentGame.Tokens.get(i));
    		
    		// load image of token
    		Bitmap tokenBitmap = BitmapFactoryUtils.decodeFile(new File(Globals.getCurrentCourseInfo().getFileURL() + mAssignmentGame.Tokens.get(i).getButtonImage()).getAbsolutePath());
    		
    		// A missing or undecodable image gives an empty token of size 0 at its default position.
    		int tokenWidth = tokenBitmap != null ? tokenBitmap.getWidth() : 0;
    		int tokenHeight = tokenBitmap != null ? tokenBitmap.getHeight() : 0;
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(mScreenScale * tokenWidth), (int)(mScreenScale * tokenHeight));
    		// Centres the token on its default position, shifted up 44 base units; e.g. default
    		// (512, 400), image 100×60, scale 0.5 gives margins 231 and 163.
    		lp.setMargins((int)(mScreenScale * (mAssignmentGame.Tokens.get(i).getDefaultPosition().x - tokenWidth/2)), (int)(mScreenScale * (mAssignmentGame.Tokens.get(i).getDefaultPosition().y - 44 - tokenHeight/2)), 0, 0); 
            
            tokenImageView.setLayoutParams(lp);
            tokenImageView.setImageBitmap(tokenBitmap);  
            tokenImageView.setOnTouchListener(new GameViewControllerTouchListener());
            gameContentLayout.addView(tokenImageView);
            
            // Back link from token to view, read by onEvaluateClick and onResetClick to reach each
            // token's current margins.
            mAssignmentGame.Tokens.get(i).setTag(tokenImageView);
        }
        
        // size buttons according to size of phone
    	int minButtonEdge = (int)(64 * mScreenScale);

    	// Button edge is the larger of 64 scaled units and 6 mm, e.g. scale 0.5 gives 32 px, so a
    	// 6 mm size in px wins whenever it is bigger.
    	int desiredButtonEdge = Utilities.getPxFromMM(6.0);
    	
    	// use the larger of the scaled size and the desired physical size
    	int buttonEdge = Math.max(minButtonEdge, desiredButtonEdge);
    	
     	ImageButton resetButton = (ImageButton)findViewById(R.id.button_reset);
     	android.widget.RelativeLayout.LayoutParams rbLayoutParams = (android.widget.RelativeLayout.LayoutParams)resetButton.getLayoutParams();
     	rbLayoutParams.width = buttonEdge;
     	rbLayoutParams.height = buttonEdge;
    	
    	// make buttons less hight in case of phone mode
    	rbLayoutParams.setMargins((int)((App.mPhoneMode ? 5 : 30) * mScreenScale), 0, 0, (int) (5 * mScreenScale));
    	if(App.mPhoneMode)
    	{
    	    // Passing 0 as the anchor clears the ABOVE rule, so the button can be pinned to the
    	    // parent's bottom instead.
    	    rbLayoutParams.addRule(RelativeLayout.ABOVE, 0);
    	    rbLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	
        	TextView resetButtonTextView = (TextView)findViewById(R.id.text_reset);
        	resetButtonTextView.setVisibility(View.GONE);
    	}
     	
    	ImageButton evaluateButton = (ImageButton)findViewById(R.id.button_evaluate);
     	android.widget.RelativeLayout.LayoutParams ebLayoutParams = (android.widget.RelativeLayout.LayoutParams)evaluateButton.getLayoutParams();
     	ebLayoutParams.width = buttonEdge;
     	ebLayoutParams.height = buttonEdge;
    	
    	// make buttons less hight in case of phone mode
     	ebLayoutParams.setMargins(0, 0, (int)(((!App.mPhoneMode) ? 30 : 5) * mScreenScale), (int) (5 * mScreenScale));
    	if(App.mPhoneMode)
    	{
    		// Same change as for the reset button: drop the ABOVE rule, pin to the bottom, and
    		// hide the label.
    		ebLayoutParams.addRule(RelativeLayout.ABOVE, 0);
    		ebLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

    		TextView evaluateButtonTextView = (TextView)findViewById(R.id.text_evaluate);
    		evaluateButtonTextView.setVisibility(View.GONE);
    	}
    	else
    	{
    		TextView resetButtonTextView = (TextView)findViewById(R.id.text_reset);
    		// Only in non-phone mode are the labels shown, so only then are their margins scaled.
    		android.widget.RelativeLayout.LayoutParams btLayoutParams = (android.widget.RelativeLayout.LayoutParams)resetButtonTextView.getLayoutParams();
    		
    		// adjust margins of text
    		btLayoutParams.setMargins((int)(20 * mScreenScale), 0, 0, (int) (10 * mScreenScale));
    		
    		TextView evaluateButtonTextView = (TextView)findViewById(R.id.text_evaluate);
    		btLayoutParams = (android.widget.RelativeLayout.LayoutParams)evaluateButtonTextView.getLayoutParams();
    		
    		// adjust margins of text
    		btLayoutParams.setMargins(0, 0, (int)(20 * mScreenScale), (int) (10 * mScreenScale));
    	}
		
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
        getMenuInflater().inflate(R.menu.course_assignment_game_view_controller, menu);
    	
    	// remove email option if craetor email is not valid
        if(!Globals.getCurrentCourseDocument().getCourseData().HasValidEmailData())
        	menu.removeItem(R.id.action_email);
        
        onConfigureOptionsMenu(menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	int id = item.getItemId();
    	
    	if(android.R.id.home == id)
    	{
    		finish();
    	}
    	else if(R.id.action_email == id)
    	{
    		Utilities.SendFeedbackEmail(this);
    	}
    	else
            return super.onOptionsItemSelected(item);
    	
        // Returns true for the items handled here; others go to the superclass.
        return true;
    }
    
    public void onEvaluateClick(View view) {
        
    	// A second press before reset does nothing, so result marks are never added twice.
    	if(mEvaluated)
    		return;
    	
    	mEvaluated = true;
    	
    	// dim the evaluate button
    	Utilities.SetAlphaToImageView((ImageButton)findViewById(R.id.button_evaluate), 90);
    	
    	RelativeLayout gameContentLayout = (RelativeLayout)findViewById(R.id.game_content_area);

    	Boolean allRight = true;
    	
        for (int i=0; i<mAssignmentGame.Tokens.size(); i++)
        {
        	
        	CourseAssignmentGameToken token = mAssignmentGame.Tokens.get(i);
        	ImageView imageView = (ImageView)token.getTag();
        	
    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();

            // A token is right when its centre lies within 3 px of its own target on both axes;
            // e.g. scale 1, target x 300, width 80 gives expected left 260, so leftMargin 258
            // passes and 257 fails.
            Boolean right = (Math.abs((int) (mScreenScale * token.getTargetPosition().x) - imageView.getMeasuredWidth()/2 - lp.leftMargin) < 3) && (Math.abs((int) (mScreenScale * (token.getTargetPosition().y - 44)) - imageView.getMeasuredHeight()/2 - lp.topMargin) < 3);
           
    		// add result mark image
            ImageView pathImageView = new ImageView(this.getBaseContext());
    		
    		if(right)
    		{
			    pathImageView.setImageResource(R.drawable.right);
    		}
    		else
    		{
    			pathImageView.setImageResource(R.drawable.wrong);
    			allRight = false;
    		}
    		
    		android.widget.RelativeLayout.LayoutParams markLayoutParams = new RelativeLayout.LayoutParams((int)(mScreenScale * 45), (int)(mScreenScale * 45));
    		// Puts the mark over the token's top-right corner; e.g. scale 1, token left 100 and
    		// width 80 gives mark left 150 and top 10 px above the token.
    		markLayoutParams.setMargins(lp.leftMargin + imageView.getMeasuredWidth() - (int)(mScreenScale * 30), lp.topMargin - (int)(mScreenScale * 10), 0, 0);
    		
    		pathImageView.setLayoutParams(markLayoutParams);
	        gameContentLayout.addView(pathImageView);
        }
        
        
        // Only a fully correct layout stores the module as done; otherwise the marks stay until
        // reset.
        if(allRight)
        {
			Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(UserData.ModuleState.kDone, mAssignmentGame.getModuleId() , mAssignmentGame.getIdentifier());
			
			AnimateSuper();
        }
        
    }
	
	public void AnimateSuper(){
		
	    // Text view built in code, centred in the root layout, with the happy image drawn to its
	    // left.
	    final TextView animationTextView = new TextView(this.getBaseContext());
	    
	    animationTextView.setText("SUPER!");
	    animationTextView.setTextSize(120);
	    
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    lp.addRule(RelativeLayout.CENTER_IN_PARENT); 
	    
	    animationTextView.setLayoutParams(lp);
	    animationTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.result_happy, 0, 0, 0);
	    
		RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		rootLayout.addView(animationTextView);
	    
		Animation super_animation = AnimationUtils.loadAnimation(this, R.anim.animation_super);
		
		super_animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
		    public void onAnimationEnd(Animation animation) {
		    	
		    	if(animationTextView != null)
		    	{
			    	animationTextView.clearAnimation();
		        	animationTextView.setVisibility(View.GONE);
		        	// Hidden rather than removed when the animation ends; keeping the reference
		        	// lets the next reset remove it.
		        	mAnimationTextView = animationTextView;
		    	}
		    }

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});
		animationTextView.startAnimation(super_animation);
	}
	
	
    /**
     * Undoes an evaluation: re-enables the evaluate button and dragging, animates tokens home,
     * removes marks and the "SUPER!" view.
     */
    public void onResetClick(View view) {
        
    	mEvaluated = false;
    	
    	// set evaluate button back to fully opaque
    	Utilities.SetAlphaToImageView((ImageButton)findViewById(R.id.button_evaluate), 255);
    	
    	RelativeLayout gameContentLayout = (RelativeLayout)findViewById(R.id.game_content_area);

        for (int i=0; i<mAssignmentGame.Tokens.size(); i++)
    	{
        	// Token view comes from the token's tag, set in onCreate.
        	final ImageView viewToAnimate = (ImageView) mAssignmentGame.Tokens.get(i).getTag();
        	
    		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)viewToAnimate.getLayoutParams();
    		
            final int oldLeftMargin = lp.leftMargin;
            final int oldTopMargin = lp.topMargin;
            
            // Targets use the measured view size, so the token is centred on its default position
            // the same way as in onCreate.
            final int newLeftMargin = (int)(mScreenScale * mAssignmentGame.Tokens.get(i).getDefaultPosition().x - viewToAnimate.getMeasuredWidth()/2);
            final int newTopMargin = (int)(mScreenScale * (mAssignmentGame.Tokens.get(i).getDefaultPosition().y - 44) - viewToAnimate.getMeasuredHeight()/2);
            
            // animate the token back to its default position
            Animation resetAnimation = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)viewToAnimate.getLayoutParams();

            		// Margins move linearly with interpolatedTime; e.g. from 100 to 300, time 0.25
            		// gives 150.
            		lp.leftMargin = (int) (oldLeftMargin + (newLeftMargin - oldLeftMargin) * interpolatedTime);
            		lp.topMargin = (int) (oldTopMargin + (newTopMargin - oldTopMargin) * interpolatedTime);
                   
                    // Setting the params again each frame makes the layout apply the changed
                    // margins.
                    viewToAnimate.setLayoutParams(lp);
                }
            };
            

    	    // make the token visible during animation
            viewToAnimate.setVisibility(View.VISIBLE);
            

            resetAnimation.setDuration(1000);
            // The interpolator's tension of 0 makes its anticipate and overshoot parts vanish,
            // leaving a smooth ease-in-out over the 1000 ms.
            resetAnimation.setInterpolator(new AnticipateOvershootInterpolator(0F, 0.7F));
            
            viewToAnimate.startAnimation(resetAnimation); 
            
        }
        
        // Walking from the last child down keeps the indices still to be visited valid after each
        // removeViewAt.
        for(int i = gameContentLayout.getChildCount() - 1; i >= 0; i--) {
            final View child = gameContentLayout.getChildAt(i);

        	// Untagged plain ImageViews other than the background are the result marks; tokens
        	// carry their token as tag and are kept.
        	if(child instanceof ImageView && child.getTag() == null && child.getId() != R.id.game_image && !(child instanceof ImageButton))
        		gameContentLayout.removeViewAt(i);
        }
        
        
        // The reference is only set after the animation has ended, so only then is the view
        // removed here.
        if(mAnimationTextView != null)
        {
    		RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.mainLayout);
    		rootLayout.removeView(mAnimationTextView);
    		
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
     * Removing the pending runnable first keeps at most one hide queued, so each call restarts the
     * delay.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }
    
    class GameTokenDragListener implements View.OnDragListener {

        // Drawable for normal state
        Drawable normalShape;
        // Drawable for entering state
        Drawable enterShape;
        
        
        /**
         * Only a listener created as a target moves the token on drop; the root layout's listener
         * is created with true.
         */
        Boolean mIsTarget;
        
        public GameTokenDragListener(boolean isTarget)
        {
          // initializes the Drawable resources
          enterShape = getResources().getDrawable(R.drawable.shape_droptarget);
          normalShape = getResources().getDrawable(R.drawable.shape);
          
          mIsTarget = isTarget;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
          
        	int action = event.getAction();
            
          switch(action) {
            
            case DragEvent.ACTION_DRAG_ENTERED:

            	break;
            
            // The dragged token is shown again when the drag leaves this view.
            case DragEvent.ACTION_DRAG_EXITED : 
            
            	// Make the item visible again
            	((View) event.getLocalState()).setVisibility(View.VISIBLE);
            	break;
            
            case DragEvent.ACTION_DROP:
              // Gets the item containing the dragged data
              View imageView = (View) event.getLocalState();

              if(imageView != null)
              {
            	  if(mIsTarget)
            	  {
            		  	// Moves the view to the actual drop position
	                  	RelativeLayout gameContentLayout = (RelativeLayout)findViewById(R.id.game_content_area);
	        		    int gameContentLeft = gameContentLayout.getLeft();
	        		    int gameContentTop = gameContentLayout.getTop();
	        		    // Largest centre coordinate that keeps the token's centre inside the game
	        		    // area.
	        		    int maxWidthMargin = gameContentLayout.getMeasuredWidth() - (imageView.getMeasuredWidth() / 2);
	        		    int maxHeightMargin = gameContentLayout.getMeasuredHeight() - (imageView.getMeasuredHeight() / 2);
	
	        		    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
	        	    	
	        		    // clamp the drop position into the game content area
	        		    int x = Math.min(Math.max(imageView.getMeasuredWidth() / 2, (int)event.getX() - gameContentLeft), maxWidthMargin);
						// Drop point is made relative to the game area and clamped; e.g. area
						// width 1024, token width 100, x −20 becomes 50 and 1100 becomes 974.
						int y = Math.min(Math.max(imageView.getMeasuredHeight() / 2, (int)event.getY() - gameContentTop), maxHeightMargin);
	
	        		    // see if we are near one of the target positions, then go there
	        		    double minDist = 1000000;
	            		// Catch distance used in the snap test below, scaled by mScreenScale
	            		// there.
	            		int minCatchDist = Utilities.dpToPx(3000); 
	        		    int BestIndex = -1;
	        		    // Searches all tokens' targets, not just the dragged token's own, so a
	        		    // token can snap onto any target.
	        		    for (int i=0; i<mAssignmentGame.Tokens.size(); i++) 
	        		    {
	        		    	CourseAssignmentGameToken token = mAssignmentGame.Tokens.get(i);
	        		    	
	        		    	int targetX = (int) (mScreenScale * token.getTargetPosition().x);
	            		    int targetY = (int) (mScreenScale * (token.getTargetPosition().y - 44));
	            		    
	            		    // Squared distance in pixels; no square root is taken.
	            		    double dist = (targetX - x) * (targetX - x) + (targetY - y) * (targetY - y);
	            			if (dist < minDist) {
	            				minDist = dist;
	            				BestIndex = i;
	            			}
	        		    }
	             		
	            		
	            		// Snaps when the squared distance is below mScreenScale × the catch value;
	            		// e.g. drop (110, 190), target (100, 200) gives 200, which passes for any
	            		// catch value above 200 at scale 1.
	            		if (minDist < mScreenScale * minCatchDist){
	            			lp.setMargins((int) (mScreenScale * mAssignmentGame.Tokens.get(BestIndex).getTargetPosition().x - imageView.getMeasuredWidth()/2),
	            					      (int) (mScreenScale * (mAssignmentGame.Tokens.get(BestIndex).getTargetPosition().y - 44) - imageView.getMeasuredHeight()/2), 0, 0);
	            		} 
	            		else
	            		{
	            		  // Far from every target, the token's centre is placed at the clamped
	            		  // drop point.
	            		  lp.setMargins(x - (imageView.getMeasuredWidth() / 2), y - (imageView.getMeasuredHeight() / 2), 0, 0);  
	            		}
	        		      
	        		      imageView.setLayoutParams(lp);
	        		      
	            	}
              }

              
              break;
              
            // Fires when any drag ends, whether or not it was dropped, so the token hidden when
            // the drag began is always shown again.
            case DragEvent.ACTION_DRAG_ENDED:
              
            	
                  View localState = (View) event.getLocalState();

                  if(localState != null)
                  {
                      // Make the item visible
                      localState.setVisibility(View.VISIBLE);
                  }

              break;
            // An unknown action type is received.
            default: 
              break;
          }

          // Returning true for every event, including the drag start, keeps this view receiving
          // the later drag events.
          return true;
        }
    }

	
    /**
     * Touch listener put on each token view; it starts a drag with the touched view as local
     * state.
     */
    private final class GameViewControllerTouchListener implements View.OnTouchListener
    {
	     @Override
	     public boolean onTouch(View view, MotionEvent motionEvent) {
	    	 
	         // Only a press before evaluation starts a drag, so tokens are locked while results
	         // are shown.
	         if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && mEvaluated == false)
	         {
	      	    // Create a new ClipData.
	      	    ClipData data = ClipData.newPlainText("", "");

	      	    // Instantiates the drag shadow builder.
	      	    View.DragShadowBuilder shadowBuilder = new ScaledDragShadowBuilder(view);
	      	    

	      	    // Starts the drag
	      	    view.startDrag(data,  // the data to be dragged
	      	                   shadowBuilder,  // the drag shadow builder
	      	                   view,      // the dragged view as local state
	      	                   0          // flags (not currently used, set to 0)
	      	    );
	            // The token is hidden while only its shadow follows the finger; the drag listener
	            // shows it again.
	            view.setVisibility(View.INVISIBLE);
	            return true;
	          }
	          else {
	            // Other touches are not consumed.
	            return false;
	          }
	     }
	 }
    
	
    // extend the standard builder to allow scaling the shadow effect
    class ScaledDragShadowBuilder extends View.DragShadowBuilder {

        // The view the shadow is drawn from
        private View mView;

        // Constructor
        public ScaledDragShadowBuilder(View view) {

            // call parent constructor
            super(view);

            // The view is kept to size the shadow from its measured dimensions.
            mView = view;
        }

        @Override
        public void onDrawShadow(Canvas canvas) {

            // The canvas is scaled before the view is drawn, so the drawing fills the enlarged
            // shadow size from onProvideShadowMetrics.
            canvas.scale(SCALE_FACTOR_DRAGSHADOW, SCALE_FACTOR_DRAGSHADOW); // here, the scale multiplier is greater than 1.
            
            super.onDrawShadow(canvas);
        }

        /**
         * Shadow is 1.2 times the view with the touch point at its centre, e.g. a 100×60 view
         * gives a 120×72 shadow touched at (60, 36).
         */
        @Override
        public void onProvideShadowMetrics (Point shadowSize, Point shadowTouchPoint) {

            // scale the shadow
            shadowSize.set((int) (mView.getMeasuredWidth() * SCALE_FACTOR_DRAGSHADOW), (int) (mView.getMeasuredHeight() * SCALE_FACTOR_DRAGSHADOW));
            
            // set touch point
            shadowTouchPoint.set((int) (mView.getMeasuredWidth() * SCALE_FACTOR_DRAGSHADOW / 2), (int) (mView.getMeasuredHeight() * SCALE_FACTOR_DRAGSHADOW / 2));

            
        }
    }
}
