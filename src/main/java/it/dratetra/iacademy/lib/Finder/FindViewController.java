/*
 * Hosts the search screen: an input box whose text drives background searches, and a
 * FindItemFragment that lists the results. Typing starts a FindTask that waits one second. Further
 * keystrokes call notify on that task to end its wait early; the task returns nothing when its
 * phrase no longer matches the stored last phrase, and its onPostExecute then starts a fresh
 * delayed task for the newest phrase, so searches trail the typing. The last phrase and last
 * scroll index live in the current course data, which lets onPostCreate redraw earlier results at
 * once. Picking a result hands its ids back to the caller as the activity result.
 */
package it.dratetra.iacademy.lib.Finder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseViews.FragmentActivityEx;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;

import java.util.ArrayList;

public class FindViewController extends FragmentActivityEx
        implements FindItemFragment.OnFragmentInteractionListener {
    private EditText editText;
    public FindItemFragment mFragment;
    /**
     * Pending or running search, or null when none is in flight; it is replaced only from UI
     * callbacks and also serves as the monitor used to wake the task.
     */
    public FindTask mTask = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_view_controller);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(Globals.getCurrentCourseDocument().getCourseData().getWindowTitle());

        if (App.mPhoneMode) {
            RelativeLayout l = (RelativeLayout) findViewById(R.id.input_layout);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) l.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
        }

        final String lastSearchPhrase =  Globals.getCurrentCourseDocument().getCourseData().getLastSearchPhrase();

        editText = (EditText) findViewById(R.id.text_keyword);
        // The saved phrase is set before the watcher is added, so restoring it does not launch a
        // search.
        editText.setText(lastSearchPhrase);
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // With no task in flight, the phrase is stored and a task is started that waits
                // 1000 ms before searching.
                if (mTask == null) {

                    Globals.getCurrentCourseDocument().getCourseData().setLastSearchPhrase(s.toString());

                    String[] params = new String[2];
                    params[0] = s.toString();
                    params[1] = "1000"; //wait a sec before start search
                    mTask = new FindTask();
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                } else {
                    // A task already exists, so only the stored phrase is updated and the task's
                    // wait, if still running, is cut short; the task then finds its phrase
                    // outdated, and its onPostExecute starts a new task for this phrase.
                    synchronized(mTask) {
                        Globals.getCurrentCourseDocument().getCourseData().setLastSearchPhrase(s.toString());
                        mTask.notify();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key acts only while a task exists. That task is stopped and woken, so
                // its onPostExecute returns without touching mTask, and a replacement with a delay
                // of 0 searches the current text at once.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (mTask != null) {
                        synchronized(mTask) {
                            mTask.isStopped=true;
                            mTask.notify();
                        }

                        Globals.getCurrentCourseDocument().getCourseData().setLastSearchPhrase(v.getText().toString());

                        String[] params = new String[2];
                        params[0] = v.getText().toString();
                        params[1] = "0";
                        mTask = new FindTask();
                        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        stopEditKeyWord();
                    }
                }
                return false;
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of the compound drawables is the right-hand icon and index 0 the
                    // left-hand one. Lifting over the right icon clears the box, which makes the
                    // watcher search for the empty text, and reopens the keyboard; lifting over
                    // the left icon closes the screen.
                    if (event.getX() >= editText.getWidth() - editText.getCompoundDrawables()[2].getBounds().width()) {
                        editText.setText("");
                        editKeyWord();
                        return true;
                    }
                    if (event.getX() <= editText.getCompoundDrawables()[0].getBounds().width()) {
                        finish();
                    }
                }
                return false;
            }
        });

        // The fragment is committed here, but its list is filled in onPostCreate or when a task
        // finishes.
        mFragment = FindItemFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_container, mFragment);
        ft.commit();
    }

    protected void onDestroy() {
        if (mTask != null) {
            // Stopping and waking the pending task keeps its onPostExecute from updating views or
            // starting another task after the activity is gone.
            synchronized (mTask) {
                mTask.isStopped = true;
                mTask.notify();
            }
        }

        super.onDestroy();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        ArrayList<FinderItem> data;
        final String lastSearchPhrase =  Globals.getCurrentCourseDocument().getCourseData().getLastSearchPhrase();

        // A non-blank saved phrase is searched synchronously on the UI thread, and the list
        // scrolls to the saved index. Otherwise an empty list is shown with the keyboard open for
        // typing.
        if (Utilities.isNotNullNotEmptyNotWhiteSpace(lastSearchPhrase)) {

            data = Globals.getCurrentCourseDocument().getCourseData().GetSearchResult(lastSearchPhrase);

            //**********************************
            // setup empty text
            ShowEmptyText(data.size() == 0);

            mFragment.SetData(data, Globals.getCurrentCourseDocument().getCourseData().getLastSearchIndex());
            stopEditKeyWord();
        } else {
            mFragment.setListShown(true);
            ShowEmptyText(false);

            editKeyWord();
        }

        super.onPostCreate(savedInstanceState);
    }

    //display keyboard
    public void editKeyWord() {
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    //hide keyboard
    public void stopEditKeyWord() {
        // Hiding waits 200 ms on the edit text's message queue and uses that view's window token.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }, 200);
    }

    public void onFragmentInteraction(String moduleId, String slideId, int pos) {
        // The position stored here is the first visible row passed by the fragment, so reopening
        // the screen scrolls back to it.
        Globals.getCurrentCourseDocument().getCourseData().setLastSearchIndex(pos);

        // The extras go on the launching intent itself, which is returned with RESULT_OK.
        final Intent goToIntent = getIntent();
        goToIntent.putExtra("item_id", moduleId);
        goToIntent.putExtra("slide_id", slideId);
        setResult(Activity.RESULT_OK, goToIntent);

        finish();
    }

    /**
     * Switches between the result list and the empty-results message so that exactly one of the
     * two is visible.
     */
    private void ShowEmptyText(Boolean emptyTextIsVisible) {
        if (emptyTextIsVisible) {
            findViewById(R.id.frame_container).setVisibility(View.GONE);
            findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.frame_container).setVisibility(View.VISIBLE);
            findViewById(R.id.emptyText).setVisibility(View.GONE);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }

    /**
     * Each instance runs one search. params[0] is the phrase and params[1] the delay in
     * milliseconds as a decimal string, for example {"abc", "1000"}.
     */
    public class FindTask extends AsyncTask<String, Integer, ArrayList<FinderItem>> {
        private String searchPhrase;
        /**
         * Set under the task's monitor from the UI thread; once it is true, both doInBackground
         * (after waking) and onPostExecute give up.
         */
        private Boolean isStopped = false;

        // wait a tot then start looking it, find data and show it
        @Override
        protected ArrayList<FinderItem> doInBackground(String... params) {
            this.searchPhrase = params[0];
            int waitFor = Integer.parseInt(params[1]);

            // wait releases the monitor, so a notify from the UI thread ends the delay before the
            // timeout.
            if (waitFor > 0)
                try {
                    synchronized(this) {
                        wait(waitFor);
                    }
                } catch (InterruptedException e) {
                    Log.e("FindViewCo.Fk.dIB.Int", e.getMessage(), e);
                    return null;
                }

            if (isStopped)
                return null;
            else {
                try {
                    // The search runs only if the phrase still matches the stored last phrase; an
                    // outdated phrase returns null, so no old results are shown.
                    if (!isStopped && this.searchPhrase.equals(Globals.getCurrentCourseDocument().getCourseData().getLastSearchPhrase()))
                        return Globals.getCurrentCourseDocument().getCourseData().GetSearchResult(searchPhrase);
                    else
                        return null;
                } catch (Exception e) {
                    Log.e("FindViewCo.Fk.dIB", e.getMessage(), e);
                    return null;
                }
            }
        }

        protected void onPostExecute(ArrayList<FinderItem> data) {
            if (isStopped)
                return;

            try {
                // A null result, from an outdated, stopped or failed search, hides the empty
                // message but leaves the list as it was.
                if (data!=null) {
                    //**********************************
                    // setup empty text
                    ShowEmptyText(data.size() == 0 && Utilities.isNotNullNotEmptyNotWhiteSpace(this.searchPhrase));

                    mFragment.SetData(data);
                } else
                    ShowEmptyText(false);

                // If the stored phrase moved on during this run, a new delayed task follows it;
                // otherwise mTask is cleared so that the next keystroke starts a task afresh.
                if (!this.searchPhrase.equals(Globals.getCurrentCourseDocument().getCourseData().getLastSearchPhrase())) {
                    String[] params = new String[2];
                    params[0] = Globals.getCurrentCourseDocument().getCourseData().getLastSearchPhrase();
                    params[1] = "1000";
                    mTask = new FindTask();
                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
                else
                    mTask = null;
            } catch (Exception e) {
                Log.e("search.example", e.getMessage(), e);
            }
        }
    }
}
