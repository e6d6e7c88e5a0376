package it.dratetra.iacademy.lib.UserMessages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.GetUserGroupsAyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.SendUserMessageAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.SetUserMessageStatusAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.UpdateUserMessageTask;
import it.dratetra.iacademy.lib.controller.dao.DAONameIdPair;
import it.dratetra.iacademy.lib.controller.dao.DAOSendUserMessageRequest;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.controller.provider.IAContentProvider;
import it.dratetra.iacademy.lib.database.access.UserMessageDataAccess;
import it.dratetra.iacademy.lib.database.tables.UserMessageTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The user's messages, sticky ones first, then the newest. A tap opens a message beside the list
 * (two-pane, when the layout holds usermessage_detail_container) or in a
 * {@link UserMessageDetailActivity}. The list follows t_user_message through a loader, so every sync
 * shows at once. Deleting flags the message and offers undo for a few seconds before the deletion
 * goes to the server; the menu also writes a message to a customer group.
 */
public class UserMessageListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final int LOADER_MESSAGES = 1001;

    /**
     * A sync starts this late, so that a message just opened is marked read before the states go to
     * the server; otherwise the server's "unread" would undo the read mark.
     */
    private static final int SYNC_DELAY = 1000;

    private static final int UNDO_TIME = 5000;

    private boolean mTwoPane;
    private UserMessageAdapter mAdapter;
    private UserMessageDataAccess mDataAccess;
    private View mUndoBar;

    /**
     * The message that undo restores, -1 when there is none.
     */
    private int mDeletedId = -1;

    private final Handler mHandler = new Handler();

    /**
     * Pushes the local read and deleted states, then fetches the server's messages.
     */
    private final Runnable mSyncRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            new SetUserMessageStatusAsyncTask()
            {
                @Override
                protected void onPostExecute(String result)
                {
                    ShowError(result);
                    new UpdateUserMessageTask().execute();
                }
            }.execute();
        }
    };

    /**
     * The undo time is over: the deletion stays and is sent.
     */
    private final Runnable mUndoTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mUndoBar.setVisibility(View.GONE);
            mDeletedId = -1;
            StartSync();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usermessage_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTwoPane = findViewById(R.id.usermessage_detail_container) != null;
        mDataAccess = new UserMessageDataAccess(getContentResolver());
        mAdapter = new UserMessageAdapter(this, new CursorEntity(null), mTwoPane);

        RecyclerView recyclerView = findViewById(R.id.usermessage_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mUndoBar = findViewById(R.id.layout_undo);
        findViewById(R.id.button_undo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mHandler.removeCallbacks(mUndoTimeoutRunnable);
                mUndoBar.setVisibility(View.GONE);
                mDataAccess.unDeleteMessageByFlag(mDeletedId);
                mDeletedId = -1;
            }
        });

        LoaderManager.getInstance(this).initLoader(LOADER_MESSAGES, null, this);
        StartSync();
    }

    /**
     * Syncs the messages with the server (after {@link #SYNC_DELAY}); a sync not yet started is
     * replaced.
     */
    public void StartSync()
    {
        mHandler.removeCallbacks(mSyncRunnable);
        mHandler.postDelayed(mSyncRunnable, SYNC_DELAY);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Messages flagged deleted stay stored until the server has them; they are not listed.
        return new CursorLoader(this, IAContentProvider.getContentUri(UserMessageTable.TABLE_NAME),
                UserMessageTable.PROJECTION_VISUALIZATION,
                UserMessageTable.COLUMN_CHANGE_STATE + " <> ?",
                new String[]{String.valueOf(UserMessageDataAccess.ChangeState.CS_DELETED.ordinal())},
                UserMessageTable.COLUMN_STICKY + " DESC, " + UserMessageTable.COLUMN_CREATED_AT + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The adapter reads from the cursor's position on.
        data.moveToPosition(-1);
        mAdapter.changeCursor(new CursorEntity(data));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.usermessage, menu);
        // Here delete acts on the message shown beside the list, which only two-pane mode has.
        menu.findItem(R.id.action_delete).setVisible(mTwoPane);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_compose)
        {
            GetUserGroupsAyncTask loader = new GetUserGroupsAyncTask(this);
            loader.registerListener(0, new Loader.OnLoadCompleteListener<List<DAONameIdPair>>()
            {
                @Override
                public void onLoadComplete(Loader<List<DAONameIdPair>> completedLoader, List<DAONameIdPair> groups)
                {
                    ShowComposeDialog(groups, ((GetUserGroupsAyncTask) completedLoader).mLastException);
                }
            });
            loader.forceLoad();
        }
        else if (item.getItemId() == R.id.action_delete)
        {
            DeleteMessage(mAdapter.mSelectedId);
        }
        else if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return true;
    }

    /**
     * Back from a message (request 1): deleted there (RESULT_OK with its id), or read, which the
     * sync passes on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                DeleteMessage(data.getIntExtra(UserMessageDetailFragment.ARG_USER_MESSAGE_ID, -1));
            }
            else
            {
                StartSync();
            }
        }
    }

    /**
     * Takes the message off the list, flags it deleted and shows the undo bar.
     */
    private void DeleteMessage(int id)
    {
        for (int i = 0; i < mAdapter.getItemCount(); i++)
        {
            if (mAdapter.getItem(i).id == id)
            {
                mAdapter.removeItem(i);
                mDataAccess.deleteMessageByFlag(id);
                mDeletedId = id;
                mUndoBar.setVisibility(View.VISIBLE);
                mHandler.removeCallbacks(mUndoTimeoutRunnable);
                mHandler.postDelayed(mUndoTimeoutRunnable, UNDO_TIME);
                break;
            }
        }
    }

    /**
     * Asks for group, subject and text and sends the message. Without groups (null when the request
     * failed) it only says why.
     */
    private void ShowComposeDialog(final List<DAONameIdPair> groups, String error)
    {
        if (groups == null || groups.isEmpty())
        {
            Toast.makeText(this, (groups == null) ? error : getString(R.string.usermessage_no_groups), Toast.LENGTH_LONG).show();
            return;
        }
        List<String> names = new ArrayList<>();
        for (DAONameIdPair group : groups)
        {
            // The nameless entry that the task adds to two or more groups addresses all of them.
            names.add(Utilities.isNotNullNotEmptyNotWhiteSpace(group.name) ? group.name : getString(R.string.text_all_groups));
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_usermessage_compose, null);
        final Spinner spinnerGroup = view.findViewById(R.id.spinner_group);
        final EditText editSubject = view.findViewById(R.id.et_subject);
        final EditText editBody = view.findViewById(R.id.et_body);
        spinnerGroup.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));

        new AlertDialog.Builder(this)
                .setTitle(R.string.usermessage_new)
                .setView(view)
                .setPositiveButton(R.string.usermessage_send, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        DAOSendUserMessageRequest request = new DAOSendUserMessageRequest();
                        request.subject = editSubject.getText().toString();
                        request.body = editBody.getText().toString();
                        request.customergroup = groups.get(spinnerGroup.getSelectedItemPosition());
                        // On success the task itself fetches the messages again.
                        new SendUserMessageAsyncTask()
                        {
                            @Override
                            protected void onPostExecute(String result)
                            {
                                super.onPostExecute(result);
                                ShowError(result);
                            }
                        }.execute(request);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void ShowError(String error)
    {
        if (StringUtils.isNotEmpty(error))
        {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }
}
