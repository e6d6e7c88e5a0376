/*
 * Shows one user message, loaded by id through a CursorLoader on the app's content provider.
 * onCreate starts the loader when the arguments carry an id, and onCreateView inflates the layout
 * and hides it. onLoadFinished turns the first row into a bean for setUserMessage. setUserMessage
 * fills the text views and shows the layout, or hides it when there is no row or the message is
 * flagged deleted. It also marks an unread message as read once it is shown.
 */
package it.dratetra.iacademy.lib.UserMessages;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.DateTimeUtils;
import it.dratetra.iacademy.lib.controller.beans.UserMessageBean;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.controller.provider.IAContentProvider;
import it.dratetra.iacademy.lib.database.access.UserMessageDataAccess;
import it.dratetra.iacademy.lib.database.tables.UserMessageTable;

/**
 * A fragment representing a single user message detail screen.
 * Shown inside the list screen in two-pane mode or in a
 * {@link UserMessageDetailActivity}.
 */
public class UserMessageDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private View mRootView;

    /**
     * The user_message_id argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_USER_MESSAGE_ID = "user_message_id";
    /**
     * Loader id for the message query; onCreateLoader and onLoadFinished act only on this id.
     */
    public static final int LOADER_MESSAGE = 2001;

    private UserMessageBean mUserMessage;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UserMessageDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without an id argument no loader starts and the layout stays hidden. The id is copied
        // into a new bundle for the loader, and restartLoader discards any earlier loader with
        // this id.
        if (arguments != null && arguments.containsKey(ARG_USER_MESSAGE_ID)) {
            Bundle args = new Bundle();
            args.putInt(ARG_USER_MESSAGE_ID, getArguments().getInt(ARG_USER_MESSAGE_ID));
            getLoaderManager().restartLoader(LOADER_MESSAGE, args, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.usermessage_detail, container, false);
        // Hides the inflated layout until the loader delivers a message.
        setUserMessage(null);
        return mRootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_MESSAGE:
                // Selects rows whose UserMessageId equals the id from args, using the
                // visualization projection and no sort order.
                return new CursorLoader(getActivity(),
                        IAContentProvider.getContentUri(UserMessageTable.TABLE_NAME),
                        UserMessageTable.PROJECTION_VISUALIZATION,
                        "UserMessageId =? ",
                        new String[] { String.valueOf(args.getInt(ARG_USER_MESSAGE_ID)) },
                        null);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_MESSAGE:
                CursorEntity entity = new CursorEntity(data);
                // A cursor already past its last row means no message with that id, which hides
                // the layout.
                if (!data.isAfterLast()) {
                    setUserMessage(new UserMessageBean(entity));
                } else {
                    setUserMessage(null);
                }
                break;
        }
    }

    private void setUserMessage( UserMessageBean message){
        mUserMessage = message;
        // A message whose change state is CS_DELETED is hidden just like a missing one.
        if( mUserMessage != null && mUserMessage.changeState != UserMessageDataAccess.ChangeState.CS_DELETED.ordinal()){
            mRootView.setVisibility(View.VISIBLE);
            ((TextView) mRootView.findViewById(R.id.tv_body)).setText(message.body);
            ((TextView) mRootView.findViewById(R.id.tv_created)).setText(DateTimeUtils.getMessageDate(message.created_at));
            ((TextView) mRootView.findViewById(R.id.tv_from)).setText(message.sender);
            // With no group name and group id 0 the recipient reads as all groups; otherwise the
            // group name is shown as is.
            if( message.customergroup == null && message.customergroupid == 0){
                ((TextView) mRootView.findViewById(R.id.tv_to)).setText(getString(R.string.text_all_groups));
            } else {
                ((TextView) mRootView.findViewById(R.id.tv_to)).setText(message.customergroup);
            }
            ((TextView) mRootView.findViewById(R.id.tv_content)).setText(message.subject);
            // Only unread messages are written back as S_READ, so showing a read message leaves
            // the data untouched.
            if( message.status == UserMessageDataAccess.State.S_UNREAD.ordinal()){
                UserMessageDataAccess da = new UserMessageDataAccess(getActivity().getBaseContext().getContentResolver());
                da.changeState(mUserMessage.id, UserMessageDataAccess.State.S_READ, true);
            }
        } else {
            mRootView.setVisibility(View.INVISIBLE);
            mRootView.invalidate();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the bean is dropped; the views keep showing the last message.
        mUserMessage = null;
    }

}
