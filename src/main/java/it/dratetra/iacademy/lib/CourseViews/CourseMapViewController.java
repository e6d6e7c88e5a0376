package it.dratetra.iacademy.lib.CourseViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssessment;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssignmentGame;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCards;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseModule;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseQuiz;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUnit;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseWebContent;
import it.dratetra.iacademy.lib.CourseFileClasses.ModuleListActivity;
import it.dratetra.iacademy.lib.DerivedViewClasses.ResponsiveImageButton;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.UpdateUserMessageTask;
import it.dratetra.iacademy.util.BitmapFactoryUtils;
import it.dratetra.iacademy.util.NoteViewDragListener;
import it.dratetra.iacademy.util.SystemUiHider;
import it.dratetra.iacademy.util.SystemUiHiderBase;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the course map: one button per module, placed on a 1024 x 704 standard layout scaled to
 * the screen. Module state (visibility, enabled, progress, lock and download icons) is refreshed
 * in onResume.
 */
public class CourseMapViewController extends ActivityEx {

    // VARIABLES to speed up performance
    private Bitmap bitmapTouched;
    private Bitmap bitmapDone;
    private Bitmap bitmapLocked;
    private Bitmap bitmapFailed;
    private Bitmap bitmapDownload;
    private Integer bitmapStateXDisplacement;
    private Integer bitmapStateYDisplacement;

    // The instance of the SystemUi Hider; used to hide navigation bar
    private SystemUiHider mSystemUiHider;

    // The handler for the broadcast receiver to update the download symbols
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "updateCloudSymbol" message refreshes the download icons; any other message
            // is ignored.
            if (intent.getStringExtra("message").equals("updateCloudSymbol")) {
                updateCloudSymbols();
            }
        }
    };

    ////////// APP EVENT HANDLERS AND LIFECYCLE CALLBACKS
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_map_view_controller);

        // Set Title of the Action Bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(Globals.getCurrentCourseDocument().getCourseData().getWindowTitle());

        // Get the main view
        final View contentView = findViewById(R.id.layout_main);
        // Attaches DragListener to the main View and allowes the main View to accept Drag Actions
        contentView.setOnDragListener(new NoteViewDragListener(true));

        mSystemUiHider=SystemUiHiderBase.getInstance(this, contentView, Globals.HIDER_FLAGS);
        mSystemUiHider.setup();
        // Listener for hiding the action bar if triggered
        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                if (visible) {
                    // Each time the system bars become visible they are hidden again after 3
                    // seconds.
                    delayedHide(Globals.AUTO_HIDE_DELAY_MILLIS);
                }
            }
        });

        /* Show the action bar when the top of the screen is touched */
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Only a touch-down in the top strip brings the bars back. The listener
                        // returns true, so the content view consumes every touch.
                        if(motionEvent.getY() < Globals.ShowActionBarTouchAera)
                            mSystemUiHider.show();
                        break;
                }
                return true;
            }
        });


        ///////////////////// Fill in the course map
        // Get a reference to the current CourseData Instance
        CourseData tCourseData = Globals.getCurrentCourseDocument().getCourseData();

        float scaleRatio;
        // Get the current Height and width
        int iHeight = Utilities.getDisplayHeight(this);
        int iWidth = Utilities.getDisplayWidth(this);

        // Calculate a scale factor once; 1024 wide, 704 high is our standard
        scaleRatio = Math.min(iWidth / 1024.0f, iHeight / 704.0f);

        // Get the reference to the ContentArea and reduce it to the size of the background (whereever it is)
        RelativeLayout layout = findViewById(R.id.course_map_content_area);
        // The content area spans the full width and is exactly the scaled standard height,
        // centered. At 1920 x 1080 that height is 704 * 1.534 = 1080.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, (int) (704 * scaleRatio));
        lp.setMargins(0, 0, 0, 0);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(lp);
        // xOffset shifts the module frames horizontally, yOffset is the horizontal border they must keep
        double xOffset = 0;
        double yOffset = 0;

        // Does it have a background and is it an image?
        if (Utilities.isNotNullNotEmptyNotWhiteSpace(tCourseData.getMapBackground())) {
            // Get the current background image as a bitmap
            ImageView backgroundImage = findViewById(R.id.course_map);
            Bitmap bitmap = BitmapFactoryUtils
                    .decodeFile(new File(Globals.getCurrentCourseInfo().getFileURL()
                            + tCourseData.getMapBackground())
                            .getAbsolutePath());

            // Get the ratios of the screen and of the image; a missing or undecodable image
            // counts as one of the standard ratio
            double bitmapRatio = bitmap != null ? (double) bitmap.getWidth() / bitmap.getHeight() : 1.454545497894287;
            double screenRatio = (double) iWidth / iHeight;

            // This constant equals 1024 / 704, the standard aspect ratio. Screens wider than that
            // have empty space at the sides of the scaled standard area.
            if (screenRatio > 1.454545497894287) {
                // The screen is very wide so we need to limit the displacement
                // to what it should be on the standard layout scaled to the current size
                if (bitmapRatio >= 1.454545497894287) {
                    // If the image ratio is larger than the screen we can simply use CENTER_CROP
                    if (bitmapRatio > screenRatio) {
                        // The image is wider than the screen, so it fills the whole screen with
                        // CENTER_CROP. Modules are shifted by xOffset to stay centered over the
                        // standard area. At 1920 x 1080, xOffset = (1920 - 1570) / 2 = 175.
                        lp = new RelativeLayout.LayoutParams(
                                iWidth, iHeight);
                        xOffset = (iWidth - (int) (1024 * scaleRatio)) / 2.0;
                        lp.setMargins(0, 0, 0, 0);
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        backgroundImage.setLayoutParams(lp);
                    } else {
                        // The image is wider than the standard ratio but narrower than the screen.
                        // yOffset is half the width the screen has beyond the image scaled to
                        // screen height. For a ratio of 1.6 at 1920 x 1080 that is (1920 - 1728) /
                        // 2 = 96, and modules are kept within it.
                        yOffset = (iWidth - (bitmapRatio * iHeight)) / 2;
                        xOffset = (iWidth - (int) (1024 * scaleRatio)) / 2.0;
                    }

                } else {
                    // The image is narrower than the standard ratio, so it is limited to the
                    // scaled standard width. The border equals xOffset, which keeps the modules
                    // over the image.
                    xOffset = (iWidth - (int) (1024 * scaleRatio)) / 2.0;
                    yOffset = xOffset;
                    lp = new RelativeLayout.LayoutParams(
                            (int) (1024 * scaleRatio), iHeight);
                    lp.setMargins(0, 0, 0, 0);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    backgroundImage.setLayoutParams(lp);
                }
            } else {
                // The screen is equal or analoguous to the standard aspect ratio
                if (bitmapRatio >= 1.454545497894287) {
                    lp = new RelativeLayout.LayoutParams(
                            iWidth, (int) (704 * scaleRatio));
                    lp.setMargins(0, 0, 0, 0);
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    backgroundImage.setLayoutParams(lp);
                } else {
                    lp = new RelativeLayout.LayoutParams(
                            iWidth, (int) (704 * scaleRatio));
                    lp.setMargins(0, 0, 0, 0);
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    backgroundImage.setLayoutParams(lp);
                }
            }

            backgroundImage.setImageBitmap(bitmap);

            // Otherwise simply move out by 0.5 * (Width - ScaledWidth) = xOffset
        } else {
            // Without a background image, only the horizontal centering applies. yOffset stays 0,
            // so the clamps use the screen edges.
            xOffset = (iWidth - (int) (1024 * scaleRatio)) / 2.0;
            layout.setBackgroundColor(Color.WHITE);
        }

        // Initialise the state image displacements and bitmaps
        bitmapStateXDisplacement = (int) (24 * scaleRatio);
        bitmapStateYDisplacement = (int) (16 * scaleRatio);

        // The state and download bitmaps are created once here and reused for every module.
        bitmapTouched = Utilities.getScaledRessourceBitmap(R.drawable.status_touched, 40, scaleRatio, "map");
        bitmapDone = Utilities.getScaledRessourceBitmap(R.drawable.status_correct, 40, scaleRatio, "map");
        bitmapLocked = Utilities.getScaledRessourceBitmap(R.drawable.status_locked, 40, scaleRatio, "map");
        bitmapFailed = Utilities.getScaledRessourceBitmap(R.drawable.status_incorrect, 40, scaleRatio, "map");
        bitmapDownload = Utilities.getScaledRessourceBitmap(R.drawable.status_download, 40, scaleRatio, "map");

        // Determine the text size for the captions
        float stateTextSize = 15.0f * scaleRatio;

        if(App.mPhoneMode)
            stateTextSize = Utilities.getPxWithMinSize(stateTextSize, scaleRatio, 1.8);

        // Now add an ImageView for every Module that has a buttonImage
        for (int i = 0; i < tCourseData.modules.size(); i++) {
            CourseModule tModule;
            tModule = tCourseData.modules.get(i);
            // Modules with no button image or an empty frame get no button. As a result they also
            // get no caption, state image or download icon.
            if (Utilities.isNotNullNotEmptyNotWhiteSpace(tModule.getButtonImage()) &&
                    (tModule.getButtonFrame().width() > 0) && (tModule.getButtonFrame().height() > 0)) {
                // Reset this to null
                tCourseData.modules.get(i).setStateImage(null);

                // create a new ImageView instance and update its layoutparameters
                ResponsiveImageButton imageButton = new ResponsiveImageButton(getBaseContext());
                // Compute the height and witdth of the frame
                int scaledWidth = (int) (tModule.getButtonFrame().width() * scaleRatio);
                int scaledHeight = (int) (tModule.getButtonFrame().height() * scaleRatio);


                // Compute the left and top margin
                int left = (int) Math.max(yOffset, xOffset + tModule.getButtonFrame().left * scaleRatio);
                left = (int) Math.min(left, iWidth - yOffset - scaledWidth);
                int top = (int) (tModule.getButtonFrame().top * scaleRatio);

                // Compute the width of the caption
                int captionTextWidth;
                int captionAreaWidth;
                // First the ideal area (2.5 times the imageButton but at least 15 mm wide)
                captionAreaWidth = Math.max((int) (2.5 * scaledWidth), Utilities.getPxFromMM(15));
                // Then the actual size (Width of the text and 10% padding)
                captionTextWidth = (int) (Utilities.getTextWidth(tCourseData.modules.get(i).getButtonCaption(),
                        stateTextSize, Typeface.create("Helvetica", Typeface.BOLD)) * 1.1);

                // Whichever is smaller
                captionAreaWidth = Math.min(captionAreaWidth, captionTextWidth);

                // Update the parameters for the ImageButton
                int id = Utilities.generateViewId();

                imageButton.setId(id);

                lp = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
                lp.setMargins(left, top, 0, 0);
                imageButton.setLayoutParams(lp);
                // Set its tag to the module, so we can fetch it on click
                imageButton.setTag(tModule);
                // Now link imageButton to our onClickOnImage() method
                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onClickOnImage(view);
                    }
                });

                // Load the button image and scale it to fit the frame
                Bitmap moduleBitmap = BitmapFactoryUtils.decodeFile(new File(Globals.getCurrentCourseInfo().getFileURL()
                        + tCourseData.modules.get(i).getButtonImage())
                        .getAbsolutePath());
                // A missing file leaves the button without an image. Otherwise the image is fitted
                // inside the frame while keeping its aspect ratio. For example, a 400 x 400 bitmap
                // in a 200 x 100 frame scales by 0.25 to 100 x 100.
                if(moduleBitmap != null){
                    double scaleButtonImage = Math.min(((double)scaledWidth / moduleBitmap.getWidth()), ((double)scaledHeight / moduleBitmap.getHeight()));
                    moduleBitmap = Bitmap.createScaledBitmap(moduleBitmap, (int)(moduleBitmap.getWidth() * scaleButtonImage), (int)(moduleBitmap.getHeight() * scaleButtonImage), true);
                }

                imageButton.setImageBitmap(moduleBitmap);

                // The background is fully transparent so only the module image shows over the map.
                imageButton.setBackgroundColor(0x00000000);
                // Dim the ImageButton and keep it disabled until onResume enables it
                Utilities.SetAlphaToImageView(imageButton, 100);
                imageButton.setEnabled(false);

                // Add it to the Layout
                layout.addView(imageButton);

                // Center the caption below the image, but keep it inside the border
                left = (int) Math.max(yOffset, (scaledWidth - captionAreaWidth) / 2 + left);

                if (tCourseData.getShowModuleCaptions()) {
                    // Now Add a TextView to the Layout
                    TextView textView = new TextView(getBaseContext());
                    // A caption that would cross the right border is pinned to it and
                    // right-aligned. When left is 0 or less, the default gravity stays.
                    if (left > iWidth - yOffset - captionAreaWidth) {
                        left = (int) (iWidth - yOffset - captionAreaWidth);
                        textView.setGravity(Gravity.RIGHT);
                    } else if (left > 0) {
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    }

                    // The caption is stored on the module so onResume can hide, show and recolor
                    // it with its button.
                    tModule.setTextViewCaption(textView);
                    lp = new RelativeLayout.LayoutParams(captionAreaWidth,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(left, 2, 0, 0);
                    lp.addRule(RelativeLayout.BELOW, id);
                    textView.setLayoutParams(lp);

                    // Apply the text to the TextView
                    textView.setText(tCourseData.modules.get(i).getButtonCaption());
                    // Set the display properties of the TextView
                    textView.setTextColor(Color.GRAY);
                    // The size is set in pixels because stateTextSize is already scaled.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, stateTextSize);
                    textView.setTypeface(null, Typeface.BOLD);
                    layout.addView(textView);
                }

            }

        }

        // Check if we need to skip directly to the module
        CourseModule tModule = tCourseData.GetDirectModulAccess();
        // Direct module access opens that module immediately, without waiting for a tap on the
        // map.
        if (tModule != null) StartModule(tModule);


    }

    ////////// METHODS LOADING/STARTING MODULES/ACTIVITIES AND HANDLING RESULTS
    /////////////////////////////////////////////////////////////////////////

    /**
     * Starts the given module without a specific slide.
     *
     * @param tModule the module to start
     */
    public void StartModule(final CourseModule tModule) {
        // Starts the module at its default position, without a slide id.
        StartModule(tModule, null);

    }

    public void StartModule(final CourseModule tModule, String slideID) {
        // Check the type of the module and launch according View
        boolean isAssessment = tModule instanceof CourseAssessment;

        // Only non-assessment modules are marked as touched when they are opened.
        if (!isAssessment) {
            Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(UserData.ModuleState.kTouched,
                    tModule.getModuleId(), tModule.getIdentifier());
        }

        Intent intent;
        Bundle b = new Bundle();
        b.putString("item_id", tModule.getModuleId());

        if (Utilities.isNotNullNotEmptyNotWhiteSpace(slideID)) {
            b.putString("slide_id", slideID);
        }
        intent = null;
        if (tModule instanceof CourseUnit) {
            intent = new Intent(this, CourseUnitViewController.class);
        } else if (tModule instanceof CourseAssignmentGame) {
            // Courses with a file format version of 2000000 or higher use the newer assignment
            // game view.
            if (Globals.getCurrentCourseDocument().getCourseData().getFileFormatVerison() >= 2000000) {
                intent = new Intent(this, CourseAssignmentGameViewController.class);
            } else {
                intent = new Intent(this, CourseAssignmentGameViewController14.class);
            }
        } else if (tModule instanceof CourseQuiz) {
            intent = new Intent(this, CourseQuizViewController.class);
        } else if (tModule instanceof CourseAssessment) {
            intent = new Intent(this, CourseAssessmentViewController.class);
        } else if (tModule instanceof CourseFlashCards) {
            intent = new Intent(this, CourseFlashCardsViewController.class);
        } else if (tModule instanceof CourseWebContent) {

            // Need to check if the course has been downloaded
            if (!App.IsCourseDownloaded(Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString)) {

                // Need to get network information to determine connectivity
                ConnectivityManager cm;
                NetworkInfo activeNetwork;
                boolean isConnected = false;
                boolean isWiFi = false;

                cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                activeNetwork = cm.getActiveNetworkInfo();

                if ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting())) {
                    isConnected = true;
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        isWiFi = true;
                    }
                }

                // Not connected, tell the user to connect first
                if (!isConnected) {
                    Toast.makeText(CourseMapViewController.this, getString(R.string.message_no_network_connection_available), Toast.LENGTH_LONG).show();
                    // If this was a deep link, finish now
                    if (Globals.getCurrentCourseDocument().getCourseData().GetDirectModulAccess() != null)
                        finish();
                }
                // Connected but not wifi, make sure the user really wants to start the module
                else if (!isWiFi) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CourseMapViewController.this);
                    // The dialog cannot be dismissed without a choice, so the deep-link finish on
                    // cancel always gets a chance to run.
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.warning));
                    builder.setMessage(getString(R.string.message_no_additional_costs_for_download));
                    builder.setPositiveButton(getString(R.string.message_force_download), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            startCourseWebContent(tModule);
                        }
                    });

                    builder.setNegativeButton(getString(R.string.button_text_cancel), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            // If this was a deep link, finish now
                            if (Globals.getCurrentCourseDocument().getCourseData().GetDirectModulAccess() != null)
                                finish();
                        }
                    });
                    builder.show();
                    // Connected, and on wifi, start the WebContentViewController
                } else {
                    startCourseWebContent(tModule);
                }
            } else {
                startCourseWebContent(tModule);
            }
        }

        // For web content, intent stays null because startCourseWebContent launches the activity
        // itself.
        if (intent != null) {
            // Add the Bundle
            intent.putExtras(b);
            // Start the new activity, web content expects a result
            if (tModule instanceof CourseWebContent) {
                startActivityForResult(intent, Globals.ACTIVITY_RESULT_COURSE_MODULE_WEBCONTENT);
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * Starts web content with request code 4, which onActivityResult uses to finish after a deep
     * link.
     */
    public void startCourseWebContent(CourseModule tModule) {
        Intent intentLaunch;
        try {
            // The class is looked up by name. A failure, such as the class not being found, is
            // caught and only its message is shown in a toast.
            Class launchClass = Class.forName("it.dratetra.iacademy.lib.CourseViews.CourseWebContentViewController");
            intentLaunch = new Intent(CourseMapViewController.this, launchClass);
            Bundle b = new Bundle();
            b.putString("item_id", tModule.getModuleId());
            // Add the Bundle
            intentLaunch.putExtras(b);
            startActivityForResult(intentLaunch, Globals.ACTIVITY_RESULT_COURSE_MODULE_WEBCONTENT);

        } catch (Exception ex) {
            Toast.makeText(CourseMapViewController.this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * onClickOnImage
     *
     * @param view the clicked module button
     */
    public void onClickOnImage(View view) {
        if (view.getTag() instanceof CourseModule) {
            CourseModule mod = ((CourseModule) view.getTag());

            // Check if we need a password
            if (Utilities.isNotNullNotEmptyNotWhiteSpace(mod.getPassword())
                    && mod.getModuleState() == UserData.ModuleState.kUntouched) {
                GetPassword(view);
            } else {
                StartModule(((CourseModule) view.getTag()));
            }
        }
    }

    // Method to only update the download symbols
    private void updateCloudSymbols() {

        // Get a reference to the layout and and an image view
        RelativeLayout layout = findViewById(R.id.course_map_content_area);
        // Only buttons tagged with web content modules can carry a download icon.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof ImageButton) {
                if (view.getTag() instanceof CourseModule) {
                    CourseModule mod = ((CourseModule) view.getTag());
                    if (mod instanceof CourseWebContent) {
                        updateCloudSymbol(mod, layout, view);
                    }
                }
            }
        }

    }

    private void updateCloudSymbol(CourseModule tModule, ViewGroup layout, View moduleView) {
        // Get the download symbol
        ImageView iconView = tModule.getDownloadImage();
        // Only handle it if it exists or the course has not been downloaded yet
        if ((iconView != null) || (!App.IsCourseDownloaded(Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString))) {


            // Check if we already have a Download Image for this module
            // If not, we need to make one
            if (iconView == null) {

                // Create an ImageView Instance and set the image to the download symbol
                iconView = new ImageView(getBaseContext());

                iconView.setImageBitmap(bitmapDownload);

                // Set it as the DownloadImage
                tModule.setDownloadImage(iconView);

                // Set the reference to the newly created ImageView
                RelativeLayout.LayoutParams fromButtonParams = (RelativeLayout.LayoutParams) moduleView.getLayoutParams();
                // Update its layoutparameters
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The download icon sits up and to the left of the button's top-left corner. The
                // state image uses the top-right corner instead.
                layoutParams.setMargins(fromButtonParams.leftMargin - bitmapStateXDisplacement, fromButtonParams.topMargin - bitmapStateYDisplacement, 0, 0);
                iconView.setLayoutParams(layoutParams);

                // Add it to the Layout
                layout.addView(iconView);
            }

            // Hide the symbol once the course is downloaded, otherwise show it
            if (App.IsCourseDownloaded(Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString)) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        // Add the broadcast receiver for the icon updates
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("updateCloudSymbol"));

        RelativeLayout r = (RelativeLayout) findViewById(R.id.course_map_content_area);
        // Set the visibility and state images for all modules correctly
        for (int i = 0; i < r.getChildCount(); i++) {
            View tView = r.getChildAt(i);
            if (tView instanceof ImageButton) {
                if (tView.getTag() instanceof CourseModule) {
                    CourseModule mod = ((CourseModule) tView.getTag());
                    if (mod.isHidden()) {
                        tView.setVisibility(View.INVISIBLE);

                        if (mod.getTextViewCaption() != null)
                            mod.getTextViewCaption().setVisibility(View.INVISIBLE);
                    } else {
                        // Visibility is changed only when it differs, so buttons that are already
                        // visible are not touched.
                        if (tView.getVisibility() != View.VISIBLE) {
                            tView.setVisibility(View.VISIBLE);

                            if (mod.getTextViewCaption() != null)
                                mod.getTextViewCaption().setVisibility(View.VISIBLE);
                        }
                        // If the module has been disabled, we also need to make its transparent
                        if (!mod.isEnabled()) {
                            // The button's own enabled flag records what was last applied. Alpha
                            // and caption color are changed only when the module state differs
                            // from it.
                            if (tView.isEnabled()) {
                                Utilities.SetAlphaToImageView((ImageButton) tView, 100);

                                if (mod.getTextViewCaption() != null)
                                    mod.getTextViewCaption().setTextColor(Color.GRAY);

                                tView.setEnabled(false);
                            }
                        } else {
                            if (!tView.isEnabled()) {
                                Utilities.SetAlphaToImageView((ImageButton) tView, 255);

                                if (mod.getTextViewCaption() != null) {
                                    mod.getTextViewCaption().setTextColor(mod.getButtonCaptionColor());
                                    // Add shadow to current Captions
                                    mod.getTextViewCaption().setShadowLayer(1.5f, -1, 1, Color.BLACK);
                                }

                                tView.setEnabled(true);
                            }
                        }
                    }

                    // Prepare the Layers for the State Images if needed
                    // either if show progress is set or if a lock is set
                    if ((mod.getStateImage() == null) &&
                            (Globals.getCurrentCourseDocument().getCourseData().getShowProgress() ||
                                    (StringUtils.isNoneBlank(mod.getPassword()) && !mod.isHidden()))) {
                        ImageView imageView = new ImageView(getBaseContext());

                        // Set the reference to the ImageButton
                        RelativeLayout.LayoutParams fromButtonParams = (RelativeLayout.LayoutParams) tView.getLayoutParams();
                        // Update its layoutparameters
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // The layer sits over the button's top-right corner: left margin plus
                        // width, minus the displacement.
                        layoutParams.setMargins(fromButtonParams.leftMargin + fromButtonParams.width -
                                bitmapStateXDisplacement, fromButtonParams.topMargin - bitmapStateYDisplacement, 0, 0);
                        imageView.setLayoutParams(layoutParams);
                        r.addView(imageView);

                        mod.setStateImage(imageView);
                        // The tag holds the drawable id of the bitmap currently shown, and 0 means
                        // none yet. Every branch below casts the tag to int, so it must always
                        // hold an Integer.
                        imageView.setTag(0);
                    }

                    if (Globals.getCurrentCourseDocument().getCourseData().getShowProgress()) {
                        ImageView moduleImageView = mod.getStateImage();
                        if (mod.isHidden() && moduleImageView != null) {
                            moduleImageView.setVisibility(View.GONE);
                        } else {
                            moduleImageView.setVisibility(View.VISIBLE);
                        }
                        UserData.ModuleState state = mod.getModuleState();
                        if (state == UserData.ModuleState.kTouched) {
                            // The bitmap is set again only when the shown state changes.
                            if ((int) moduleImageView.getTag() != R.drawable.status_touched) {
                                moduleImageView.setImageBitmap(bitmapTouched);
                                moduleImageView.setTag(R.drawable.status_touched);
                            }
                        } else if (state == UserData.ModuleState.kFailed) {
                            if ((int) moduleImageView.getTag() != R.drawable.status_incorrect) {
                                moduleImageView.setImageBitmap(bitmapFailed);
                                moduleImageView.setTag(R.drawable.status_incorrect);
                            }
                        } else if (state == UserData.ModuleState.kDone) {
                            if ((int) moduleImageView.getTag() != R.drawable.status_correct) {
                                moduleImageView.setImageBitmap(bitmapDone);
                                moduleImageView.setTag(R.drawable.status_correct);
                            }
                        } else if (Utilities.isNotNullNotEmptyNotWhiteSpace(mod.getPassword()) && (!mod.isHidden())) {
                            if ((int) moduleImageView.getTag() != R.drawable.status_locked) {
                                moduleImageView.setImageBitmap(bitmapLocked);
                                moduleImageView.setTag(R.drawable.status_locked);
                            }
                            // The lock icon follows the button's dimming.
                            if (!tView.isEnabled()) {
                                Utilities.SetAlphaToImageView(moduleImageView, 100);
                            } else {
                                Utilities.SetAlphaToImageView(moduleImageView, 255);
                            }
                        }
                    } else {
                        if (Utilities.isNotNullNotEmptyNotWhiteSpace(mod.getPassword()) && (!mod.isHidden())) {
                            ImageView moduleImageView = mod.getStateImage();
                            // Without progress display, the lock is the only state icon. It
                            // disappears once the module has been opened.
                            if (mod.getModuleState() != UserData.ModuleState.kUntouched) {
                                moduleImageView.setVisibility(View.GONE);
                            } else if ((int) moduleImageView.getTag() != R.drawable.status_locked) {
                                moduleImageView.setImageBitmap(bitmapLocked);
                                moduleImageView.setTag(R.drawable.status_locked);
                                if (!tView.isEnabled()) {
                                    Utilities.SetAlphaToImageView(moduleImageView, 100);
                                } else {
                                    Utilities.SetAlphaToImageView(moduleImageView, 255);
                                }
                            }
                        }
                    }
                }
            }

            // Every child is relaid out after the changes above.
            tView.requestLayout();
        }

        // Display Message to Enterprise Users
        if (App.getCurrentUser().isEnterpriseUser() && (Utilities.isNetworkReachable(this, true))) {
            // Get potential user message
            UpdateUserMessageTask updateMessageTask = new UpdateUserMessageTask();
            // Running on the thread pool keeps this request from queuing behind other AsyncTasks.
            updateMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.Min_Sync_Time);
        }

        super.onResume();
    }

    ////////// LIFECYCLE CALLBACKS TO MANAGE OPTION MENU
    /////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.course_map_view_controller, menu);

        // Set the Visibility of the Menu Items
        // Remove the email option if there is no valid email data
        if (!Globals.getCurrentCourseDocument().getCourseData().HasValidEmailData()) {
            // Items for features with no content are removed, so the menu shows only usable
            // actions.
            menu.removeItem(R.id.action_email);
        }
        // Same for Glossary and Literature
        if (Globals.getCurrentCourseDocument().getCourseData().GetGlossaryItemCount() == 0) {
            menu.removeItem(R.id.action_glossary);
        }

        if (Globals.getCurrentCourseDocument().getCourseData().GetLiteratureItemCount() == 0) {
            menu.removeItem(R.id.action_literature);
        }

        // The shared menu configuration runs after the course-specific removals.
        onConfigureOptionsMenu(menu);

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The system bars are hidden shortly after the activity is created.
        delayedHide(Globals.InitialActionBarHideDelay);
    }


    @Override
    protected void onPause() {
        // Remove the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The Home Button
        if (android.R.id.home == item.getItemId()) {
            // Home closes the map and returns to the previous screen.
            finish();
        }
        // The Glossary Button
        else if (R.id.action_glossary == item.getItemId()) {
            Globals.ShowGlossary(this);
        }
        // The Notes Button
        else if (R.id.action_notes == item.getItemId()) {
            ShowNotes();
        }
        // The Email Button
        else if (R.id.action_email == item.getItemId()) {
            Utilities.SendFeedbackEmail(this);
        }
        // The Literature Button
        else if (R.id.action_literature == item.getItemId()) {
            Globals.ShowLiterature(this);
        }
        // The Finder Button
        else if (R.id.action_finder == item.getItemId()) {
            Globals.ShowFinder(this);
        } else {
            // Other items go to the base class, but the result is always true.
            super.onOptionsItemSelected(item);
        }

        return true;
    }

    ////////// HELPLER METHODS FOR THE VIEW CONTROLLER
    /////////////////////////////////////////////////////


    private void ShowNotes() {
        // Call the method for updating the Notes
        Globals.getCurrentCourseDocument().getCourseData().UpdateNotesInfo();

        // Update the course module
        if (Globals.getCurrentCourseDocument().getCourseData().noteModules.size() == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), this.getResources()
                    .getString(R.string.dialog_no_entries_available), Toast.LENGTH_SHORT);
            toast.show();
        } else {
            Intent intent = new Intent(this, ModuleListActivity.class);
            startActivity(intent);
        }

    }

    // Implementation of the password protection
    // Displays an alertView if a password has been given
    private void GetPassword(View view) {
        // get reference for module
        final CourseModule module = (CourseModule) view.getTag();

        // Display an Alertview with a single Textbox
        AlertDialog.Builder alert = new AlertDialog.Builder(CourseMapViewController.this);

        alert.setTitle(R.string.dialog_modulepassword_title);
        alert.setMessage(R.string.dialog_modulepassword_text);

        // Set an EditText view to get user input
        final EditText input = new EditText(CourseMapViewController.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Retrieve value
                if (input.getText().toString().equals(module.getPassword())) {
                    StartModule(module);
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }


    ////////// SYSTEMUIHIDER
    /////////////////////////////////////////////////////

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
            @Override
            public void run() {
                mSystemUiHider.hide();
            }
        };

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        // Removing the pending call first ensures only one hide is ever scheduled, timed from the
        // latest request.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    ////////// APP EVENT HANDLERS
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(final int requestCode,
                                    int resultCode,
                                    Intent returnIntent) {
        switch (requestCode) {
            case Globals.ACTIVITY_RESULT_FINDER:
                // A successful result carries item_id and an optional slide_id, and the module is
                // opened at that slide.
                if (resultCode == RESULT_OK) {
                    // Get the bundle
                    Bundle extra = returnIntent.getExtras();

                    // Start the view controller
                    String tModuleId = extra.getString("item_id");
                    String tSlideID = extra.getString("slide_id");

                    StartModule(Globals.getCurrentCourseDocument().getCourseData().GetModuleById(tModuleId), tSlideID);
                }
                break;

            case Globals.ACTIVITY_RESULT_COURSE_MODULE_WEBCONTENT:
                // Returning from web content: if we deep linked, finish this activity as well
                CourseData data = Globals.getCurrentCourseDocument().getCourseData();
                if (data.GetDirectModulAccess() != null) {
                    finish();
                }
                break;

            default:
                break;
        }
        // The base class sees every result, including the ones handled here.
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }
}
