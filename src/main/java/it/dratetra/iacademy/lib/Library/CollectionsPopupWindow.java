/*
 * Shows the library's course collections in a focusable popup list where the user can jump to one,
 * rename them or add a new one. The main constructor inflates popup_collections and calls Init,
 * which binds a CollectionListAdapter to the list and wires the close, edit and new buttons. The
 * adapter's isEditMode flag is the shared state: the edit and new buttons set it, and while it is
 * true the list's row click listener is removed and the new button is disabled. Navigation and
 * title refreshes go through the LibraryViewController registered in App, and both row taps and
 * the close button dismiss the popup.
 */
package it.dratetra.iacademy.lib.Library;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Utilities;

public class CollectionsPopupWindow extends PopupWindow 
{
	public CollectionListAdapter mAdapter;
	public LibraryViewController mParent;
	/**
	 * Kept in a field so the edit toggle can detach it in edit mode and reattach the same instance
	 * afterwards.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
        @Override
        public void onItemClick(AdapterView<?> parent, View item, int position, long id)
        {
            onItemClicked(id);
        }
    };
	    
	/**
	 * Uses the tapped row's id directly as the page index of the controller's view pager, with
	 * smooth scrolling, so row ids must match page positions; the popup is dismissed even when no
	 * controller is registered.
	 */
	public void onItemClicked(long id)
	{
    	LibraryViewController lvc = (LibraryViewController) App.getObject(App.LIBRARY_VIEW_CONTROLLER);
    	if (lvc != null)
    	{
    		lvc.mViewPager.setCurrentItem((int) id,true);
    	}
    	this.dismiss();
    }

	public CollectionsPopupWindow(LibraryViewController lvc, int height)
	{
		// Inflates the content with a null root, fixes the width at 400 dp converted to pixels and
		// takes the caller's height; the last argument makes the window focusable so row editors
		// can receive keyboard input.
		super(LayoutInflater.from(lvc).inflate(R.layout.popup_collections, null, false),
	    		Utilities.dpToPx(400), 
	    		height,
	    		true);
		Init(lvc);
	}

	private void Init(final LibraryViewController controller)
	{
				
		final ListView listView = (ListView) this.getContentView().findViewById(android.R.id.list);

		final CollectionListAdapter adapter = new CollectionListAdapter(controller.getApplicationContext(),controller,this);
		mAdapter = adapter;

		// Bind the adapter to the list
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		// An empty BitmapDrawable is set as background together with outside-touchable so taps
		// outside the window can dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		setFocusable(true);
		Button btnclose = (Button)this.getContentView().findViewById(R.id.btn_dismiss);
			
		btnclose.setOnClickListener(new View.OnClickListener()
		{
      		@Override
      		public void onClick(View v) 
      		{
      			// Refreshes the controller's current title before dismissing; the call is skipped
      			// when no controller is registered in App.
      			LibraryViewController lvc = (LibraryViewController) App.getObject(App.LIBRARY_VIEW_CONTROLLER);
      	    	if (lvc != null)
      	    	{
      	    		lvc.UpdateCurrentTitle();
      	    	}
 
      			dismiss();
        }
    });
     
    final Button btnedit = (Button)this.getContentView().findViewById(R.id.button_edit);
    final Button btnaddrow = (Button)this.getContentView().findViewById(R.id.button_new);
     
    btnedit.setOnClickListener(new View.OnClickListener()
    {
	      @Override
	      public void onClick(View arg0)
	      {
		      	// Leaving edit mode restores the row click listener, re-enables adding, hides the
		      	// keyboard for the last focused row editor and resizes the popup to the
		      	// controller's desired height; entering edit mode detaches the listener and
		      	// disables the add button.
		      	if (adapter.isEditMode == true)
		      	{
		      		adapter.isEditMode = false;
		      		btnedit.setText(mParent.getResources().getString(R.string.button_text_edit));
		      		adapter.notifyDataSetChanged();
		      		btnaddrow.setEnabled(true); 
		      		listView.setOnItemClickListener(onItemClickListener);
		       		if (adapter.mLastFocus != null)
		      		{
		          		InputMethodManager imm = (InputMethodManager)App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		          		imm.hideSoftInputFromWindow(adapter.mLastFocus.getWindowToken(), 0);
		      		}
		       		
		       	    update(Utilities.dpToPx(400), mParent.getDesiredPopupWindowHeight());
		      	}
		      	else
		      	{
		      		adapter.isEditMode = true;
		      		btnedit.setText(mParent.getResources().getString(R.string.button_text_ready));
		      		adapter.notifyDataSetChanged();
		      		btnaddrow.setEnabled(false);
		      		listView.setOnItemClickListener(null);
		      	}
	      }
     });  

		btnaddrow.setOnClickListener(new View.OnClickListener() 
		{
	      @Override
	      public void onClick(View view)
	      {
	    	  LibraryViewController lvc = (LibraryViewController) App.getObject(App.LIBRARY_VIEW_CONTROLLER);
	    	  if (lvc != null)
	    	  {
	    		  // The new CourseCollection gets the controller's collection list as parent and
	    		  // an empty title, and the pager adapter is notified so it can show a page for
	    		  // it.
	    		  lvc.mCourseCollections.add(new CourseCollection(lvc.mCourseCollections));
	    		  lvc.mSectionsPagerAdapter.notifyDataSetChanged();
	    	  }
	      	
	    	  // Adding a row always switches the popup into edit mode, just as the edit button
	    	  // does, so the new row can be named at once.
	    	  adapter.isEditMode = true;
	    	  btnedit.setText(mParent.getResources().getString(R.string.button_text_ready));
	    	  btnaddrow.setEnabled(false);
	    	  listView.setOnItemClickListener(null);;
	    	  adapter.notifyDataSetChanged();

	    	  int height = getHeight();
	    	  // On tablets the height is capped at 37.5% of the display height, e.g. 720 px on a
	    	  // 1920 px display; the popup only shrinks to that value and never grows, and on
	    	  // phones it keeps its current height.
	    	  if (App.mPhoneMode == false)
	    		  height = (int) (Utilities.getDisplayHeight(App.getContext()) * 0.375);

	    	  if (getHeight() > height)
	    		  update(Utilities.dpToPx(400), height);

	    	  // Posted so the selection runs after the list has laid out the row added by
	    	  // notifyDataSetChanged.
	    	  listView.post(new Runnable() 
	    	  {
	    		  @Override
	    		  public void run()
	    		  {
	    			  listView.setSelection(adapter.getCount()-1);
	    		  }
	    	  });
	   	  
	    	  // Einen Handler benutzen, um den Focus auf die noch nicht vorhandene Zeile zu setzen.
	    	  listView.postDelayed(new Runnable() 
	    	  {
	    		  @Override
	    		  public void run() 
	    		  {
	    			  adapter.SetFocus(adapter.getCount()-1);
	    		  }
	    	  }, 200);
	      }
		});
	}
	
	/**
	 * These constructors only forward to PopupWindow without calling Init, so mAdapter stays null
	 * and no list or button listeners are attached.
	 */
	public CollectionsPopupWindow(View contentView, int width, int height)
	{
		super(contentView, width, height);
	}

	public CollectionsPopupWindow(View contentView)
	{
		super(contentView);
	}

	public CollectionsPopupWindow(int width, int height)
	{
		super(width, height);
	}

	public CollectionsPopupWindow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CollectionsPopupWindow(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CollectionsPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CollectionsPopupWindow(View contentView, int width, int height, boolean focusable)
	{
		super(contentView, width, height, focusable);
	}

	public CollectionsPopupWindow()
	{
		super();
	}
}
