/*
 * Shows a CourseUserNote as a sticky note that starts shrunk, tilted and placed at the note's
 * stored position, and opens full size in the middle of the screen when tapped. Touches on the
 * label and the edit field are routed to onTouchEvent. A release while minimized calls showNote,
 * which puts a translucent gray backdrop into mParent and enables the four action icons; a press
 * while open calls editNote to swap the label for the edit field. Tapping the backdrop calls
 * onLostFocus, which saves changed text into the note, reports the change to mParentContainer and
 * shrinks the view back.
 */
package it.dratetra.iacademy.lib.CourseViews.Notes;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUserNote;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;

import java.util.Random;

public class NoteViewController extends RelativeLayout {
	/**
	 * Drawing scale of the drag shadow. onProvideShadowMetrics hard-codes 2/5 of the measured
	 * size, which equals 0.4, so both must change together or the shadow bitmap will not match
	 * what is drawn.
	 */
	public static float DROPSHADOW_SCALE = 0.4f;
	/**
	 * Scale used while the note is not in focus; set in init and restored by onLostFocus.
	 */
	public static float MINIMIZED_SCALE = 0.2f;

	/**
	 * Inner class, so getMeasuredWidth and getMeasuredHeight below read the enclosing note's size.
	 */
	class ScaledDragShadowBuilder extends DragShadowBuilder {

		public ScaledDragShadowBuilder(View view) {
			super(view);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			canvas.scale(DROPSHADOW_SCALE, DROPSHADOW_SCALE);
			super.onDrawShadow(canvas);
		}

		@Override
		public void onProvideShadowMetrics(Point outSize, Point outTouchPoint) {
			// Touch point is half the shadow size, putting the finger at the shadow's center: a
			// 500x300 note gives a 200x120 shadow touched at 100,60.
			outSize.set(getMeasuredWidth() * 2 / 5, getMeasuredHeight() * 2 / 5);
			outTouchPoint.set(getMeasuredWidth() / 5, getMeasuredHeight() / 5);
		}
	}

	public TextView mTextView;
	public EditText mEditText;
	/**
	 * True from showNote until onLostFocus; decides how onTouchEvent and the long-press listener
	 * react.
	 */
	public Boolean mInFocus = false;
	/**
	 * Random tilt in the range -3 to 3 degrees, reapplied every time the note is minimized.
	 */
	private float mAngle;
	private ImageView mImageViewBucket;
	private ImageView mImageViewEmail;
	private ImageView mImageViewTrash;
	private ImageView mImageViewResize;
	private Random mRadomizer = new Random();
	private CourseUserNote mUserNote;
	public ViewGroup mParent;
	public NoteViewContainer mParentContainer;

	public NoteViewController(Context context) {
		super(context);
		init(context);
	}

	public NoteViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NoteViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Fields are set before init because init reads mUserNote straight away.
	 */
	public NoteViewController(Context context, CourseUserNote origin, NoteViewContainer parentContainer, ViewGroup parent) {
		super(context);
		mUserNote = origin;
		mParent = parent;
		mParentContainer = parentContainer;
		init(context);
	}

	private void startDrag() {
		// The view itself is passed as local state so a drop target can tell which note is moving;
		// it stays invisible while the shadow is dragged.
		startDrag(ClipData.newPlainText("", ""), new ScaledDragShadowBuilder(this), this, 0);
		setVisibility(View.INVISIBLE);
	}

	public void showNote() {
		mImageViewBucket.setClickable(true);
		mImageViewEmail.setClickable(true);
		mImageViewTrash.setClickable(true);
		mImageViewResize.setClickable(true);
		// Centers using the measured size: a 1080-pixel-wide display and a 600-pixel-wide note
		// give x = 240.
		int x = (Utilities.getDisplayWidth(getContext()) - this.getMeasuredWidth()) / 2;
		int y = (Utilities.getDisplayHeight(getContext()) - this.getMeasuredHeight()) / 2;
		animate().x(x).y(y).scaleX(1.0f).scaleY(1.0f).rotation(0.0f).setDuration(250);
		FrameLayout background = new FrameLayout(mParent.getContext());
		background.setBackgroundColor(Color.GRAY);
		background.setAlpha(0.5f);
		background.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				onLostFocus();
				mParent.removeView(view);
			}
		});
		// Backdrop is added to mParent, then bringToFront lifts this note above it so only clicks
		// outside the note reach the backdrop.
		mParent.addView(background, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.bringToFront();
		mInFocus = true;
	}


	/**
	 * Moves the open note near the top, hides the label, shows the edit field with the cursor at
	 * the end of the text and forces the soft keyboard open.
	 */
	public void editNote() {
		animate().y(20);
		if (mParentContainer != null) {
			mParentContainer.OnStartEditText();
		}
		mTextView.setVisibility(View.GONE);
		mEditText.setVisibility(View.VISIBLE);
		mEditText.setWidth(this.getLayoutParams().width);
		mEditText.requestFocus();
		mEditText.setSelection(mEditText.getText().length());
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("sample.noteview", Integer.toString(event.getAction()));
		// A press on an open note starts editing; a release on a minimized note opens it. Other
		// cases go to the default handler.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mInFocus) {
				editNote();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mInFocus) {
				showNote();
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Grows the view's own layout size from the note's stored size to double over one second. At
	 * interpolatedTime 1 the exact double is set so integer truncation leaves no gap: a 300 height
	 * becomes 450 halfway and 600 at the end.
	 */
	public void expand() {

		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				getLayoutParams().height = interpolatedTime == 1
						? mUserNote.getHeight() * 2
								: (int)(mUserNote.getHeight() + (mUserNote.getHeight()*interpolatedTime));
				getLayoutParams().width = interpolatedTime == 1
						? mUserNote.getWidth() * 2
								: (int)(mUserNote.getWidth() + (mUserNote.getWidth()*interpolatedTime));
				requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(1000); 
		startAnimation(a);
	}

	/**
	 * Reverse of expand, going from double the stored size back to it: a 300 height is 450 halfway
	 * and 300 at the end.
	 */
	public void compress() {
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				getLayoutParams().height = interpolatedTime == 1
						? mUserNote.getHeight()
								: (int)(mUserNote.getHeight() *2 - (mUserNote.getHeight()*interpolatedTime));
				getLayoutParams().width = interpolatedTime == 1
						? mUserNote.getWidth()
								: (int)(mUserNote.getWidth() *2 - (mUserNote.getWidth()*interpolatedTime));
				requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(1000); 
		startAnimation(a);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates the note layout into this view, so the findViewById calls below search its
		// children.
		inflater.inflate(R.layout.subview_noteview, this);

		mEditText = (EditText)findViewById(R.id.editText1);
		// Touches on the children are forwarded so the open-and-edit rules apply wherever the note
		// is touched.
		mEditText.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchEvent(event);
			}
		});
		mEditText.setText(mUserNote.getContent());
		mTextView = (TextView)findViewById(R.id.textView1);
		mTextView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchEvent(event);
			}
		});
		// Dragging starts only while minimized; returning false on an open note leaves the long
		// press unhandled.
		mTextView.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (!mInFocus) {
					startDrag();
					return true; 
				} else {
					return false;
				}
			}
		});
		mTextView.setText(mUserNote.getContent());
		final RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		RelativeLayout.LayoutParams  mainLayoutParams = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
		mainLayoutParams.width = mUserNote.getWidth();
		mainLayoutParams.height = mUserNote.getHeight();
		mainLayout.setBackgroundColor(getResources().getColor(CourseUserNote.Colors[mUserNote.getColorIndex()]));

		// nextFloat is in [0, 1), so the angle is in [-3, 3): 0.75 gives 1.5 degrees.
		mAngle = mRadomizer.nextFloat() * 6 - 3;
		// Duration 0 applies position, scale and tilt at once.
		animate().x(mUserNote.getPosX()).y(mUserNote.getPosY()).scaleX(MINIMIZED_SCALE).scaleY(MINIMIZED_SCALE).rotation(mAngle).setDuration(0);

		final NoteViewController noteView = this;
		mImageViewResize = (ImageView)findViewById(R.id.resizeimage);
		mImageViewResize.setClickable(false);
		// Resizes from the raw screen offset since the press, adding it to the stored size with a
		// floor of 400 by 200. The same params object is set on this view too. A 500-wide note
		// dragged 80 right becomes 580; dragged 200 left it stops at 400.
		mImageViewResize.setOnTouchListener(new OnTouchListener() {

			private int startX;
			private int startY;

			public boolean onTouch(View resizeview, MotionEvent event) {
				Log.i("sample.resize", Integer.toString(event.getAction()));
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = (int) event.getRawX();
					startY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
					Log.i("sample.noteview", Integer.toString(getLeft()));
					layoutParams.width = Math.max(400, (mUserNote.getWidth() + ((int)event.getRawX()) - startX));
					layoutParams.height = Math.max(200, (mUserNote.getHeight() + ((int)event.getRawY()) - startY));
					NoteViewController.this.setLayoutParams(layoutParams);
					break;
				case MotionEvent.ACTION_UP:
					// Shifts the stored position by half the size change so the minimized note
					// keeps its center: 500 to 580 wide moves posX by -40. The new size is stored
					// only afterwards, because this step needs the old one.
					mUserNote.setPosX(mUserNote.getPosX() + (mUserNote.getWidth() - mainLayout.getLayoutParams().width) / 2);
					mUserNote.setPosY(mUserNote.getPosY() + (mUserNote.getHeight() - mainLayout.getLayoutParams().height) / 2);
					mUserNote.setWidth(mainLayout.getLayoutParams().width);
					mUserNote.setHeight(mainLayout.getLayoutParams().height);
					int x = (Utilities.getDisplayWidth(getContext()) - mUserNote.getWidth()) / 2;
					int y = (Utilities.getDisplayHeight(getContext()) - mUserNote.getHeight()) / 2;
					noteView.animate().x(x).y(y);
					if (mParentContainer != null) {
						mParentContainer.SetUserNoteChanged();
					}
					break;
				}
				return true;
			}
		});

		mImageViewBucket = (ImageView)findViewById(R.id.paintbucketimage);
		// The bucket icon shows the color that the next tap will apply.
		mImageViewBucket.setImageResource(CourseUserNote.NextColorImageId[mUserNote.getColorIndex()]);
		mImageViewBucket.setOnClickListener(new OnClickListener() {
			public void onClick(View bucketview) {
				mUserNote.IncColorIndex();
				mainLayout.setBackgroundColor(getResources().getColor(CourseUserNote.Colors[mUserNote.getColorIndex()]));
				((ImageView) bucketview).setImageResource(CourseUserNote.NextColorImageId[mUserNote.getColorIndex()]);
				if (mParentContainer != null) {
					mParentContainer.SetUserNoteChanged();
				}
			}
		});
		// Set after the listener, which makes the view clickable.
		mImageViewBucket.setClickable(false);

		mImageViewTrash = (ImageView)findViewById(R.id.trashimage);
		mImageViewTrash.setOnClickListener(new OnClickListener() {
			public void onClick(View trashview) {
				DeleteNote(trashview);
			}
		});
		mImageViewTrash.setClickable(false);

		mImageViewEmail = (ImageView)findViewById(R.id.emailimage);
		mImageViewEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View emailview) {
				// Unsaved edits are copied into the note before sending so the email carries them;
				// the label is left as is, so onLostFocus still sees the text as changed.
				if (mEditText.getVisibility() == View.VISIBLE && ! mEditText.getText().toString().equals(mTextView.getText())) {
					mUserNote.setContent(mEditText.getText().toString());
				}
				Globals.SendUserNotesEmail(mParentContainer.GetActivity(), mUserNote);
			}
		});
		mImageViewEmail.setClickable(false);

	}	

	/**
	 * Disables the icons, saves edited text only if it differs from the label, animates back to
	 * the stored position, scale and tilt, hides the keyboard and ends editing. The backdrop is
	 * removed by its own click listener.
	 */
	public void onLostFocus() {
		mImageViewBucket.setClickable(false);
		mImageViewEmail.setClickable(false);
		mImageViewTrash.setClickable(false);
		mImageViewResize.setClickable(false);
		if (! mEditText.getText().toString().equals(mTextView.getText())) {
			mTextView.setText(mEditText.getText());
			mUserNote.setContent(mEditText.getText().toString());
			if (mParentContainer != null) {
				mParentContainer.SetUserNoteChanged();
			}
		}
		animate().scaleX(MINIMIZED_SCALE).scaleY(MINIMIZED_SCALE).x(mUserNote.getPosX()).y(mUserNote.getPosY()).rotation(mAngle);
		mTextView.setVisibility(View.VISIBLE);
		mEditText.setVisibility(View.GONE);
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		if (mParentContainer != null) {
			mParentContainer.OnEndEditText();
		}
		mInFocus = false;
	}

	public void onGetFocus() {
	}

	/**
	 * Asks for confirmation first; only the positive button removes the note from the current
	 * course document, detaches the view from its parent and tells the container. The negative
	 * button matches no case and does nothing.
	 */
	public void DeleteNote(final View noteview) {
		final NoteViewController noteView = this;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Globals.getCurrentCourseDocument().getUserData().RemoveUserNote(mUserNote); 
					if (noteView.getParent() instanceof ViewGroup) {
						((ViewGroup)NoteViewController.this.getParent()).removeView(noteView);
					}
					if (mParentContainer != null) {
						mParentContainer.RemoveNoteView(mUserNote);
					}
					break;
				}
			}
		};
		new AlertDialog.Builder(mParent.getContext())
		.setTitle(R.string.dialog_title_delete_note)
		.setMessage(R.string.dialog_question_delete_note)
		.setPositiveButton(R.string.yes, dialogClickListener)
		.setNegativeButton(R.string.no, dialogClickListener)
		.show();
	}

	/**
	 * Stores the position in the note and flags the change; the view is not moved here.
	 */
	public void SetPos(Point pos) {
		mUserNote.setPosX(pos.x);
		mUserNote.setPosY(pos.y);
		if (mParentContainer != null) {
			mParentContainer.SetUserNoteChanged();
		}
	}

	/**
	 * The new tilt is returned to the caller and also used the next time onLostFocus minimizes the
	 * note.
	 */
	public float SetNewAngle() {
		mAngle = mRadomizer.nextFloat() * 6 - 3;
		return mAngle;
	}

}
