/*
 * Shows a course's title screen and, from its start button, brings local and server learning
 * progress into line before the course map opens. onCreate sizes the coloured areas, title image,
 * title graphic, logo, summary and start button from one scale factor taken from the display size.
 * The images come from files in the course's folder. Starting a syncable course runs a chain
 * through StartCourse: send new local actions, check for a conflict (which askManageConflicts
 * settles), run the update task, then open CourseMapViewController. The button and progress bar
 * stay locked while the chain runs. In kiosk mode, leaving takes three quick back or home presses
 * plus the kiosk password when one is set, and a shared handler auto-hides the system UI unless
 * the help layer is open.
 */
package it.dratetra.iacademy.lib.CourseViews;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssessment;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.HelpSystem.HelpItem;
import it.dratetra.iacademy.lib.HelpSystem.HelpViewController;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.ClearReversibleUserActionsAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.SendReversableUserActionsAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.UpdateReversableUserActionsAsyncTask;
import it.dratetra.iacademy.lib.database.access.FlashCardDataAccess;
import it.dratetra.iacademy.lib.database.access.SyncInfoDataAccess;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;
import it.dratetra.iacademy.util.BitmapFactoryUtils;
import it.dratetra.iacademy.util.ConnectivityUtils;
import it.dratetra.iacademy.util.ExceptionExport;
import it.dratetra.iacademy.util.SystemUiHider;
import it.dratetra.iacademy.util.SystemUiHiderBase;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * onClick opens the course map at once for unregistered users or non-syncable courses, and
 * otherwise starts the sync chain. The nested task classes below continue that chain from their
 * onPostExecute callbacks.
 */
public class CourseTitleViewController extends ActivityEx
        implements View.OnClickListener {

    private static final String TAG                   = "CourseTitleVC";

    /**
     * Read by mHideRunnable. showHelp sets it to false so the bars stay visible while help is
     * shown, and closing the help layer sets it back to true.
     */
    private boolean             bHideMenu             = true;

    /**
     * Built in onCreate. It is shown by touches near the top of the content view and hidden by
     * mHideRunnable.
     */
    private SystemUiHider       mSystemUiHider;

    private ImageButton         btnStart;
    /**
     * Built on the first help request and reused afterwards, so its help items are added only
     * once.
     */
    private HelpViewController  mHelpViewController;

    private ProgressBar         progressBar;

    /**
     * Counts back or home presses in kiosk mode, each pressed within 1000 ms of the one before.
     * lastClickedForExit holds the time of the latest press in milliseconds.
     */
    private int          clickedForExit         = 0;
    private long   lastClickedForExit = 0;

    /**
     * Stays null until onCreateOptionsMenu runs. initSyncInfoMenuItem checks it because onResume
     * can call it before the menu exists.
     */
    MenuItem               mSyncInfoMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_title_view_controller);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(
                Globals.getCurrentCourseDocument().getCourseData().getWindowTitle());

        final View contentView = findViewById(R.id.layout_main);
        btnStart = (ImageButton) findViewById(R.id.start_button);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // Each time the system UI becomes visible, the listener schedules a new auto-hide, so the
        // bars never stay up for good unless bHideMenu blocks the hide.
        mSystemUiHider = SystemUiHiderBase.getInstance(this, contentView, Globals.HIDER_FLAGS);
        mSystemUiHider.setup();
        mSystemUiHider
                .setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {

                    @Override
                    public void onVisibilityChange(boolean visible) {
                        if (visible) {
                            delayedHide(Globals.AUTO_HIDE_DELAY_MILLIS);
                        }
                    }
                });

        // Only an ACTION_DOWN with a y above Globals.ShowActionBarTouchAera brings the bars back.
        // The listener returns true, so it consumes every touch on the content view.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    if (event.getY() < Globals.ShowActionBarTouchAera)
                        mSystemUiHider.show();
                }

                return true;
            }
        });

        int displayHeight = Utilities.getDisplayHeight(this);
        int displayWidth = Utilities.getDisplayWidth(this);

        // Takes the smaller of the two ratios so the layout fits both ways. Example: on 1920x1200,
        // widthScale is 1.875 and heightScale is about 1.705, so baseScaleFactor is about 1.705
        // and the 512x350 title image becomes about 872x596.
        float widthScale = displayWidth / 1024.0f;
        float heightScale = displayHeight / 704.0f;
        float baseScaleFactor = Math.min(widthScale, heightScale);

        int titleImageWidth = (int) (512 * baseScaleFactor);
        int titleImageHeight =(int) (350* baseScaleFactor);

        // Width left beside the title image; in the 1920x1200 example, 1920 - 872 = 1048. The
        // coloured areas, the summary scroll view and the image caps below all use it.
        int spot = displayWidth - titleImageWidth;

        // spot1 takes the top 210 scaled units, and spot2 takes the rest of the title image
        // height. In the example that is 357 and 596 - 357 = 239, so together they match the
        // image's height.
        int topSpotHeight = (int) (210 * baseScaleFactor);

        RelativeLayout spot1 =(RelativeLayout)findViewById(R.id.spot1);
        spot1.setBackgroundColor(
                Globals.getCurrentCourseDocument().getCourseData().
                        getBackgroundColor());

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams)spot1.getLayoutParams();
        layoutParams.width = spot;
        layoutParams.height = topSpotHeight;
        spot1.setLayoutParams(layoutParams);

        RelativeLayout spot2 =(RelativeLayout)findViewById(R.id.spot2);
        spot2.setBackgroundColor(Globals.getCurrentCourseDocument().getCourseData().
                getSpotColor1());
        layoutParams =
                (RelativeLayout.LayoutParams)spot2.getLayoutParams();
        layoutParams.width = spot;
        layoutParams.height = titleImageHeight - topSpotHeight;
        spot2.setLayoutParams(layoutParams);

        // spot3 only gets its colour here; its size comes from the layout.
        RelativeLayout spot3 =(RelativeLayout)findViewById(R.id.spot3);
        spot3.setBackgroundColor(Globals.getCurrentCourseDocument().getCourseData().
                getSpotColor2());

        FrameLayout frameTitleImage =(FrameLayout)findViewById(R.id.frame_titleimage);
        frameTitleImage.setBackgroundColor(Globals.getCurrentCourseDocument().getCourseData().
                getBackgroundColor());

        RelativeLayout.LayoutParams frameParams =
                (RelativeLayout.LayoutParams)frameTitleImage.getLayoutParams();
        frameParams.width = titleImageWidth;
        frameParams.height = titleImageHeight;
        frameTitleImage.setLayoutParams(frameParams);

        ImageView titleImage =
                (ImageView)findViewById(R.id.title_image);
        // The path is the course's file URL followed by the image name from the course data. When
        // decoding gives null, the image view keeps whatever the layout set.
        String titleImageURL = Globals.getCurrentCourseInfo().getFileURL() +
                Globals.getCurrentCourseDocument().getCourseData().getTitleImage();
        Bitmap titleImageBitmap =
                BitmapFactoryUtils.decodeFile(new File(titleImageURL).
                        getAbsolutePath());
        if(titleImageBitmap!=null)
            titleImage.setImageBitmap(titleImageBitmap);

        ImageView titleGraphicImage =
                (ImageView)findViewById(R.id.titlegraphik_image);
        String titleGraphicURL = Globals.getCurrentCourseInfo().getFileURL() +
                Globals.getCurrentCourseDocument().getCourseData().getTitleGraphic();
        Bitmap titleGraphicBitmap =
                BitmapFactoryUtils.decodeFile(new File(titleGraphicURL).
                        getAbsolutePath());
        titleGraphicImage.setImageBitmap(titleGraphicBitmap);

        if(titleGraphicBitmap!=null){
            // Fits the graphic into the space beside the title image, minus 60 units, in unscaled
            // units, with a cap of 140 in height. The cap at 1 only ever shrinks it. Example: spot
            // 1048 at factor 1.705 gives about 555, so an 800x200 bitmap gets min(0.694, 0.7) =
            // 0.694 and ends up about 946 px wide.
            float x =  spot/baseScaleFactor  - 60;
            float xscaleFactor = x/titleGraphicBitmap.getWidth();

            float y = 140;

            float yscaleFactor = y / titleGraphicBitmap.getHeight();

            float scaleFactor = Math.min(1.0f, Math.min(xscaleFactor, yscaleFactor));

            RelativeLayout.LayoutParams titlegraphicImageLayoutParams =
                    (RelativeLayout.LayoutParams)titleGraphicImage.getLayoutParams();
            titlegraphicImageLayoutParams.width = (int)(titleGraphicBitmap.getWidth() * scaleFactor * baseScaleFactor);
            titlegraphicImageLayoutParams.height = (int)(titleGraphicBitmap.getHeight() * scaleFactor * baseScaleFactor);
            titlegraphicImageLayoutParams.leftMargin = (int)(30 * baseScaleFactor);
            titleGraphicImage.setLayoutParams(titlegraphicImageLayoutParams);
        }

        ImageView logoImage =
                (ImageView)findViewById(R.id.logo_image);
        String logoURL = Globals.getCurrentCourseInfo().getFileURL() +
                Globals.getCurrentCourseDocument().getCourseData().getLogo();
        Bitmap logoBitmap =
                BitmapFactoryUtils.decodeFile(new File(logoURL).getAbsolutePath());

        logoImage.setImageBitmap(logoBitmap);

        if(logoBitmap!=null){

            // Same fit as the title graphic, but with a height cap of 150 and the scaled 30-unit
            // margin on the top as well as the left.
            float x =  spot/baseScaleFactor - 60;
            float xscaleFactor = x/logoBitmap.getWidth();

            float y = 150;

            float yscaleFactor = y / logoBitmap.getHeight();

            float scaleFactor = Math.min(1, Math.min(xscaleFactor, yscaleFactor));

            RelativeLayout.LayoutParams logoImageLayoutParams =
                    (RelativeLayout.LayoutParams)logoImage.getLayoutParams();
            logoImageLayoutParams.width = (int)((float)logoBitmap.getWidth() * scaleFactor * baseScaleFactor);
            logoImageLayoutParams.height = (int)((float)logoBitmap.getHeight() * scaleFactor * baseScaleFactor);
            logoImageLayoutParams.leftMargin = logoImageLayoutParams.topMargin = (int)(30 * baseScaleFactor);
            logoImage.setLayoutParams(logoImageLayoutParams);
        }

        TextView summary = (TextView) findViewById(R.id.title_summary);

        summary.setText(Globals.getCurrentCourseDocument().getCourseData().getSummary());

        // In phone mode the pixel size comes from Utilities.getPxWithMinSize with 18 units and
        // 1.8. On tablets it is 18 units times the scale factor.
        if(App.mPhoneMode){
            summary.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    Utilities.getPxWithMinSize(18,baseScaleFactor,1.8));
        } else {
            summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * baseScaleFactor);
        }

        // Measures the summary at a width of 600 scaled units. Only when it fits in the height
        // left under the title image, less 10 px, is it centred vertically; otherwise it keeps the
        // layout's gravity inside the scroll view.
        if(( displayHeight - titleImageHeight - 10) >
                Utilities.getTextHeight(Globals.getCurrentCourseDocument().getCourseData().getSummary(),
                        (int)(600*baseScaleFactor),
                        summary.getTextSize(),
                        Typeface.create("Helvetica", Typeface.NORMAL),
                        summary.getLineHeight())){
            FrameLayout.LayoutParams layoutparamsCenteryVertical =
                    (FrameLayout.LayoutParams)summary.getLayoutParams();
            layoutparamsCenteryVertical.gravity = Gravity.CENTER_VERTICAL ;
        }

        ScrollView summaryScrollView =
                (ScrollView)findViewById(R.id.title_summary_scrollview);

        RelativeLayout.LayoutParams scrollViewLayoutParams =
                (RelativeLayout.LayoutParams)summaryScrollView.getLayoutParams();
        scrollViewLayoutParams.width = spot;
        scrollViewLayoutParams.leftMargin = (int)(30 * baseScaleFactor);

        TextView version = (TextView)findViewById(R.id.title_version);
        version.setText( Globals.getCurrentCourseDocument().getCourseData().getVersion());

        RelativeLayout.LayoutParams versionLayoutParams =
                (RelativeLayout.LayoutParams)version.getLayoutParams();
        versionLayoutParams.rightMargin = versionLayoutParams.bottomMargin =
                (int)(8 * baseScaleFactor);
        version.setLayoutParams(versionLayoutParams);

        // The icon is 64 scaled units but never less than the pixel size of 8 mm, so it stays
        // usable on small, dense screens.
        int iconSize = Math.max(
                (int) (64 * baseScaleFactor),Utilities.getPxFromMM(8));

        btnStart.setImageBitmap(Utilities.getScaledRessourceBitmap(R.drawable.start,
                iconSize, 1.0, "start"));

        RelativeLayout.LayoutParams startButtonLayoutParams =
                (RelativeLayout.LayoutParams)btnStart.getLayoutParams();

        // Puts the button at 890 scaled units, but no further right than the display width less
        // 160 dp in phone mode or 240 dp otherwise.
        if (App.mPhoneMode) {
            startButtonLayoutParams.leftMargin = Math.min(displayWidth - Utilities.dpToPx(160),
                    (int) (890 * baseScaleFactor));
        } else {
            startButtonLayoutParams.leftMargin = Math.min(displayWidth - Utilities.dpToPx(240),
                    (int) (890 * baseScaleFactor));
        }
        startButtonLayoutParams.width = iconSize;
        startButtonLayoutParams.height = iconSize;

        // When the course folder has no user data file yet, it is written once and progress is
        // started for the user. Later visits find the file and skip this.
        String fileName = Globals.getCurrentCourseInfo().getFileURL();
        Globals.getCurrentCourseDocument().getUserData();
        File testFile = new File(fileName, UserData.getUserDataFileName());
        if (!testFile.exists()){
            Globals.getCurrentCourseDocument().getUserData().SaveToFile();
            Globals.getCurrentCourseDocument().getUserData().startProgressForUser();
        }
    }

    /**
     * Builds the menu. The e-mail item is removed when the course has no valid e-mail data, and
     * the sync-info item is kept so its visibility can be updated later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.course_title_view_controller, menu);

        if( !Globals.getCurrentCourseDocument().getCourseData().HasValidEmailData()) {
            menu.removeItem(R.id.action_email);
        }

        mSyncInfoMenu = menu.findItem(R.id.action_sync_info);
        initSyncInfoMenuItem();

        onConfigureOptionsMenu(menu);
        return true;
    }

    /**
     * Checks the sync-info item again on every return to the screen, because connectivity, the
     * user or the stored sync errors may have changed in the meantime.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initSyncInfoMenuItem();
    }

    /**
     * Hides the item only when the file version is syncable, the device is online, the user is
     * registered and no sync errors are stored for the course licence. Any failing condition shows
     * it, and showSyncInfo then explains which one.
     */
    public void initSyncInfoMenuItem() {
        if (mSyncInfoMenu != null) {
            if ( (Globals.getCurrentCourseDocument().getCourseData().
                    fileVersionIsSyncable()) && ConnectivityUtils.isOnline() &&
                    (!(App.getCurrentUser().isUnregistered()) &&
                            !(new SyncInfoDataAccess(App.getContext().getContentResolver()).hasErrors(
                                    Globals.getCurrentCourseDocument().getCourseData().courseLicense.mBidString) ))) {
                    mSyncInfoMenu.setVisible(false);
            } else
                mSyncInfoMenu.setVisible(true);
        }
    }

    /**
     * Unregistered users and non-syncable courses go straight to the course map; every other case
     * enters the sync chain with both flags false.
     */
    @Override
    public void onClick(View view) {
        if (App.getCurrentUser().isUnregistered() ||
                !Globals.getCurrentCourseDocument().getCourseData().isSyncable() ) {
            Intent intent = new Intent(this, CourseMapViewController.class);
            startActivity(intent);
        } else {
            StartCourse(false, false);
        }
    }

    /**
     * isSent skips the check for unsent local actions, and isResolvedConflict skips the conflict
     * check. Callers pass (true, true) after a send or a conflict choice so the chain goes
     * straight on to the update task. Without network the course map opens at once.
     */
    public void StartCourse(boolean isResolvedConflict, boolean isSent){
       if(Utilities.isNetworkReachable(this,true)) {

           // The start button stays disabled and the progress bar visible until the update task
           // finishes, the conflict dialog is cancelled or clearing the server's copy fails. A
           // second tap cannot queue a second chain.
           btnStart.setEnabled(false);
           progressBar.setVisibility(View.VISIBLE);

           // When unsent states exist, the method returns after queuing the send task; that task's
           // completion calls back with isSent true, so the conflict check runs only after local
           // changes have been sent.
           if (!isSent) {
               UserActionDataAccess userActionStatus =
                       new UserActionDataAccess(getContentResolver());
               if (userActionStatus.hasNewStates(
                       Globals.getCurrentCourseDocument().getCourseData().courseLicense.mBidString)) {
                   Globals.getUpdateManager().addTask(new SendReversableUserActionsAsyncTask() {
                       @Override
                       protected void onPostExecute(String error) {
                           super.onPostExecute(error);
                           StartCourse(false, true);
                       }
                   });
                   return;
               }
           }

           // A conflict hands control to the dialog, whose choices call back into the chain, and
           // its cancel listener unlocks the start button again.
           if (!isResolvedConflict) {
               SyncInfoDataAccess syncInfoDataAccess = new SyncInfoDataAccess(getContentResolver());
               boolean isConflicted = syncInfoDataAccess.isConflicted(
                       Globals.getCurrentCourseDocument().getCourseData().courseLicense.mBidString);

               if (isConflicted) {
                   askManageConflicts(getString(R.string.lern_progress_changed));
                   return;
               }
           }

           // Last step of the chain: UpdateReversableUserActionsAsyncTaskEx reloads module states
           // when needed, opens the map and unlocks the button.
           Globals.getUpdateManager().addTask(new UpdateReversableUserActionsAsyncTaskEx(),
                   Globals.getCurrentCourseDocument().getCourseData().courseLicense.mBidString);

       } else {
           Intent intent = new Intent(this, CourseMapViewController.class);
           startActivity(intent);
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

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        // Cancels any pending hide before posting a new one, so the visibility listener,
        // onPostCreate and the help layer's close handler never leave two hides pending.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Handles only ExceptionExport.PERMISSIONS_REQUEST. The logcat mail is sent only when the
     * first result is PERMISSION_GRANTED; an empty or denied result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ExceptionExport.PERMISSIONS_REQUEST:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ExceptionExport.SendLogcatMail(this);
                    }
                return;
            }
        }
    }

    /**
     * In kiosk mode, back presses only count toward the three-press exit and never close the
     * screen on their own.
     */
    @Override
    public void onBackPressed() {
        if (Globals.getCurrentCourseDocument().getCourseData().isKioskMode()) {
            handleClickForKioskMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Example presses at 0, 600 and 1400 ms: the gaps of 600 and 800 ms are each within 1000 ms,
     * so the count reaches 3 and the exit runs. Any gap over 1000 ms starts the count again at 1.
     * Without a kiosk password the screen finishes at once; otherwise the password dialog is
     * posted to run after the current event returns.
     */
    private void handleClickForKioskMode(){
        long actualPressClick = System.currentTimeMillis();
        if (actualPressClick - lastClickedForExit > 1000) {
            clickedForExit = 1;
        } else {
            clickedForExit ++;

            if (clickedForExit >= 3) {
                if(StringUtils.isEmpty(Globals.getCurrentCourseDocument().getCourseData().getKioskPassword())) {
                    finish();
                } else {
                    Handler handler = new Handler();
                    handler.post(() -> {
                        askForExit();
                    });
                }
            }
        }

        lastClickedForExit = System.currentTimeMillis();
    }

    /**
     * The home button follows the same kiosk rule as back. The method returns true for every item,
     * whether or not one of the branches handled it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (android.R.id.home == item.getItemId()) {
            if (Globals.getCurrentCourseDocument().getCourseData().isKioskMode()) {
                handleClickForKioskMode();
            } else {
                finish();
            }
        } else if (R.id.action_reset == item.getItemId()) {
            ResetUserData();
        }
        else if(R.id.action_email == item.getItemId()){
            Utilities.SendFeedbackEmail(this);
        }
        else if( R.id.action_email == item.getItemId()){
            Utilities.SendFeedbackEmail(this);
        }
        else if (R.id.action_credits == item.getItemId()) {
            ShowCredits();
        } else if (item.getItemId() == R.id.action_show_help)
            showHelp();
        else if ( item.getItemId() == R.id.action_sync_info) {
            showSyncInfo();
        }

        return true;
    }

    /**
     * Checks the blocking reasons in the same order as initSyncInfoMenuItem and shows a one-button
     * dialog for the first that applies. When none applies, only stored sync errors lead to the
     * conflict dialog; otherwise nothing is shown.
     */
    public void showSyncInfo() {
        if ( !Globals.getCurrentCourseDocument().getCourseData().
                fileVersionIsSyncable() ) {
            AlertDialog diaBox = new AlertDialog.Builder(this).create();
            diaBox.setTitle(R.string.sync);
            diaBox.setMessage(getString(R.string.to_old_to_sync));
            diaBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    (di,i) -> { di.dismiss();});
            diaBox.show();
        } else if (App.getCurrentUser().isUnregistered()) {
            AlertDialog diaBox = new AlertDialog.Builder(this).create();
            diaBox.setTitle(R.string.sync);
            diaBox.setMessage(getString(R.string.unreguser_cannot_sync));
            diaBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    (di,i) -> {di.dismiss();});
            diaBox.show();
        } else if (!ConnectivityUtils.isOnline()) {
            AlertDialog diaBox = new AlertDialog.Builder(this).create();
            diaBox.setTitle(R.string.sync);
            diaBox.setMessage(getString(R.string.no_connection_for_usermessage));
            diaBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    (di,i) -> { di.dismiss();});
            diaBox.show();
        } else {
            SyncInfoDataAccess syncInfoDataAccess = new SyncInfoDataAccess(App.getContext().getContentResolver());

            if (syncInfoDataAccess.hasErrors( Globals.getCurrentCourseDocument().
                    getCourseData().courseLicense.mBidString)) {
                askManageConflicts(getString(R.string.failed_to_syncronize));
            }
        }
    }

    /**
     * The typed text must equal the kiosk password exactly, as String.equals compares case and
     * every character. A wrong entry only closes the dialog, so the user has to press three times
     * again.
     */
    public void askForExit() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.dialog_modulepassword_title);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();

                if (value.equals(Globals.getCurrentCourseDocument().getCourseData().getKioskPassword()))
                    finish();
                else
                    dialog.cancel();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = alert.create();

        // Closes the dialog by itself after 60000 ms, that is one minute, if it is still open. The
        // dismiss listener removes the pending runnable, so closing the dialog earlier by OK,
        // cancel or back leaves nothing queued.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };

        dialog.setOnDismissListener(dialogInterface -> handler.removeCallbacks(runnable));
        dialog.show();

        handler.postDelayed(runnable, 60000);
    }

    /**
     * setRetainInstance keeps the credits fragment across configuration changes such as rotation.
     */
    public void ShowCredits(){
        FragmentManager fm = getFragmentManager();
        CourseCreditsViewController creditsViewController = new CourseCreditsViewController();
        creditsViewController.setRetainInstance(true);
        creditsViewController.show(fm, "fragment_name");
    }

    /**
     * With an assessment running, the question changes and the assessment is stopped before the
     * user data is reset. Both buttons share one listener, which acts only on BUTTON_POSITIVE.
     */
    public void ResetUserData() {

        final CourseAssessment courseAssessment =
                Globals.getCurrentCourseDocument().getCourseData().getRunningAssessment();

        int question_resid = R.string.dialog_resetcourse_question;

        if(courseAssessment!=null){
            question_resid = R.string.dialog_resetcourseandcloseassessment_question;
        }

        DialogInterface.OnClickListener resetCourseDataListener   =
                (dialog, which) -> {
                    if(which == DialogInterface.BUTTON_POSITIVE){
                        if(courseAssessment!=null){
                            courseAssessment.stopAssessment();
                        }
                        Globals.getCurrentCourseDocument().getUserData().resetUserData();
                    }
                };

        new AlertDialog.Builder(this).setTitle(R.string.dialog_question_reset_title)
                .setMessage(question_resid).
                setPositiveButton(R.string.yes, resetCourseDataListener)
                .setNegativeButton(R.string.no, resetCourseDataListener)
                .show();

    }

    /**
     * Looks up the platform's status_bar_height dimension and returns 0 when the resource id is
     * not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId>0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Clears bHideMenu first so the pending auto-hide does not hide the bars the help arrows point
     * at. The offset moves menu-anchored arrows down by the action bar height that was resolved
     * from the theme.
     */
    private void showHelp() {
        bHideMenu = false;

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        Log.i("iAcademy", "StatusBar Height= " + actionBarHeight);

        Point offset =  new Point(0, actionBarHeight);

        if(mHelpViewController==null) {

            mHelpViewController = new HelpViewController();

            mHelpViewController.addHelpItem(new HelpItem(
                    R.string.k_reset_help_text,
                    HelpItem.ArrowType.kArrowShort,

                    HelpItem.ArrowOrientation.kArrowLeftUp,
                    findViewById(R.id.action_reset),offset));

            mHelpViewController.addHelpItem(new HelpItem(
                    R.string.k_credits_help_text,
                    HelpItem.ArrowType.kArrowMedium,

                    HelpItem.ArrowOrientation.kArrowLeftUp,
                    findViewById(R.id.action_credits),offset));

            // The feedback help item appears only under the same condition that keeps the e-mail
            // item in the menu.
            if ( Globals.getCurrentCourseDocument().getCourseData().HasValidEmailData()) {
                mHelpViewController.addHelpItem(new HelpItem(
                        R.string.k_feedback_help_text,
                        HelpItem.ArrowType.kArrowLong,

                        HelpItem.ArrowOrientation.kArrowLeftUp,
                        findViewById(R.id.action_email), offset));
            }

            // The start-button and library help items are added only when App.mPhoneMode is false.
            // The start item gets no offset because it is anchored to a view in the content area.
            if (!App.mPhoneMode) {
                mHelpViewController.addHelpItem(new HelpItem(
                        R.string.k_start_help_text,
                        HelpItem.ArrowType.kArrowShort,
                        HelpItem.ArrowOrientation.kArrowUpRight,
                        findViewById(R.id.start_button)));


                mHelpViewController.addHelpItem(new HelpItem(
                        R.string.k_library_help_text,
                        HelpItem.ArrowType.kArrowLong,
                        HelpItem.ArrowOrientation.kArrowRightUp,
                        findViewById(android.R.id.home), offset));
            }
        }

        // Tapping the help layer hides it, allows hiding again and schedules a new auto-hide.
        mHelpViewController.showHelp(this,
                (RelativeLayout)findViewById(R.id.view_help_layer),new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setVisibility(View.GONE);
                        bHideMenu = true;
                        delayedHide(Globals.AUTO_HIDE_DELAY_MILLIS);
                    }
                });
    }

    /**
     * Created along with the activity, so the handler uses the main thread's looper. The runnable
     * hides the system UI unless bHideMenu is false at the moment it runs.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (bHideMenu)
                mSystemUiHider.hide();
        }
    };

    /*
    Start conflictmanegment
     */

    public void askManageConflicts(String question) {
        // Returns without a dialog when offline. The positive choice keeps the local progress
        // through ClearReversibleUserActionsAsyncTaskExt, which later resends it. The negative
        // choice throws the local progress away here and resumes the chain past both checks.
        if (!ConnectivityUtils.isOnline()) return;

        AlertDialog diaBox = new AlertDialog.Builder(this).create();
        diaBox.setTitle(R.string.warning);
        diaBox.setMessage(question);
        diaBox.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.conflict_keep_local_stand),
                (di,i) -> {
                    di.dismiss();
                    Globals.getUpdateManager().
                            addTask(new ClearReversibleUserActionsAsyncTaskExt(),
                                    Globals.getCurrentCourseDocument().getCourseData().courseLicense.mBidString);
                });
        diaBox.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.conflict_discard_local_stand),
                (di,i) -> {
                    di.dismiss();
                    UserActionDataAccess userActionStatus =
                            new UserActionDataAccess(getContentResolver());
                    // Clears local actions for the licence's two ids, then resets both sync dates
                    // to one fixed timestamp before the update task runs.
                    userActionStatus.clearUserActions(Globals.getCurrentCourseDocument().getCourseData().courseLicense.mBidString,
                            Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString);

                    SyncInfoDataAccess syncInfoDataAccess = new SyncInfoDataAccess(App.getContext().getContentResolver());
                    syncInfoDataAccess.setSyncDates("2000-01-01T00:00:00Z",
                            "2000-01-01T00:00:00Z",
                            Globals.getCurrentCourseDocument().getCourseData().courseLicense.mBidString,
                            Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString,
                            false,
                            true,
                            false);

                    StartCourse(true, true);
                });

        // Runs only when the dialog is cancelled, by back or by touching outside; the button
        // handlers call dismiss, which does not call it. That is why only this path unlocks the
        // start button here.
        diaBox.setOnCancelListener((DialogInterface di) -> {
            btnStart.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        });

        diaBox.show();
    }

    /**
     * Continues the chain after local actions have been sent. An error brings up a warning whose
     * only button still goes on with the course, so a failed send never stops the start.
     */
    public class SendReversableUserActionsAsyncTaskExt extends SendReversableUserActionsAsyncTask {
        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            if (StringUtils.isNoneEmpty(error)) {
                AlertDialog diaBox = new AlertDialog.Builder(CourseTitleViewController.this).create();
                diaBox.setTitle(R.string.warning);
                diaBox.setMessage(getString(R.string.could_not_replicate_local_progress));
                diaBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_continue_learning),
                        (di,i) -> { di.dismiss(); StartCourse(true, true);});
                diaBox.show();
            } else {
                StartCourse(true,true);
            }
        }
    }

    /**
     * doInBackground runs on a worker thread. When the base task reports success, it marks local
     * actions as CS_NEW, copies flash cards into user data, resets the sync dates and queues a
     * send. All of this happens before onPostExecute runs.
     */
    public class ClearReversibleUserActionsAsyncTaskExt extends ClearReversibleUserActionsAsyncTask {
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean isSyncStateSet = super.doInBackground(params);

            if (isSyncStateSet) {
                UserActionDataAccess userActionStatus =
                        new UserActionDataAccess(App.getContext().getContentResolver());
                userActionStatus.setPersistentState(Globals.getCurrentCourseDocument().getCourseData().courseLicense.mBidString,
                        UserActionDataAccess.ChangeState.CS_NEW);

                FlashCardDataAccess flashCardDataAccess =
                        new FlashCardDataAccess(App.getContext().getContentResolver());

                flashCardDataAccess.copyToUserData(Globals.getCurrentCourseDocument().getCourseData().courseLicense.mBidString,
                        Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString);

                SyncInfoDataAccess syncInfoDataAccess = new SyncInfoDataAccess(App.getContext().getContentResolver());
                // Sets the same fixed timestamps as the discard path, but passes true rather than
                // false as the fifth flag.
                syncInfoDataAccess.setSyncDates("2000-01-01T00:00:00Z",
                        "2000-01-01T00:00:00Z",
                        Globals.getCurrentCourseDocument().getCourseData().courseLicense.mBidString,
                        Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString,
                        true,
                        true,
                        false);

                Globals.getUpdateManager().addTask(new SendReversableUserActionsAsyncTaskExt());
            }

            return isSyncStateSet;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Without the follow-up steps nothing restarts the course, so the start is offered again.
            if (!aBoolean) {
                btnStart.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The updated field comes from the base task and is true when module states must be reloaded
     * before the map opens.
     */
    private class UpdateReversableUserActionsAsyncTaskEx extends UpdateReversableUserActionsAsyncTask {
        @Override
        protected void onPostExecute(String conflictString) {
            super.onPostExecute(conflictString);
            if (updated) {
                Globals.getCurrentCourseDocument().ReloadModuleStates();
            }

            // Navigation happens only while this screen is the current activity. A finished update
            // therefore does not open the course map over another screen, but the start button is
            // offered again either way.
            if (ActivityEx.getCurrentActivity() instanceof CourseTitleViewController) {
                Intent intent = new Intent(CourseTitleViewController.this, CourseMapViewController.class);
                startActivity(intent);
            }
            btnStart.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }
}
