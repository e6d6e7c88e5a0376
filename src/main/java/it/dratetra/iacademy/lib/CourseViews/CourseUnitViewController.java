/*
 * Shows one course unit as a swipeable sequence of slides, one fragment per slide, with forward
 * and back arrows, a page footer and an auto-hiding system UI. onCreate finds the unit from the
 * "item_id" extra and can jump to the slide named by "slide_id". It scales the background and the
 * controls from a 1024x704 reference layout, then wires the pager to InitSelectedPage.
 * InitSelectedPage updates the footer and arrows and marks the unit done once both ends have been
 * reached. The nested SectionsPagerAdapter builds slide fragments from the unit's Slides list, and
 * NoteViewContainer callbacks toggle navigation while a note is edited and flag user data for
 * saving in onStop.
 */
package it.dratetra.iacademy.lib.CourseViews;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssessment;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseModule;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUnit;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUserNote;
import it.dratetra.iacademy.lib.CourseViews.Notes.NoteViewContainer;
import it.dratetra.iacademy.lib.CourseViews.Notes.NoteViewController;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.util.BitmapFactoryUtils;
import it.dratetra.iacademy.util.NoteViewDragListener;
import it.dratetra.iacademy.util.SystemUiHider;
import it.dratetra.iacademy.util.SystemUiHiderBase;

import java.io.File;
import java.util.WeakHashMap;

/**
 * Acts as the NoteViewContainer for the note views it creates, so it receives their edit-start,
 * edit-end and change callbacks.
 */
public class CourseUnitViewController extends FragmentActivityEx implements NoteViewContainer
{
    /**
     * The {@link FragmentStatePagerAdapter} that provides a fragment for
     * each slide of the unit.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    /**
     * Unit being shown, looked up by the "item_id" extra in onCreate and shared with the pager
     * adapter; its Slides list sets the page count.
     */
    CourseUnit mCourseUnit;
    
    public static String mCurrentMediaControllerSource;
    /**
     * Set by the note callbacks; when true, onStop writes the user data to file.
     */
    private Boolean mUserNoteChanged = false;

    /**
     * Index of the selected slide; starts at 0 unless the "slide_id" extra names another slide,
     * and is updated by InitSelectedPage.
     */
    protected int mPosition = 0;
    /**
     * These two flags let completion be recorded in either direction of travel: reaching the last
     * slide after the first, or the first after the last.
     */
    private boolean isFirstPageVisited = false;
    private boolean isLastPageVisited = false;
    /**
     * Factor from the 1024x704 reference layout to the device, set in onCreate and used for
     * background, arrow, margin and footer sizing.
     */
    float scale;

    /**
     * Posts mHideRunnable; it is shared so that delayedHide can cancel a pending hide before
     * posting a new one.
     */
    Handler mHideHandler = new Handler();
    // Hides the system UI when run.
    Runnable mHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mSystemUiHider.hide();
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();
        // Re-runs page selection on every start so the footer text, arrow icons and completion
        // state match mPosition; pageChangeListener is assigned in onCreate, which runs before
        // onStart.
        pageChangeListener.onPageSelected(mPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_unit_view);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(Globals.getCurrentCourseDocument().getCourseData().getWindowTitle());

        int displayHeight = Utilities.getDisplayHeight(CourseUnitViewController.this);
        int displayWidth = Utilities.getDisplayWidth(CourseUnitViewController.this);
        // The smaller ratio keeps the 1024x704 design inside the screen. Example: on 1280x800,
        // min(1.25, 1.136) gives about 1.136, so the height sets the scale.
        scale = Math.min((float)displayWidth/1024.0f,(float)displayHeight/704.0f);

        Bundle b = getIntent().getExtras();
        String currentItemId = b.getString("item_id");
        mCourseUnit = (CourseUnit) Globals.getCurrentCourseDocument().getCourseData().GetModuleById(currentItemId);
        String slideId = b.getString("slide_id");
        // Without a usable slide_id the unit opens at slide 0.
        if(Utilities.isNotNullNotEmptyNotWhiteSpace(slideId))
        {
            mPosition = mCourseUnit.getIndexFromSlideId(slideId);
        }
        if(Utilities.isNotNullNotEmptyNotWhiteSpace(mCourseUnit.getBackgroundImage()))
        {
            // The image path is the course file location string with the image name appended; if
            // decoding returns null, the background view is left untouched.
            Bitmap image = BitmapFactoryUtils.decodeFile((new File(Globals.getCurrentCourseInfo().getFileURL() + mCourseUnit.getBackgroundImage()).getAbsolutePath()));
            if(image !=null)
            {
                ImageView imageView = (ImageView)findViewById(R.id.background_image);
                imageView.setImageBitmap(image);
                RelativeLayout.LayoutParams originalParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                // Stored image sizes are in reference units; for example, a width of 512 at scale
                // 1.136 becomes 581 px.
                originalParams.width = (int)(scale * mCourseUnit.getBackgroundImageWidth());
                originalParams.height =(int)(scale * mCourseUnit.getBackgroundImageHeight());
                // Each layout value pins the image with one vertical and one horizontal
                // RelativeLayout rule; Old is placed like Centered, and any other value adds no
                // rules.
                switch(mCourseUnit.getBackgroundLayout())
                {
                    case UpperLeft :
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        break;
                    case Upper :
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        originalParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        break;
                    case UpperRight :
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    case Left :
                        originalParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        break;
                    case Centered :
                        originalParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        originalParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        break;
                    case Right :
                        originalParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    case BottomLeft :
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        break;
                    case Bottom :
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        originalParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        break;
                    case BottomRight :
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        originalParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    case Old :
                        originalParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        originalParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        break;
                    default:
                        break;
                }
            }
        }

        final View mainView = findViewById(R.id.layout_main);
        mainView.setOnDragListener(new NoteViewDragListener(false));
        // The hider is kept in the inherited field; each time the system UI becomes visible, the
        // listener re-arms the auto hide so it disappears again after AUTO_HIDE_DELAY_MILLIS.
        mSystemUiHider = SystemUiHiderBase.getInstance(this, mainView, Globals.HIDER_FLAGS);
        mSystemUiHider.setup();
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

        // Create the adapter that will return a fragment for each slide.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Must be set before setAdapter, because getCount and getItem read the unit's Slides.
        mSectionsPagerAdapter.mCourseUnit = this.mCourseUnit;

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Initialize the selected page whenever the user swipes to it.
        pageChangeListener = new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                CourseUnitViewController.this.InitSelectedPage(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            }

            @Override
            public void onPageScrollStateChanged(int arg0)
            {
            }
        };
        // The arrow edge is 64 reference units scaled, but never smaller than the pixel size of 6
        // mm; at scale 1.136 the scaled part is 72 px.
        int arrowSize = Math.max((int)(64.0f * scale), Utilities.getPxFromMM(6));
        mViewPager.setOnPageChangeListener(pageChangeListener);
        // A non-zero start goes through setCurrentItem, while position 0 is already current, so
        // selection is run directly. This runs before the button and footer fields are assigned,
        // which is why ShowNavigation checks for null and InitSelectedPage looks views up by id.
        if (mPosition > 0)
            mViewPager.setCurrentItem(mPosition);
        else
            pageChangeListener.onPageSelected(mPosition);
        mImageButtonForward = (ImageButton)findViewById(R.id.button_forward);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mImageButtonForward.getLayoutParams();

        layoutParams.width = arrowSize;
        layoutParams.height = arrowSize;
        layoutParams.rightMargin = (int)(32.0f* scale);
        layoutParams.bottomMargin = (int)(15.0f*scale);
        mImageButtonForward.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On the last slide the forward button, which then shows the check icon, closes
                // the activity instead of paging.
                if (mViewPager.getCurrentItem() < mSectionsPagerAdapter.getCount() - 1)
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                else
                    finish();
            }
        });
        mImageButtonBackward = (ImageButton)findViewById(R.id.button_backward);
        mImageButtonBackward.setImageBitmap(Utilities.getBitmapFromRessource(R.drawable.arrow_left, "unit"));
        layoutParams = (RelativeLayout.LayoutParams)mImageButtonBackward.getLayoutParams();
        layoutParams.width = arrowSize;
        layoutParams.height = arrowSize;
        layoutParams.leftMargin = (int)(32.0f* scale);
        layoutParams.bottomMargin = (int)(15.0f*scale);
        mImageButtonBackward.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing happens on the first slide; InitSelectedPage only dims the button there.
                if (mViewPager.getCurrentItem() > 0)
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);

            }
        });
        mTextViewPosition = (TextView)findViewById(R.id.text_position);
        mTextViewPosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utilities.getPxWithMinSize(18.0f,scale,1.6));
        layoutParams = (RelativeLayout.LayoutParams)mTextViewPosition.getLayoutParams();
        layoutParams.bottomMargin = (int)(18.0f*scale);
        ShowNavigation(true);
    }

    private ImageButton mImageButtonForward;
    private ImageButton mImageButtonBackward;
    private TextView mTextViewPosition;
    /**
     * With show false or only one slide, just the forward button stays visible, and the footer
     * appears only if the unit has footer text, because no page counter is built for a single
     * slide. Otherwise both arrows and the footer are shown.
     */
    public void ShowNavigation(boolean show)
    {
        // Returns early for calls made during onCreate before the buttons have been looked up.
        if(mImageButtonForward == null)
            return;
        if(!show ||  mCourseUnit.Slides.size() <= 1)
        {
            mImageButtonForward.setVisibility(View.VISIBLE);
            mImageButtonBackward.setVisibility(View.GONE);
            mTextViewPosition.setVisibility(Utilities.isNotNullNotEmptyNotWhiteSpace(mCourseUnit.getFooterText())?View.VISIBLE:View.GONE);
        }
        else
        {
            mImageButtonForward.setVisibility(View.VISIBLE);
            mImageButtonBackward.setVisibility(View.VISIBLE);
            mTextViewPosition.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop()
    {
        // User data is written only when a note callback has flagged a change.
        if (mUserNoteChanged)
            Globals.getCurrentCourseDocument().getUserData().SaveToFile();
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
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis)
    {
        // Removing first leaves at most one pending hide, so a new call replaces an earlier one
        // rather than adding to it.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Assigned in onCreate and reused by onStart to re-run selection of the current page.
     */
    public ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Runs for each selected slide. Example for a single-slide unit: position 0 equals
     * Slides.size()-1, so both flags are set and the unit is marked kDone at once.
     */
    public void InitSelectedPage(int position)
    {

        mPosition = position;
        if(position == 0)
            isFirstPageVisited = true;
        if(position == mCourseUnit.Slides.size()-1)
            isLastPageVisited = true;
        // Update Position Text
        TextView tv = (TextView) findViewById(R.id.text_position);
        String page=Utilities.isNotNullNotEmptyNotWhiteSpace(mCourseUnit.getFooterText())?(mCourseUnit.getFooterText()+" "):"";
        // The counter is added only when there is more than one slide; with 5 slides at position
        // 2, the string resource receives 3 and 5.
        page+=mCourseUnit.Slides.size()>1?getResources().getString(R.string.page_x_from_y,  position+1, mSectionsPagerAdapter.getCount()):"";
        tv.setText(page);
        // Example: opening at slide 3 of 5 and moving to slide 4 sets only isLastPageVisited;
        // going back to 0 then marks the unit kDone through the second check below.
        if(mPosition == mCourseUnit.Slides.size()-1 && isFirstPageVisited)
            Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(UserData.ModuleState.kDone, mCourseUnit.getModuleId(), mCourseUnit.getIdentifier());

        if(mPosition == 0 && isLastPageVisited)
            Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(UserData.ModuleState.kDone, mCourseUnit.getModuleId(), mCourseUnit.getIdentifier());

        // Alpha 90 dims the back arrow on the first slide, and 255 restores it to fully opaque.
        if(mPosition == 0)
        {
            Utilities.SetAlphaToImageView((ImageButton)findViewById(R.id.button_backward), 90);
        }
        else
        {
            Utilities.SetAlphaToImageView((ImageButton)findViewById(R.id.button_backward), 255);
        }
        // The last slide swaps the forward arrow for the check icon, matching the forward click
        // handler, which finishes there.
        if(position == mSectionsPagerAdapter.getCount()-1)
            ((ImageButton)findViewById(R.id.button_forward)).setImageBitmap(Utilities.getBitmapFromRessource(R.drawable.check, "unit"));
        else
            ((ImageButton)findViewById(R.id.button_forward)).setImageBitmap(Utilities.getBitmapFromRessource(R.drawable.arrow_right, "unit"));
        // Passes the fragment registered for this position, or null when none is registered, to
        // the InitSelectedPage overload that takes a fragment.
        InitSelectedPage(mSectionsPagerAdapter.getRegisteredItem(position));
        ShowNavigation(true);
    }

    @Override
    protected void onPause()
    {
        // Stops any playing media when the screen is left and clears the reference, so a later
        // pause does not stop it again.
        if (mCurrentMediaPlayer != null)
        {
            mCurrentMediaPlayer.stop();
            mCurrentMediaPlayer = null;
        }

        super.onPause();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.course_unit_view_controller, menu);

        // Email, glossary and literature entries are removed when the course has no valid email
        // data or no items of that kind.
        if (!Globals.getCurrentCourseDocument().getCourseData().HasValidEmailData())
        {
            menu.removeItem(R.id.action_email);
        }

        if (Globals.getCurrentCourseDocument().getCourseData().GetGlossaryItemCount() == 0)
        {
            menu.removeItem(R.id.action_glossary);
        }

        if (Globals.getCurrentCourseDocument().getCourseData().GetLiteratureItemCount() == 0)
        {
            menu.removeItem(R.id.action_literature);
        }
        // The base-class hook receives the menu after these removals.
        onConfigureOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Home closes this unit screen and returns to the previous one.
        if (android.R.id.home == item.getItemId())
        {
            finish();
        }
        else if (R.id.action_note == item.getItemId())
        {
            // The note is attached to the fragment of the slide now showing and to that slide's
            // id.
            final CourseUnitSectionFragment fragment =  mSectionsPagerAdapter.getRegisteredItem(mViewPager.getCurrentItem());
            RelativeLayout frame = (RelativeLayout)fragment.getView().findViewById(R.id.fragment_main_frame);
            final CourseUserNote newUserNote = Globals.getCurrentCourseDocument().getUserData().GetNewUserNote(mCourseUnit, fragment.getSlideId());
            final NoteViewController noteView = new NoteViewController(this.getBaseContext(), newUserNote, this, frame);
            frame.addView(noteView);
            // Posted on the note view with a 50 ms delay so it runs on the UI thread after the
            // view has been added; it hides the system UI at once, then shows the note and opens
            // it for editing.
            noteView.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    delayedHide(0);
                    noteView.showNote();
                    noteView.editNote();

                }
            }, 50);

        }
        else if (R.id.action_email == item.getItemId())
        {
            Utilities.SendFeedbackEmail(this);
        }

        // Glossary, literature and finder form a second, separate chain that is tested even after
        // the first chain matched; super always runs and the method always returns true.
        if (R.id.action_glossary == item.getItemId())
        {
            Globals.ShowGlossary(this);
        }
        else if (R.id.action_literature == item.getItemId())
        {
            Globals.ShowLiterature(this);
        }
        else if (R.id.action_finder == item.getItemId())
        {
            Globals.ShowFinder(this);
        }
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The finder returns the chosen item's extras. Items that are not assessments are marked
        // kTouched, and a fresh instance of this activity opens with those extras, so its item_id
        // and any slide_id select the new unit and slide before this one finishes.
        if(requestCode == Globals.ACTIVITY_RESULT_FINDER && resultCode == RESULT_OK)
        {
            Bundle params = data.getExtras();
            CourseModule node = Globals.getCurrentCourseDocument().getCourseData().GetModuleById(params.getString("item_id"));
            if(!(node instanceof CourseAssessment ))
            {
                Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(UserData.ModuleState.kTouched,node.getModuleId(), node.getIdentifier());
            }
            Intent intent = new Intent(this, CourseUnitViewController.class);
            intent.putExtras(params);
            startActivity(intent);
            finish();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void OnStartEditText()
    {
        // INVISIBLE rather than GONE keeps the controls' layout space while a note is edited;
        // OnEndEditText brings them back through ShowNavigation.
        mTextViewPosition.setVisibility(View.INVISIBLE);
        mImageButtonForward.setVisibility(View.INVISIBLE);
        mImageButtonBackward.setVisibility(View.INVISIBLE);

    }

    @Override
    public void OnEndEditText()
    {
        ShowNavigation(true);
    }

    @Override
    public void SetUserNoteChanged()
    {
        // Only flags the change; the save itself happens in onStop.
        mUserNoteChanged = true;
    }

    @Override
    public void RemoveNoteView(CourseUserNote note)
    {
        // Like SetUserNoteChanged, this only flags the user data for saving in onStop.
        mUserNoteChanged = true;
    }

    @Override
    public Activity GetActivity()
    {
        return this;
    }

    /**
     * Static nested adapter, so it holds no reference to the activity; it reads the slides through
     * its own mCourseUnit, which must be assigned before use.
     */
    public static class SectionsPagerAdapter extends FragmentStatePagerAdapter
    {
        CourseUnit mCourseUnit;
        /**
         * Maps pager position to fragment; getRegisteredItem reads from it.
         */
        WeakHashMap<Integer, CourseUnitSectionFragment> mFragments = new WeakHashMap<Integer, CourseUnitSectionFragment>();

        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each call builds a new fragment whose arguments carry the position, the unit's
            // module id and the slide id at that position; the position must be below getCount.
            Fragment fragment = new CourseUnitSectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", position);
            args.putString("module_id", mCourseUnit.getModuleId());
            args.putString("module_sub_id", mCourseUnit.Slides.get(position).getSlideId());
            fragment.setArguments(args);
            return fragment;
        }

        public CourseUnitSectionFragment getRegisteredItem(int position)
        {
            // Gives null rather than throwing when no fragment is stored for the position.
            if (mFragments.containsKey(position))
                return mFragments.get(position);
            return null;
        }
        @Override
        public int getCount()
        {
            // The page count is the unit's current slide count, read from mCourseUnit on each
            // call.
            return mCourseUnit.Slides.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            mCourseUnit.Slides.get(position).getTitle();
            return null;
        }
    }
}
