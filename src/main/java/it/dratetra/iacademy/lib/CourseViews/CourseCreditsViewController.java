package it.dratetra.iacademy.lib.CourseViews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.util.ExceptionExport;

public class CourseCreditsViewController extends DialogFragment  { 
	
	/**
	 * Maximum dialog width in dp, turned into pixels in onResume.
	 */
	static final int MAX_WIDTH_ITEM = 560;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Get the layout inflater
        
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_course_credits, null);
        
        builder.setView(dialogLayout);
        
        
        dialogLayout.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				CourseCreditsViewController.this.dismiss();
				
			}
		});
        
        CourseData courseData = Globals.getCurrentCourseDocument().getCourseData();

        TextView textView_author = (TextView)dialogLayout.findViewById(R.id.text_author);
        textView_author.setText(courseData.getAuthor());
        
        TextView textView_releasedate = (TextView)dialogLayout.findViewById(R.id.text_releasedate);
        textView_releasedate.setText(courseData.getReleaseDate());

        TextView textView_version = (TextView)dialogLayout.findViewById(R.id.text_version);
        textView_version.setText(courseData.getVersion());
        
        TextView textView_copyright = (TextView)dialogLayout.findViewById(R.id.text_copyright);
        textView_copyright.setText(courseData.getCopyright());
        
        TextView titleTextView = (TextView)dialogLayout.findViewById(R.id.text_title);
        titleTextView.setText(courseData.getTitle());
        titleTextView.setBackgroundColor(courseData.getSpotColor1());
        // Title text is padded by 10 dp above and below on its spot-colour background.
        titleTextView.setPadding(0, Utilities.dpToPx(10), 0, Utilities.dpToPx(10));
        
        // The protocol button hands the hosting activity to onSendProtocol.
        dialogLayout.findViewById(R.id.btn_send_protocol).setOnClickListener(v -> { onSendProtocol(v); });
        
        return builder.create();
    }
    
    @Override
    public void onResume() {
    	
    	// define size of modal view
    	int dialogWith = Math.min(Utilities.dpToPx(MAX_WIDTH_ITEM), Utilities.getDisplayWidth(App.getContext()));
    	
 	    // Width is the smaller of 560 dp and the display width; e.g. 560 dp at 2 px per dp gives
 	    // 1120 px, so a 1080-px display gives 1080 px. The window exists here, after
 	    // onCreateDialog has returned.
 	    getDialog().getWindow().setLayout(dialogWith, WindowManager.LayoutParams.WRAP_CONTENT);
 	    super.onResume();
 	  }
    
    public void onSendProtocol(View v)
    {
    	ExceptionExport.executeExport(getActivity());
    }
}
