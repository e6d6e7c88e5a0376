/*
 * Builds one slide page, either of a course unit or of a flash card, on a 1024×704 design canvas
 * scaled to fit the screen. onCreateView looks the slide up in the current course document. It
 * then lays out the title, the HTML text in a WebView, an optional image or video, the action
 * buttons and the user notes. Pinch and double-tap gestures on the text call changeZoom, which
 * flips slide.zoomed, widens the text box for some layouts and reloads the text at a larger scale.
 * Action buttons route either to sound playback, which goes through one static MediaPlayer held by
 * CourseUnitViewController, or to a purchase screen. The inner video controller adds a fullscreen
 * toggle that swaps the media frame between its slide layout params and match-parent.
 */
package it.dratetra.iacademy.lib.CourseViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.ActionButton;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCard;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCards;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUnit;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUnitSlide;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUserNote;
import it.dratetra.iacademy.lib.CourseFileClasses.IapButton;
import it.dratetra.iacademy.lib.CourseFileClasses.SoundButton;
import it.dratetra.iacademy.lib.CourseViews.Notes.NoteViewContainer;
import it.dratetra.iacademy.lib.CourseViews.Notes.NoteViewController;
import it.dratetra.iacademy.lib.DerivedViewClasses.ResponsiveImageButton;
import it.dratetra.iacademy.lib.DownloadCenter.DownloadDetailActivity;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Glossary.GlossaryItem;
import it.dratetra.iacademy.lib.Literature.LiteratureItem;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.util.BitmapFactoryUtils;
import it.dratetra.iacademy.util.NoteViewDragListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance is created with its position, module id and sub id in the arguments bundle, and
 * rebuilds its whole view from those in onCreateView.
 */
public class CourseUnitSectionFragment extends Fragment
{
	/**
	 * Argument key for the slide index, which is both the fragment's slot in the pager adapter and
	 * the index into the unit's slides or the flash card list.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";
	public static final String ARG_SECTION_MODULE_ID = "module_id";
	public static final String ARG_SECTION_MODULE_SUB_ID = "module_sub_id";
	/**
	 * Module id from the arguments, used to look up the unit or flash card module and to load the
	 * user notes.
	 */
	private String mModuleId;
	/**
	 * Sub id from the arguments; it picks the slide of a flash card and, with the module id,
	 * selects the user notes.
	 */
	private String mSlideId;
	/**
	 * True when the host is a CourseUnitViewController; when false, onCreateView casts the host to
	 * CourseFlashCardsViewController.
	 */
	private boolean isCourseUnitChild;
	private ViewGroup mRootView;
	private View mediaFrame;
	private int pos;
	/**
	 * The zoom state is stored on the slide object itself, not on the fragment, so onCreateView
	 * resets it for each new view.
	 */
	private CourseUnitSlide slide;
	  /**
	   * Layout of the image or video frame; it is kept in a field so that MinimizeControl can
	   * restore the slide layout after fullscreen.
	   */
	  RelativeLayout.LayoutParams mediaParams;
	  /**
	   * Layout of the text WebView; changeZoom mutates this object in place and then requests a
	   * layout.
	   */
	  RelativeLayout.LayoutParams webParams;
	  /**
	   * Canvas-sized layout of the background, restored by MinimizeControl after fullscreen.
	   */
	  private RelativeLayout.LayoutParams backGroundParams;
	  RelativeLayout backGroundView;
	  WebView webTextView;
	  /**
	   * Factor from design units to pixels, the smaller of width/1024 and height/704; a 1280×800
	   * screen gives min(1.25, 1.136) = 1.136.
	   */
	  float scale;
	  /**
	   * Running product of pinch factors since the last change of pinch direction or the last zoom
	   * toggle; 1 means neutral.
	   */
	  float scaleByGesture;
	  String baseFilePath;
	  /**
	   * Set only when the slide media contains "mp4"; onStart tests it for null.
	   */
	  public VideoView videoView;
	  public MediaController mediaController;
	  /**
	   * Initial WebView scale in percent, computed once in onCreateView; zooming in uses 1.5 times
	   * this value.
	   */
	  int webScale;
	  public static final String TAG = "CourseUnitSF";
	  
	  @Override
	  public void onDestroyView(){
		  super.onDestroyView();
	  }
	  
	  /**
	   * Detaches and destroys the slide's WebView before dropping the root. Any exception here is
	   * swallowed so that super.onDestroy still runs.
	   */
	  @Override
	  public void onDestroy(){
		  try{
			  // Looks the WebView up again from the root, so the field and the local both refer to
			  // the view that is removed and destroyed.
			  WebView webLeakTestView = webTextView = (WebView) mRootView.findViewById(R.id.section_webview);
			  mRootView.removeView(webLeakTestView);
			  webTextView.removeAllViews();
			  webTextView.destroy();
		  }catch(Exception e){}
		  mRootView = null;
		  super.onDestroy();
	  }

	  public void setFileAccess(WebSettings webSettings)
	  {
	    webSettings.setAllowFileAccessFromFileURLs(true);
	    webSettings.setAllowUniversalAccessFromFileURLs(false);
	  }  

	  /**
	   * Shows the foreground image fully opaque, then slides the section background and the
	   * background image from their current Y translation to 20 dp up, over 200 ms. Fill-after
	   * keeps both shifted. One animation object drives both views, and any exception is only
	   * logged.
	   */
	  public void setShadow()
	  {
		  try
		  {
		      View foreGroundView = mRootView.findViewById(R.id.foreground_image);
		      foreGroundView.setVisibility(View.VISIBLE);
		      foreGroundView.setAlpha(1.0f);
		    float toYDelta = -Utilities.dpToPx(20);
		    View sectionBackgroundView = mRootView.findViewById(R.id.section_background);
		    TranslateAnimation anim = new TranslateAnimation(sectionBackgroundView.getTranslationX(), sectionBackgroundView.getTranslationX() ,sectionBackgroundView.getTranslationY(), toYDelta);
		    anim.setDuration(200);
		    anim.setFillEnabled(true);
		    anim.setFillAfter(true);
		    sectionBackgroundView.startAnimation(anim);
		    
		    View background = mRootView.findViewById(R.id.background_image);
		    background.startAnimation(anim);
		  }
		  catch(Exception e)
		  {
		      Log.e("lessons.example", "setShadow", e);
		  }
	  }
	  
	/**
	 * Builds the whole page in one pass: host registration, slide lookup, canvas scaling, the
	 * title, the WebView setup and link routing, the media, the layout-specific positions, the
	 * action buttons, the notes and the root touch handling. Any exception is logged and shown as
	 * a toast, and the method returns null instead of a view.
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		try{
		isCourseUnitChild = getActivity() instanceof CourseUnitViewController;
		
		scaleByGesture = 1f;
		
		pos = getArguments().getInt(ARG_SECTION_NUMBER);
		// Registers this fragment under its position in the pager adapter's fragment map, so that
		// the host activity can reach the page it shows.
		if (isCourseUnitChild)
			((CourseUnitViewController)getActivity()).mSectionsPagerAdapter.mFragments.put(pos, this);
		mRootView = (ViewGroup) inflater.inflate(
		R.layout.fragment_course_unit_view_controller, container, false);
		
		mModuleId = getArguments().getString(ARG_SECTION_MODULE_ID);
		mSlideId = getArguments().getString(ARG_SECTION_MODULE_SUB_ID);
		
		
		// A flash card host supplies the background. The large camera distance reduces perspective
		// distortion if the root is rotated in 3D.
		if (!isCourseUnitChild){
			((CourseFlashCardsViewController)getActivity()).setBackgroundImage(mRootView, mModuleId);
			mRootView.setCameraDistance(getResources().getDisplayMetrics().density * 8000);
		}
		
		// A CourseUnit yields Slides[pos]. Any other module is cast to CourseFlashCards, and card
		// pos gives the slide matching mSlideId, so an unexpected module type throws and ends in
		// the catch below.
		if (Globals.getCurrentCourseDocument().getCourseData().GetModuleById(mModuleId) instanceof CourseUnit)
			slide = ((CourseUnit)Globals.getCurrentCourseDocument().getCourseData().GetModuleById(mModuleId)).Slides.get(pos);
		else
			slide = ((CourseFlashCard)((CourseFlashCards)Globals.getCurrentCourseDocument().getCourseData().GetModuleById(mModuleId)).getCards().get(pos)).getSlide(mSlideId);
		
		// A slide left zoomed by an earlier view of it would otherwise start inverted, because the
		// new WebView always starts at webScale.
		slide.zoomed = false;
	    mRootView.setOnDragListener(new NoteViewDragListener(true));
		
		
		int viewHeight = Utilities.getDisplayHeight(getActivity());
	   	int viewWidth = Utilities.getDisplayWidth(getActivity());
	   	
		// On an 800×480 screen, min(0.781, 0.682) gives 0.682, so the 1024×704 canvas becomes
		// 698×480 and fits whole, with unused width at the side.
		scale = Math.min(viewWidth/1024f, viewHeight/704f);

		//Setting background Params (fixed size);
		backGroundView = (RelativeLayout)mRootView.findViewById(R.id.section_background);
		backGroundParams = (RelativeLayout.LayoutParams)backGroundView.getLayoutParams();
		// The background is the scaled canvas; the layout cases below may enlarge it
		// (FullScreenText) or set it again.
		backGroundParams.width = (int)(1024f * scale);
   		backGroundParams.height = (int)(704f * scale);
   		
   		final String sectionTitle = slide.getTitle();
   		final TextView sectionTitleView = (TextView) mRootView
   				.findViewById(R.id.section_title);

   		RelativeLayout.LayoutParams paramsTitle = (RelativeLayout.LayoutParams) sectionTitleView
   				.getLayoutParams();
   		// The title box spans design units x 64 to 960, at y 48, with a height of 64.
   		paramsTitle.leftMargin = (int) (64f * scale);
   		paramsTitle.topMargin = (int) (48f * scale);
   		paramsTitle.width = (int) (896f * scale);
   		paramsTitle.height = (int) (64f * scale);

   		// Utilities chooses a pixel size that fits the title into the 896-unit width, starting
   		// from a size derived from 48 design units.
   		float fontSize = Utilities.GetFontSizeForScreenWidth(sectionTitle, (int) (896f * scale), Utilities.getPxWithMinSize(48f, scale, 3.0));
   		sectionTitleView.setTextSize(
			TypedValue.COMPLEX_UNIT_PX, fontSize);
   		sectionTitleView.setText(sectionTitle);
   		final String content = slide.getText();
   		webTextView = (WebView)mRootView.findViewById(R.id.section_webview);
   		webParams = (RelativeLayout.LayoutParams)webTextView.getLayoutParams();
   		
   		
   		mediaParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

   		webTextView.setWebChromeClient(new WebChromeClient());
   		// Relative src and href values in the slide HTML resolve against the course's Files
   		// folder.
   		File docFile = new File(Globals.getCurrentCourseInfo().getFileURL(), "Files");
   		baseFilePath = "file://" + docFile.getAbsolutePath() + "/";
   		webTextView.loadDataWithBaseURL(baseFilePath, content, "text/html", "utf-8",  null);

   		// Percent scale equals 100×scale, capped at 200. In phone mode it is raised to at least
   		// 66×density: scale 0.68 with density 2 gives max(min(200, 68), 132) = 132.
   		webScale = Math.max(Math.min(200, (int)(100f * scale)), App.mPhoneMode ? (int) (Resources.getSystem().getDisplayMetrics().density * 66f) : 0);
   		webTextView.setInitialScale(webScale);
   		WebSettings webSettings = webTextView.getSettings();
   		webSettings.setJavaScriptEnabled(true);
   		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
   			setFileAccess(webSettings);
   		webSettings.setAllowFileAccess(true);
   		
        // All six calls share one try, so the first that fails, for example with
        // NoSuchMethodException where the running platform lacks that setter, skips the ones after
        // it; each failure is only logged.
        try {
            Log.d("lessons.example", "Enabling HTML5-Features");
            Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
            m1.invoke(webSettings, Boolean.TRUE);
            
            Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
            m2.invoke(webSettings, Boolean.TRUE);
            
            Method m3 = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
            m3.invoke(webSettings, "/data/data/" + getActivity().getPackageName() + "/databases/");
            
            Method m4 = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE});
            // App cache limit of 8 MiB.
            m4.invoke(webSettings, 1024*1024*8);
            
            Method m5 = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});
            m5.invoke(webSettings, "/data/data/" + getActivity().getPackageName() + "/cache/");
            
            Method m6 = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{Boolean.TYPE});
            m6.invoke(webSettings, Boolean.TRUE);
            Log.d("lessons.example", "Enabled HTML5-Features");
        }
        catch (NoSuchMethodException e) {
            Log.e("lessons.example", "Reflection fail", e);
        }
        catch (InvocationTargetException e) {
            Log.e("lessons.example", "Reflection fail", e);
        }
        catch (IllegalAccessException e) {
            Log.e("lessons.example", "Reflection fail", e);
        }	
      
        
        // A double tap on the text toggles the zoom.
        final GestureDetector gestDec = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()
		{

			@Override
			public boolean onDoubleTap(MotionEvent event)
			{	
				changeZoom();
				
				return true;
			}

			@Override
			public boolean onDown(MotionEvent event)
			{
				// Returning false makes gestDec.onTouchEvent report the down event as unhandled,
				// so the touch listener below also feeds it to the scale detector, which needs the
				// down to track a pinch.
				return false;
			}
			
		});
        
        final ScaleGestureDetector scaleGestDec = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
        	
        	@Override
			public boolean onScale(ScaleGestureDetector detector) {
        		// A pinch that reverses direction restarts from 1, so the direction change has to
        		// pass the threshold on its own. The toggle fires once past 0.8 or 1.2, for
        		// example factors 1.1 then 1.1 give 1.21 and zoom in, and changeZoom resets the
        		// product to 1.
        		float factor = detector.getScaleFactor();
        		
        		if ((scaleByGesture > 1 && factor < 1) || (scaleByGesture < 1 && factor > 1))
        		{
        			scaleByGesture = 1;
        		}
        		
        		scaleByGesture *= factor;
        		
        		if (scaleByGesture < 0.8 && slide.zoomed)
        		{
        			changeZoom();
        		}
        		else if (scaleByGesture > 1.2 && !slide.zoomed)
        		{
        			changeZoom();
        		}

				return true;
			}
        	
        });
        
        
        // On each down event, stores the tap point offset by the view's relative left and top in
        // the shared FragmentActivityEx.LastX/LastY, where the glossary popup is later placed.
        // Returning false leaves scrolling and link taps to the WebView.
        webTextView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					FragmentActivityEx.LastX = (int)event.getX() + Utilities.getRelativeLeft(v);
					FragmentActivityEx.LastY = (int)event.getY() + Utilities.getRelativeTop(v);
					Log.d("lessons.example", "Tapped at: (" + event.getX() +","+ event.getY() +")");
				}
				// The scale detector gets only the events the gesture detector did not consume.
				if (gestDec.onTouchEvent(event)){}
				else scaleGestDec.onTouchEvent(event);
				return false;
			}
		});
   		
   		webTextView.setWebViewClient(new WebViewClient() {
   			
   			@Override
   			public boolean shouldOverrideUrlLoading(WebView view, String url) {
   				// If decoding fails, decodedUrl stays empty, and so does the glossary key.
   				String decodedUrl = "";
   				try {
					decodedUrl = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
   				// The glossary key is the decoded URL without the base path: a tap on baseFilePath
   				// + "Term%20A" gives the key "Term A". Such a URL has no .pdf ending, and fails
   				// the second test because the glossary holds the key, so it falls through to the
   				// popup.
   				String key = decodedUrl.replace(baseFilePath, "");
   				if (url.toLowerCase().startsWith("file://") && url.toLowerCase().endsWith(".pdf"))
   				{
   					Log.d("lessons.example", "Show PDf");
   					Utilities.ShowPDF(getActivity(), decodedUrl.replace("file://", ""));
   					view.stopLoading();
   					return true;
   				}
   				 else if ((url.toLowerCase().startsWith("file") || url.toLowerCase().contains("html5test.com"))&& Globals.getCurrentCourseDocument().getCourseData().GetGlossaryItem(key) == null){
   					// False lets the WebView load the URL itself.
   					return false;
   						} else{
   		        	
   					
   					view.stopLoading();
       	        	if (url.toLowerCase().startsWith("lit:")){
       	        		// substring(4) drops the "lit:" prefix; an unknown literature id does
       	        		// nothing.
       	        		LiteratureItem item = Globals.getCurrentCourseDocument().getCourseData().GetLiteratureItem(url.substring(4));
       	        		if (item != null){
       	        			Utilities.ShowPDF(getActivity(), item.getDataPath() + item.getMedia());
       	        		}
       	        	}
       	        	else if (url.toLowerCase().startsWith("iacademy://reference?"))
       	        		((FragmentActivityEx)getActivity()).ExecuteInternalLink(url.substring(21));
       	        	else if(url.toLowerCase().startsWith("http"))
       	        		Utilities.ShowWebSide(getActivity(), url);       	    
       	        	else{       	        		
       	        		App.getContext();
						LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						
						// A focusable popup of at most 340×260 dp, each side clamped to the
						// display size.
						final PopupWindow popupWindow = new PopupWindow(
						  inflater.inflate(R.layout.popup_reference, null, false),
						  Math.min(Utilities.getDisplayWidth(getActivity()), Utilities.dpToPx(340)),
						  Math.min(Utilities.getDisplayHeight(getActivity()), Utilities.dpToPx(260)), true);
						
						GlossaryItem refItem = Globals.getCurrentCourseDocument().getCourseData().GetGlossaryItem(key);
						
						// With no glossary item nothing is shown, but the method still returns
						// true, so the link loads nothing.
						if (refItem != null){
						TextView tv = (TextView)popupWindow.getContentView().findViewById(R.id.text_title);
							tv.setText(refItem.getTitle());
					       	tv = (TextView)popupWindow.getContentView().findViewById(R.id.text_glossary);
							tv.setText(refItem.getText());
							// A background drawable together with setOutsideTouchable lets a tap
							// outside dismiss the popup, besides the dismiss button.
							popupWindow.setBackgroundDrawable(new BitmapDrawable());
							popupWindow.setOutsideTouchable(true);
							popupWindow.setFocusable(true);
							Button btnDismiss = (Button) popupWindow.getContentView().findViewById(R.id.btn_dismiss);
						btnDismiss.setOnClickListener(new Button.OnClickListener(){
					        
							@Override
							public void onClick(View v) {
								popupWindow.dismiss();
							}});
							
							// The popup's top-left is placed at the last tap stored by the touch
							// listener.
							popupWindow.showAtLocation(view, Gravity.TOP|Gravity.LEFT, FragmentActivityEx.LastX, FragmentActivityEx.LastY);
						}
       	        	}
       	        	
       	        	return true;}
   	        }
        }
   		);
   		// A transparent WebView lets the slide background show behind the text.
   		webTextView.setBackgroundColor(0x00000000);
   		mediaFrame = null;
   		// The media kind is a substring test on the path; any other non-blank media is treated as
   		// an image.
   		Boolean isVideo = slide.getMedia().contains("mp4");
   		Boolean isMP3 = slide.getMedia().contains("mp3");
   		
   		ImageView image = null;
   		
   		// A media view exists only for non-blank media. A video sits inside a FrameLayout, so that
   		// it can be centered and the frame can be blackened and maximized by the video controller.
   		if (Utilities.isNotNullNotEmptyNotWhiteSpace(slide.getMedia()))
   		{
	   		if (isVideo){
	   			mediaFrame = new FrameLayout(mRootView.getContext());
				videoView = new VideoView(mRootView.getContext());
				((FrameLayout)mediaFrame).addView(videoView);
	   		} else {
	   			image = new ImageView(mRootView.getContext());
	   			mediaFrame = image;
	   		}
   		
   			backGroundView.addView(mediaFrame);
   			// Keeps the text above the newly added media view.
   			backGroundView.bringChildToFront(webTextView);
   			mediaFrame.setLayoutParams(mediaParams);
   		}
   		// The media path is appended directly to the course file URL, with no separator inserted
   		// between them.
   		File mediaFile = new File(Globals.getCurrentCourseInfo().getFileURL() + slide.getMedia());
   		Boolean hasMedia = StringUtils.isNotBlank(slide.getMedia());

		// Margins are reset to zero here because only some layout cases below set them.
		webParams.bottomMargin = 0;

   		mediaParams.bottomMargin = 0;
   		
   		switch(slide.getLayout()){
   		
   		// Text fills the area below the title, from x 64 with width 896, 34 units below the title
   		// and 62 above the bottom. This layout never loads media.
   		case TitleAndText:
			webParams.width = (int)(896f * scale);
			webParams.height = LayoutParams.MATCH_PARENT;
			webParams.leftMargin = (int)(64f * scale);
			webParams.topMargin = (int)(34f * scale);
			webParams.bottomMargin = (int)(62f * scale);
			webParams.addRule(RelativeLayout.BELOW,R.id.section_title);
			break;
		// Background and text fill the whole parent, and the title is hidden.
		case FullScreenText:
			backGroundParams.width = LayoutParams.MATCH_PARENT;
	   		backGroundParams.height = LayoutParams.MATCH_PARENT;
			
			webParams.width = LayoutParams.MATCH_PARENT;
			webParams.height = LayoutParams.MATCH_PARENT;
			webParams.leftMargin = 0;
			webParams.topMargin = 0;
			sectionTitleView.setVisibility(View.GONE);
			
			break;
			
		// The title is hidden, and with media the text is hidden too. A video gets 992×558 aligned
		// right with 16-unit margins. An image gets the canvas-sized box, centered and unscaled by
		// the ImageView; image is non-null here because the media is non-blank and not video.
		case FullScreenImage:
			backGroundParams.width = (int)(1024f * scale);
	   		backGroundParams.height = (int)(704f * scale);
	   		
			sectionTitleView.setVisibility(View.GONE);
			
			if (Utilities.isNotNullNotEmptyNotWhiteSpace(slide.getMedia())){
				webTextView.setVisibility(View.GONE);
				if (isVideo){
					mediaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
					mediaParams.width = (int)(992f * scale);
	   				mediaParams.leftMargin = (int)(16f * scale);
	   				mediaParams.height = (int)(558f * scale);
	   				mediaParams.topMargin = (int)(16f * scale);
				} else {
					mediaParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
					mediaParams.width =  (int) (1024f * scale);
			   		mediaParams.height = (int)(704f * scale);
			   		image.setScaleType(ScaleType.CENTER);
				}
			}
			
			webParams.width = (int)(1024f * scale);
			webParams.height = (int) (704f * scale);
			break;
			
		// The image wraps its content, centered below the title and 94 units above the bottom. A
		// text width of 0 leaves no room for the text.
		case TitleAndImage:
			mediaParams.addRule(RelativeLayout.BELOW,R.id.section_title);
	   		mediaParams.width = LayoutParams.WRAP_CONTENT;
	   		mediaParams.height = LayoutParams.WRAP_CONTENT;
	   		mediaParams.bottomMargin = (int)(94f * scale);
	   		mediaParams.topMargin = (int)(16f * scale);
	   		mediaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	   		
	   		webParams.width = 0;
			
			break;
		// At scale 1, the media runs from x 64 to 496, and the text starts at 64+432+32 = 528 and
		// ends at 960, mirroring the 64-unit left margin.
		case Title0_5ImageLeft0_5TextRight:
			mediaParams.addRule(RelativeLayout.BELOW,R.id.section_title);
	   		mediaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	   		mediaParams.leftMargin = (int)(64f * scale);
	   		mediaParams.topMargin = (int)(46f * scale);
	   		mediaParams.height = (int)(440f * scale);
	   		mediaParams.width = (int)(432f * scale);
	   		if (image != null)
	   			image.setScaleType(ScaleType.MATRIX);
	   		
	   		webParams.addRule(RelativeLayout.BELOW,R.id.section_title);
	   		webParams.topMargin = (int)(46f * scale);
	   		webParams.width = (int)(432f * scale);
	   		webParams.leftMargin = (int)(32f * scale) + mediaParams.leftMargin + (int)(432f * scale);
	   		webParams.height = (int)(472f * scale);
			break;
		// Mirror of the previous case: the text runs from 64 to 496 and the media from 528 to 960.
		case Title0_5TextLeft0_5ImageRight:
			webParams.addRule(RelativeLayout.BELOW,R.id.section_title);
			webParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			webParams.leftMargin = (int)(64f * scale);
			webParams.topMargin = (int)(46f * scale);
			webParams.height = (int)(472f * scale);
			webParams.width = (int)(432f * scale);
			if (image != null)
				image.setScaleType(ScaleType.MATRIX);
	   		
	   		mediaParams.addRule(RelativeLayout.BELOW,R.id.section_title);
	   		mediaParams.topMargin = (int)(46f * scale);
	   		mediaParams.width = (int)(432f * scale);
	   		mediaParams.leftMargin = (int)(32f * scale) + webParams.leftMargin + (int)(432f * scale);
	   		mediaParams.height = (int)(440f * scale);
			break;
		// At scale 1, the media runs from 64 to 712, and the text starts at 64+648+32 = 744 and
		// ends at 960.
		case Title0_75ImageLeft0_25TextRight:
	   		backGroundParams.height = (int)(704f * scale);
	   		
			mediaParams.addRule(RelativeLayout.BELOW,R.id.section_title);
	   		mediaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	   		mediaParams.leftMargin = (int)(64f * scale);
	   		mediaParams.topMargin = (int)(46f * scale);
	   		mediaParams.height = (int)(440f * scale);
	   		mediaParams.width = (int)(648f * scale);
	   		if (image != null)
	   			image.setScaleType(ScaleType.MATRIX);
	   		
	   		webParams.addRule(RelativeLayout.BELOW,R.id.section_title);
	   		webParams.topMargin = (int)(46f * scale);
	   		webParams.width = (int)(216f * scale);
	   		webParams.leftMargin = (int)(32f * scale) + mediaParams.leftMargin + (int)(648f * scale);
	   		webParams.height = (int)(472f * scale);
	   		break;
		case Title0_75TextLeft0_25ImageRight:
			mediaParams.addRule(RelativeLayout.BELOW,R.id.section_title);
	   		mediaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	   		webParams.addRule(RelativeLayout.BELOW,R.id.section_title);
			webParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	   		
			webParams.topMargin = (int)(46f * scale);
			webParams.width = (int)(670f * scale);
			webParams.leftMargin = (int)(64f * scale);
			webParams.height = (int)(472f * scale);
			
			// The gap is a fixed 40 px that does not scale: at scale 1 the media starts at
			// 40+670+64 = 774 and ends at 990.
			mediaParams.leftMargin = (int)(0f * scale + 40f)
	   				+ webParams.width
	   				+ webParams.leftMargin;
	   		mediaParams.topMargin = (int)(46f * scale);
	   		mediaParams.height = (int)(440f * scale);
	   		mediaParams.width = (int)(216f * scale);
	   		if (image != null)
	   			image.setScaleType(ScaleType.MATRIX);
	   		break;
		// The title is centered and moved below a 896×280 media box at the top. Without media the
		// title sits at 292 and the text at 372; with media, at 338 and 418. The text heights of
		// 268 and 222 are fixed pixels, because the scale term is multiplied by 0.
		case Flashcard:
			sectionTitleView.setGravity(Gravity.CENTER_HORIZONTAL);

			if (StringUtils.isEmpty(slide.getMedia())){
				webParams.width = (int)(896f * scale);
				webParams.height = (int)(268f - 0f * scale);
				webParams.leftMargin = (int)(64f * scale);
				webParams.topMargin = (int)(372f * scale);
				webParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				
				paramsTitle.width = (int)(896f * scale);
				paramsTitle.topMargin = (int)(292f * scale);
			} else {
				webParams.width = (int)(896f * scale);
				webParams.height = (int)(222f - 0f * scale);
				webParams.leftMargin = (int)(64f * scale);
				webParams.topMargin = (int)(418f * scale);
				webParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				
				paramsTitle.width = (int)(896f * scale);
				paramsTitle.topMargin = (int)(338f * scale);
			}
			
	   		mediaParams.width = (int)(896f * scale);
	   		mediaParams.height = (int)(280f * scale);
	   		mediaParams.leftMargin = (int)(64f * scale);
	   		mediaParams.topMargin = (int)(48f * scale);
	   		mediaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	   		if (image != null)
	   			image.setScaleType(ScaleType.CENTER);
			break;
   		}
   		
   		// Media is decoded only for layouts other than TitleAndText, and only when the media is
   		// non-blank.
   		if (slide.getLayout() != CourseUnitSlide.LayoutType.TitleAndText && Utilities.isNotNullNotEmptyNotWhiteSpace(slide.getMedia())){
   			String absPath = mediaFile.getAbsolutePath();
			// Applies the mediaParams changes made by the layout switch.
			mediaFrame.setLayoutParams(mediaParams);

			// The video fills its frame, centered, with the resizable controller anchored to it.
			if (isVideo){

				FrameLayout.LayoutParams layoutParams =	new FrameLayout.LayoutParams(	
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				layoutParams.gravity = Gravity.CENTER;

				videoView.setLayoutParams(layoutParams);
				
				
		   	    mediaController = new ResizableVideoController(mRootView.getContext());
		   		mediaController.setAnchorView(videoView);
		   		videoView.setMediaController(mediaController);
				videoView.requestFocus();
				videoView.setVideoPath(absPath);

			}
			else
			{
				try{
					Bitmap bitmap = BitmapFactoryUtils.decodeFile(absPath);
	            	// The bitmap is scaled by the canvas scale, reduced further to fit a fixed box
	            	// with its aspect kept. A 1000×800 bitmap in a 432×440 box at scale 1 gives
	            	// min(1, 0.432, 0.55) = 0.432, so 432×345. Any decode failure is swallowed and
	            	// leaves the image empty.
	            	float scaleFactor = scale;
	            	if (mediaParams.width != LayoutParams.WRAP_CONTENT)
	            	{
	            		scaleFactor = Math.min(scaleFactor, Math.min((float)mediaParams.width / bitmap.getWidth(), (float)mediaParams.height / bitmap.getHeight()));
	            	}
	            	
	            	Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scaleFactor), (int)(bitmap.getHeight() * scaleFactor), true);
	                // createScaledBitmap can return its input when the size is unchanged, so the
	                // source is recycled only when a new bitmap was made.
	                if(resizedBitmap != bitmap){
	                	bitmap.recycle();
	                }
	                image.setImageBitmap(resizedBitmap);
				}
				catch(Exception e){}
			}
   		}
   		
   		webTextView.setLayoutParams(webParams);
   		
   		// Each action button is an image placed on the canvas and tagged with its ActionButton, so
   		// that onActionClick can read the action from the view.
   		List<ActionButton> buttons = slide.ActionButtons;
   		
   		for(int p = 0; p < buttons.size(); p++){
   			final ActionButton button = buttons.get(p);
   			ImageView imageButton = new ResponsiveImageButton(mRootView.getContext());
   			imageButton.setId(Utilities.generateViewId());
   			imageButton.setTag(button);
   			imageButton.setOnClickListener(new View.OnClickListener()
   			{

   				@Override
   				public void onClick(View v)
   				{
   					onActionClick(v);
   				}
   			});
   			File file = new File(Globals.getCurrentCourseInfo().getFileURL() + button.getImage());
   			String bpath = file.getAbsolutePath();

   			int bitWidth = 0;
   			int bitHeight = 0;
   			BitmapFactory.Options options;
   			
   			// An explicit size is in design units and scaled. Otherwise the size is the image's
   			// pixel size from a bounds-only decode, without canvas scaling.
   			if (button.hasSize())
   			{
   				bitWidth = (int)(button.getWidth() * scale);
   				bitHeight = (int)(button.getHeight() * scale);
   			}
   			else
   			{
	   			options = new BitmapFactory.Options();
	   			options.inJustDecodeBounds = true;
	   			
	   			BitmapFactoryUtils.decodeFile(bpath, options);
	   			
	   			bitWidth = options.outWidth;
	   			bitHeight = options.outHeight;
   			}
   			
   			Bitmap bitmap = BitmapFactoryUtils.decodeFile(bpath);
   			
   			// A button whose image fails to decode is not added.
   			if (bitmap != null)
   			{
   				// on phones, buttons smaller than 6 mm are enlarged to 6 mm
   				double mmHeight = Utilities.pxToMM(Math.max(bitWidth, bitHeight));
   				// On a phone, a button whose larger side measures 4 mm gets scaleBack 6/4 = 1.5,
   				// so both sides grow by half.
   				double scaleBack = 1f;
   				if (App.mPhoneMode && mmHeight < 6)
   					scaleBack = 6/ mmHeight;
   	            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitWidth * scaleBack), (int)(bitHeight*scaleBack), true /* filter */);
               
   	            // The view is exactly the bitmap's size, and its margins center it on the scaled
   	            // button position.
   	            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams( resizedBitmap.getWidth(),
   	            		resizedBitmap.getHeight());
   	            param.setMargins(
   	            		(int) (button.getPosition().x * scale - (resizedBitmap.getWidth() / 2))
   	            		, (int) (button.getPosition().y * scale - (resizedBitmap.getHeight() / 2))
   	            		, 0, 0);
   	            imageButton.setLayoutParams(param);
   	            imageButton.setImageBitmap(resizedBitmap);
   	            imageButton.setBackgroundColor(0x00000000);
   	            backGroundView.addView(imageButton);
   			}
   		}
   		  
   		
	   	// Saved notes for this module and slide each become a NoteViewController on the root; the
	   	// host activity must implement NoteViewContainer.
	   	List<CourseUserNote>notes = Globals.getCurrentCourseDocument().getUserData().GetUserNotesFromModuleSubId(mModuleId, mSlideId);
	   		 
	   		 for(int i = 0; i < notes.size(); i++)
	   		 {
	   			 NoteViewController noteViewController = new NoteViewController(mRootView.getContext(), notes.get(i), (NoteViewContainer)getActivity(), mRootView);
	   			mRootView.addView(noteViewController);
	   		 }
	   	
	   	// A down event above Globals.ShowActionBarTouchAera shows the host's system UI. Returning
	   	// true consumes every touch that reaches the root.
	   	mRootView.setOnTouchListener(new View.OnTouchListener()
	   	{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (event.getY() < Globals.ShowActionBarTouchAera)
						((FragmentActivityEx)getActivity()).mSystemUiHider.show();			
				}
				return true;
			}
		}); 
		   		
		return mRootView;
		
		}
		catch(Exception e)
		{
			Log.e("lessons.example", "CourseUniSectionFragemtn.onCreateView", e);
			
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			
			return null;
		}
	}
	
	/**
	 * Toggles the text zoom. Zooming in widens the text box for the image-left and 3/4-text
	 * layouts, gives it an opaque white background over the media it now covers, raises the
	 * initial scale to 1.5× and hides the action buttons. Zooming out restores the onCreateView
	 * widths, the transparency, webScale and the buttons; 132 becomes 198 when zoomed.
	 */
	private void changeZoom()
	{
		if (slide.zoomed)
		{
			switch(slide.getLayout()){
	   		
			case TitleAndText:
				
				break;
			case Title0_5ImageLeft0_5TextRight:
				webParams.leftMargin = (int)(32f * scale) + mediaParams.leftMargin + (int)(432f * scale);
				webParams.width = (int)(432f * scale);
				break;
			case Title0_5TextLeft0_5ImageRight:
				break;
			case Title0_75ImageLeft0_25TextRight:
				webParams.width = (int)(216f * scale);
		   		webParams.leftMargin = (int)(32f * scale) + mediaParams.leftMargin + (int)(648f * scale);
				break;
			case Title0_75TextLeft0_25ImageRight:
				webParams.width = (int)(670f * scale);
				webParams.leftMargin = (int)(64f * scale);
				break;
			case Flashcard:
				break;
			case FullScreenImage:
				break;
			case FullScreenText:
				break;
			case TitleAndImage:
				break;
			default:
				break;
	   		}
			
			webTextView.setBackgroundColor(0x00000000);
			webTextView.setInitialScale(webScale);
   			// The text is reloaded after a blank load and a layout request, so it is laid out
   			// again at the new initial scale and width.
   			webTextView.loadDataWithBaseURL(baseFilePath, "", "text/html", "utf-8", null);
   			webTextView.requestLayout();
   			webTextView.loadDataWithBaseURL(baseFilePath, slide.getText(), "text/html", "utf-8", null);
   			
   			slide.zoomed = false;
   			
   			// Action buttons are found by type among the background's children; the media view and
   			// the WebView are not ResponsiveImageButtons.
   			for(int p = 0; p < backGroundView.getChildCount(); p++){
   				View v = backGroundView.getChildAt(p);
   				if (v instanceof ResponsiveImageButton)
   					v.setVisibility(View.VISIBLE);
   			}
		}
		else
		{
			switch(slide.getLayout()){
	   		
			case TitleAndText:
				
				break;
			case Title0_5ImageLeft0_5TextRight:
			case Title0_75ImageLeft0_25TextRight:
				webParams.width = (int)(904f * scale);
				webParams.leftMargin = (int)(64f * scale);
				break;
			case Title0_5TextLeft0_5ImageRight:
				break;
			case Title0_75TextLeft0_25ImageRight:
				webParams.width = (int)(990f * scale);
				webParams.leftMargin = (int)(64f * scale);
				break;
			case Flashcard:
				break;
			case FullScreenImage:
				break;
			case FullScreenText:
				break;
			case TitleAndImage:
				break;
			default:
				break;
	   		}

			webTextView.setBackgroundColor(0xFFFFFFFF);
			webTextView.setInitialScale((int)(webScale * 1.5));
			webTextView.loadDataWithBaseURL(baseFilePath, "", "text/html", "utf-8", null);
			webTextView.requestLayout();
   			webTextView.loadDataWithBaseURL(baseFilePath, slide.getText(), "text/html", "utf-8", null);
   			
   			slide.zoomed = true;
   			
   			for(int p = 0; p < backGroundView.getChildCount(); p++){
   				View v = backGroundView.getChildAt(p);
   				if (v instanceof ResponsiveImageButton)
   					v.setVisibility(View.GONE);
   			}
		}
		
			// Restarts the pinch accumulator, so a pinch that continues must cross the threshold
			// again before it toggles back.
			scaleByGesture = 1;
   			
	}
	
	/**
	 * For the first page of a course unit that has a video, asks the host to initialize page 0.
	 */
	@Override
	public void onStart(){
		super.onStart();
		if (isCourseUnitChild && pos == 0 && videoView != null)
			((CourseUnitViewController)getActivity()).InitSelectedPage(0);
	}
	
	/**
	 * Returns the smaller of the two rounded ratios of bitmap size to requested size, or 1 when
	 * the bitmap already fits. A 2000×1500 bitmap with a 500×500 request gives min(4, 3) = 3. Both
	 * requested sides must be positive.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		
		if (height > reqHeight || width > reqWidth) 
		{
			int heightRatio = Math.round((float) height / (float) reqHeight);
			int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	public String getSlideId()
	{
		return mSlideId;
	}
	
	/**
	 * Dispatches on the tagged button's kind; the button must be the SoundButton or IapButton
	 * subclass matching that kind, and other kinds do nothing.
	 */
	public void onActionClick(View view)
	{
		ActionButton button = (ActionButton)view.getTag();
		
		if (button.actionKind == ActionButton.ActionKind.SOUND)
			onSoundClick((SoundButton)button);
		else if(button.actionKind == ActionButton.ActionKind.PURCHASE)
			onPurchaseClick((IapButton)button);
	}
	
	/**
	 * No user shows "User not found!". Enterprise and unregistered users get a message. Anyone
	 * else opens DownloadDetailActivity with the button's course id.
	 */
	public void onPurchaseClick(IapButton button)
	{
		if (App.getCurrentUser() != null)
		{
			if(App.getCurrentUser().mUserType == Webrequest.UserType.Enterprise)
				Toast.makeText(getActivity(), App.getAppResources().getString(R.string.message_no_purchase_for_enterprise_user), Toast.LENGTH_LONG).show();
			else if (App.getCurrentUser().isUnregistered())
				Toast.makeText(getActivity(), App.getAppResources().getString(R.string.message_no_purchase_for_unreg_user), Toast.LENGTH_LONG).show();
			else
			{
				Intent intent = new Intent(getActivity(), DownloadDetailActivity.class);
				intent.putExtra("courseId", button.getCourseId());
				startActivity(intent);
			}
		}
		else
			Toast.makeText(getActivity(), "User not found!", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Plays sounds through one static player shared by all pages. Tapping the sound that is loaded
	 * pauses it, resumes it, or restarts it after the end. Tapping another sound stops and
	 * releases the old player before creating one for the new file. The source path is recorded
	 * only after setDataSource succeeds.
	 */
	public void onSoundClick(SoundButton button)
	{
		File file = new File(Globals.getCurrentCourseInfo().getFileURL() + button.getSound());
		String bpath = file.getAbsolutePath();
		
		if (CourseUnitViewController.mCurrentMediaPlayer != null)
		{
			if (bpath.equals(CourseUnitViewController.mCurrentMediaControllerSource))
			{
				if (CourseUnitViewController.mCurrentMediaPlayer.isPlaying())
					CourseUnitViewController.mCurrentMediaPlayer.pause();
				else
				{
					// A position short of the duration means paused midway; otherwise playback had
					// finished and restarts from 0.
					if (CourseUnitViewController.mCurrentMediaPlayer.getCurrentPosition() < CourseUnitViewController.mCurrentMediaPlayer.getDuration())
					{
						// Resume
						CourseUnitViewController.mCurrentMediaPlayer.start();
					}
					else
					{
						try
						{
							CourseUnitViewController.mCurrentMediaPlayer.seekTo(0);			
							CourseUnitViewController.mCurrentMediaPlayer.start();						
						}
						catch (IllegalStateException ex)
						{
							ex.printStackTrace();
						}
					}
				}
				return;
			}
			else
			{
				CourseUnitViewController.mCurrentMediaPlayer.stop();
				CourseUnitViewController.mCurrentMediaPlayer.release();
			}
		}
		
		CourseUnitViewController.mCurrentMediaPlayer = new MediaPlayer();
		try {
			CourseUnitViewController.mCurrentMediaPlayer.setDataSource(bpath);
			CourseUnitViewController.mCurrentMediaControllerSource = bpath;
		} 
		catch (Exception e) {
			Log.e(TAG, "LoadingMP3", e);
			// An unreadable file leaves no player behind, so the next tap tries again.
			CourseUnitViewController.mCurrentMediaPlayer.release();
			CourseUnitViewController.mCurrentMediaPlayer = null;
			return;
		} 
		
		// The prepared listener is installed before prepare() is called on this player.
		CourseUnitViewController.mCurrentMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				player.start();
			}
		});
		try {
			// don't forget to call MediaPlayer.prepare() method when you use constructor for 
			// creating MediaPlayer 
			CourseUnitViewController.mCurrentMediaPlayer.prepare();
		} catch (Exception e) {
			Log.e(TAG, "PrepareMP3", e);
			// A failed prepare also leaves no player, like a failed data source.
			CourseUnitViewController.mCurrentMediaPlayer.release();
			CourseUnitViewController.mCurrentMediaPlayer = null;
		}
	}
	
	
	/**
	 * MediaController with an extra fullscreen button. bSmall records whether the video is in its
	 * slide layout, and the fullscreen switch works on the outer fragment's mediaFrame,
	 * backGroundView and saved layout params.
	 */
	public class ResizableVideoController extends MediaController
	{
		ImageButton mCCBtn;
		AlertDialog mLangDialog;
		Boolean bSmall = true;
		/**
		 * Set once the button has been moved for a narrow controller, and never cleared, so every
		 * later wide measure re-appends the button at the end.
		 */
		Boolean bPosChanged = false;
		Context mContext;

		public ResizableVideoController(Context context)
		{	
			super(context);
			mContext = context;
		}
		
		public boolean isMaximized()
		{
			
			return !bSmall;
		}
		
		@Override
		public void setEnabled(boolean enabled)
		{
			super.setEnabled(enabled);
		}
		
		/**
		 * The base class builds its control views first, so the button can then be attached inside
		 * them.
		 */
		@Override
		public void setAnchorView(View view)
		{
			super.setAnchorView(view);
			
			View ccView = makeCCView();
			
			// descend to the innermost leading LinearLayout of the controller
			View v = this.getChildAt(0);
	    	while(v instanceof LinearLayout){
	    		LinearLayout child = (LinearLayout)v;
	    		if (child.getChildCount() > 0 && child.getChildAt(0) instanceof LinearLayout)
	    			v = child.getChildAt(0);
	    		else
	    			break;
	    	}
	    	
	    	// If the first child is no LinearLayout, the button goes onto the anchor itself, but
	    	// only when the anchor is a ViewGroup.
	    	if (v instanceof LinearLayout){
	    		((LinearLayout)v).addView(ccView);
	    	}
	    	else if(view instanceof ViewGroup)
	    		((ViewGroup)view).addView(ccView);
	   	   
		}
		
		

		/**
		 * Below 40 mm of measured width, the button moves to index min(child count, 2) of its
		 * container; at wider widths, after an earlier move, it goes back to the end. Errors such
		 * as a button without a parent are logged.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			double width = getMeasuredWidth();	
			
			try
			{
				ViewGroup cont = (ViewGroup)mCCBtn.getParent();
				if (width < Utilities.getPxFromMM(40.0))
				{
					cont.removeView(mCCBtn);
					cont.addView(mCCBtn, Math.min(cont.getChildCount(), 2));	
					bPosChanged = true;
				}
				else
				{
					if (bPosChanged)
					{
						cont.removeView(mCCBtn);	
						cont.addView(mCCBtn);
					}
				}
			}
			catch (Exception ex)
			{
				Log.e("lessons.example", ex.getMessage());
			}
			
		}
		
		/**
		 * Makes the media frame and the background fill their parent, blackens the frame, hides
		 * navigation in a course-unit host and brings the video above the text. It then switches
		 * the icon and tells the host, which must be a FragmentActivityEx.
		 */
		public void MaximizeControl()
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			
	   		mediaFrame.setLayoutParams(params);
	   		backGroundView.setLayoutParams(params);
	   		mediaFrame.setBackgroundColor(0xff000000);
	   		mediaFrame.requestLayout();
	   		
	   		if (isCourseUnitChild)
	   			((CourseUnitViewController)getActivity()).ShowNavigation(false);
	   		
	   		backGroundView.bringChildToFront(mediaFrame);
			
			mCCBtn.setImageResource(R.drawable.exitfullscreen);
			bSmall = false;
			((FragmentActivityEx)getActivity()).onMaximizeVideo(true);
		}
		
		/**
		 * Only acts when maximized. It reapplies the param objects configured in onCreateView,
		 * returns the text to the front and notifies the host.
		 */
		public void MinimizeControl()
		{
			if (!bSmall){
				mediaFrame.setLayoutParams(mediaParams);
				backGroundView.setLayoutParams(backGroundParams);
				mediaFrame.setBackgroundColor(0x00000000);
	   		
				backGroundView.setBackgroundColor(0x00000000);
				mediaFrame.requestLayout();
	   		
				if (isCourseUnitChild)
					((CourseUnitViewController)getActivity()).ShowNavigation(true);
	   		
				backGroundView.bringChildToFront(webTextView);
			
				mCCBtn.setImageResource(R.drawable.enterfullscreen);
				bSmall = true;
				((FragmentActivityEx)getActivity()).onMaximizeVideo(false);
			}	
		}



		/**
		 * Creates the transparent fullscreen button, stores it in mCCBtn for onMeasure and the
		 * icon swaps, and makes each click toggle on bSmall.
		 */
		private View makeCCView()
		{
			
			mCCBtn = new ImageButton(mContext);
			mCCBtn.setImageResource(R.drawable.enterfullscreen);
			mCCBtn.setBackgroundColor(0x00000000);
			
			
			mCCBtn.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if (bSmall)
					{
						MaximizeControl();
					}else MinimizeControl();
				}
			});
			
	   		
	   		return mCCBtn;
		}
		
	}
}
