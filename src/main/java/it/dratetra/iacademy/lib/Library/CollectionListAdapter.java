/*
 * Feeds a list of course collections to a popup list and, in edit mode, lets the user rename,
 * delete and reorder them. Rows read and write the same CourseCollections list that
 * LibraryViewController pages through. Deletes and swaps therefore also refresh its pager adapter
 * and keep its current page in step. Each row's controls are wired once at inflation and find
 * their row through a ViewHolder tag, whose position and collection are rebound on every getView.
 * isEditMode is read here but not set, and every mode change ends with notifyDataSetChanged to
 * redraw all rows.
 */
package it.dratetra.iacademy.lib.Library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Utilities;

import java.util.WeakHashMap;

public class CollectionListAdapter extends BaseAdapter {

    /**
     * Taken from the library controller, not copied, so each change here is what its pager shows.
     */
    final CourseCollections mCourseCollections;
    final LibraryViewController mLibraryViewController;
    final CollectionsPopupWindow mCollectionsPopupWindow;

    public Boolean isEditMode = false;
    /**
     * Position of the row whose delete button is showing, or -1 for none; only one row is in
     * delete mode at a time.
     */
    public int mCurrentItemInDeleteMode = -1;

    /**
     * Last rename field that gained focus.
     */
    public View mLastFocus = null;

    /**
     * Set on any rename, delete or reorder; this class never resets it.
     */
    public Boolean mDataAreChanged = false;

    /** View holders of the currently bound rows, keyed by list position */
    WeakHashMap<Integer, ViewHolder> mListViewHolder = new WeakHashMap<Integer, ViewHolder>();

    private final LayoutInflater inflator;

    public CollectionListAdapter(Context context, LibraryViewController libraryViewController, CollectionsPopupWindow collectionsPopupWindow) {
        inflator = LayoutInflater.from(context);

        mCourseCollections = libraryViewController.mCourseCollections;
        mLibraryViewController = libraryViewController;

        mCollectionsPopupWindow = collectionsPopupWindow;

    }

    @Override
    public int getCount() {
        return mCourseCollections.size();
    }

    @Override
    public Object getItem(int i) {
        return mCourseCollections.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so after a swap or delete they follow the slot, not the collection.
        return i;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {

        CourseCollection collection = (CourseCollection) getItem(position);

        ViewHolder viewHolder;

        // Listeners are attached only at inflation. Recycled rows keep them and depend on the
        // holder being rebound below.
        if (view == null) {
            view = inflator.inflate(R.layout.list_item_collection, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.mainView = view.findViewById(R.id.layout_main);
            view.setTag(viewHolder);

            viewHolder.textViewKey = (TextView) view.findViewById(R.id.text_list_item);
            viewHolder.imageOk = (ImageView) view.findViewById(R.id.image_ok);
            viewHolder.editText = (EditText) view.findViewById(R.id.edit_list_item);

            viewHolder.buttonDelete = (Button) view.findViewById(R.id.button_delete);
            // Parks the delete button 100 px to the right with no animation, ready to slide in
            // when the row enters delete mode.
            viewHolder.buttonDelete.animate().translationX(100).setDuration(0);
            viewHolder.buttonDelete.setTag(viewHolder);
            viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    // Only empty collections can be removed; otherwise a toast is shown and
                    // nothing changes.
                    if (viewHolder.collection.size() == 0) { // Collection is empty
                        mCourseCollections.remove(viewHolder.collection);

                        mCurrentItemInDeleteMode = -1;
                        notifyDataSetChanged();

                        LibraryViewController libraryViewController = (LibraryViewController) App.getObject(App.LIBRARY_VIEW_CONTROLLER);
                        if (libraryViewController != null) {
                            libraryViewController.mSectionsPagerAdapter.notifyDataSetChanged();

                            // If current item deleted -> go to previous item
                            if (libraryViewController.mViewPager.getCurrentItem() == viewHolder.position) {
                                // The target page is clamped at 0. Deleting position 3 while the
                                // pager shows page 3 moves the pager to page 2.
                                libraryViewController.mViewPager.setCurrentItem(Math.max(0, viewHolder.position - 1), true);
                            }
                        }

                        mDataAreChanged = true;

                    } else {
                        Toast.makeText(mLibraryViewController, App.getAppResources().getString(R.string.message_collection_is_not_empty), Toast.LENGTH_LONG).show();
                    }

                }
            });

            viewHolder.buttonMoveDown = (ImageButton) view.findViewById(R.id.button_movedown);
            viewHolder.buttonMoveDown.setTag(viewHolder);
            viewHolder.buttonMoveDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    // Swaps this collection with the next one: A at 2 and B at 3 become B at 2 and
                    // A at 3. On the last row, positionB equals the size and the tap does nothing.
                    int positionA = viewHolder.position;
                    int positionB = positionA + 1;
                    if (positionB < mCourseCollections.size()) {
                        CourseCollection collectionB = mCourseCollections.get(positionB);
                        CourseCollection collectionA = viewHolder.collection;

                        mCourseCollections.set(positionB, collectionA);
                        mCourseCollections.set(positionA, collectionB);
                        notifyDataSetChanged();

                        LibraryViewController libraryViewController = (LibraryViewController) App.getObject(App.LIBRARY_VIEW_CONTROLLER);

                        if (libraryViewController != null) {
                            libraryViewController.mSectionsPagerAdapter.notifyDataSetChanged();
                            libraryViewController.mSectionsPagerAdapter.UpdateFragments();

                            // Keep the pager on the collection that was selected before the swap
                            if (libraryViewController.mViewPager.getCurrentItem() == positionA) {
                                libraryViewController.mViewPager.setCurrentItem(positionB, true);
                                libraryViewController.UpdateCurrentItem();
                            } else if (libraryViewController.mViewPager.getCurrentItem() == positionB) {
                                libraryViewController.mViewPager.setCurrentItem(positionA, true);
                                libraryViewController.UpdateCurrentItem();
                            }
                        }

                        mDataAreChanged = true;

                    }
                }
            });

            viewHolder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus writes the text into the collection stored in the field's tag.
                    // getView refreshes that tag on each bind, so the rename reaches the
                    // collection the row currently shows.
                    if (!hasFocus) {
                        CourseCollection collection = (CourseCollection) view.getTag();
                        collection.setTitle(((EditText)view).getText().toString());
                        mDataAreChanged = true;
                    } else {

                        mLastFocus = view;

                        // On phones the limit is the popup's own height, so it never shrinks.
                        // Otherwise the limit is 37.5% of the display height, and a taller popup
                        // is resized to 400 dp wide at that height. Focus is then requested again
                        // 200 ms later.
                        int maxHeight = mCollectionsPopupWindow.getHeight();
                        if (!App.mPhoneMode) maxHeight = (int)(Utilities.getDisplayHeight(App.getContext()) * 0.375);

                        if (mCollectionsPopupWindow.getHeight() > maxHeight) {
                            mCollectionsPopupWindow.update(Utilities.dpToPx(400), maxHeight);
                        }
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.requestFocus();
                            }
                        }, 200);
                    }
                }
            });


            viewHolder.imageDelete = (ImageView) view.findViewById(R.id.image_remove);
            viewHolder.imageDelete.setTag(viewHolder);
            viewHolder.imageDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    // Toggles delete mode for this row. The notify rebinds every row, so the
                    // others hide their rename fields while one row is in delete mode. The
                    // adapter's row counts, since tapping a row or deleting also leaves delete mode.
                    if (mCurrentItemInDeleteMode != viewHolder.position) {
                        viewHolder.buttonDelete.setVisibility(View.VISIBLE);
                        view.animate().rotation(90).setDuration(400);
                        viewHolder.buttonDelete.animate().translationX(0).setDuration(200);
                        viewHolder.isInDeleteMode = true;
                        mCurrentItemInDeleteMode = viewHolder.position;

                        notifyDataSetChanged();

                    } else {
                        view.animate().rotation(0).setDuration(400);
                        viewHolder.buttonDelete.animate().translationX(100).setDuration(200);
                        viewHolder.isInDeleteMode = false;
                        mCurrentItemInDeleteMode = -1;

                        notifyDataSetChanged();
                    }

                }});

        } else {
            viewHolder = (ViewHolder) view.getTag();
            // Drops the holder's old position key before it is registered under the new one, so
            // each holder has only one key. A key that another holder has taken since stays.
            if (mListViewHolder.get(viewHolder.position) == viewHolder)
                mListViewHolder.remove(viewHolder.position);
        }

        viewHolder.position = position;
        mListViewHolder.put(position, viewHolder);

        viewHolder.collection = collection;

        viewHolder.textViewKey.setText(collection.getTitle());
        viewHolder.editText.setText(collection.getTitle());

        // The check mark marks the collection the library controller is currently on.
        if (position == mLibraryViewController.mCurrentPosition) {
            viewHolder.imageOk.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageOk.setVisibility(View.GONE);
        }

        // In edit mode, rename fields replace titles, unless a row is in delete mode; then every
        // row shows its plain title.
        if (isEditMode && mCurrentItemInDeleteMode == -1) {
            viewHolder.textViewKey.setVisibility(View.GONE);
            viewHolder.editText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textViewKey.setVisibility(View.VISIBLE);
            viewHolder.editText.setVisibility(View.GONE);
        }

        // Row 0 falls to the else branch, so it never gets delete or move-down controls. No
        // move-down lands on row 0 either, so the first collection stays in place.
        if (isEditMode && position > 0) {
            viewHolder.imageDelete.setVisibility(View.VISIBLE);
            // The row in delete mode is redrawn already rotated with its button showing. Other
            // rows snap back without animation.
            if (mCurrentItemInDeleteMode != -1 && position == mCurrentItemInDeleteMode) {
                viewHolder.buttonDelete.setVisibility(View.VISIBLE);
                viewHolder.imageDelete.animate().rotation(90).setDuration(0);
            } else {
                viewHolder.buttonDelete.setVisibility(View.GONE);
                viewHolder.imageDelete.animate().rotation(0).setDuration(0);
                viewHolder.buttonDelete.animate().translationX(100).setDuration(0);
            }

            // Move-down is hidden on the row in delete mode and on the last row; with 4
            // collections, row 3 has none.
            if (mCurrentItemInDeleteMode != -1 && position == mCurrentItemInDeleteMode || position + 1 >= mCourseCollections.size()) {
                viewHolder.buttonMoveDown.setVisibility(View.GONE);
            } else {
                viewHolder.buttonMoveDown.setVisibility(View.VISIBLE);
            }

        } else {
            viewHolder.imageDelete.setVisibility(View.GONE);
            viewHolder.buttonDelete.setVisibility(View.GONE);
            viewHolder.buttonMoveDown.setVisibility(View.GONE);
        }

        // Outside edit mode, a tap opens the collection through the popup. In edit mode rows
        // ignore taps, except that while a row is in delete mode, a tap on any row leaves that
        // mode.
        if (!isEditMode) {
            viewHolder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    mCollectionsPopupWindow.onItemClicked(viewHolder.position);
                }
            });
        } else {
            if (mCurrentItemInDeleteMode == -1) {
                viewHolder.mainView.setOnClickListener(null);

            } else {
                viewHolder.mainView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCurrentItemInDeleteMode = -1;
                        notifyDataSetChanged();
                    }
                });
            }
        }

        // Set on every bind so the focus handler saves renames into this row's current collection.
        viewHolder.editText.setTag(collection);

        return view;
    }

    /**
     * Focuses the rename field of a bound row and opens the soft keyboard after 200 ms. Does
     * nothing if no holder is registered at the position, or if the registered holder has since
     * been rebound to another position.
     */
    public void SetFocus(final int position) {
        if (mListViewHolder.containsKey(position)) {
            ViewHolder viewHolder = mListViewHolder.get(position);
            if (viewHolder.position == position) {
                viewHolder = mListViewHolder.get(position);
                final View view = viewHolder.editText;
                viewHolder.editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.requestFocus();
                        InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 200);
            }
        }
    }

    /**
     * Per-row view references plus the position and collection the row is currently bound to; the
     * row's click handlers read it back from view tags.
     */
    class ViewHolder {
        public int position;
        public View mainView;
        public TextView textViewKey;
        public ImageView imageOk;
        public EditText editText;
        public ImageView imageDelete;
        public ImageButton buttonMoveDown;
        public Button buttonDelete;
        /**
         * Set by the delete toggle; row drawing goes by mCurrentItemInDeleteMode instead.
         */
        public Boolean isInDeleteMode = false;

        public TextView textViewCapital;
        public CourseCollection collection;
    }
}
