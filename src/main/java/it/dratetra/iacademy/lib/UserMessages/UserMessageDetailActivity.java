package it.dratetra.iacademy.lib.UserMessages;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import it.dratetra.iacademy.R;

/**
 * One user message in single-pane mode: a shell around a {@link UserMessageDetailFragment}, started
 * for result (code 1) from {@link UserMessageListActivity}. Deleting answers RESULT_OK with the
 * message id, and the list deletes it (with undo).
 */
public class UserMessageDetailActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            arguments.putInt(UserMessageDetailFragment.ARG_USER_MESSAGE_ID,
                    getIntent().getIntExtra(UserMessageDetailFragment.ARG_USER_MESSAGE_ID, -1));
            UserMessageDetailFragment fragment = new UserMessageDetailFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.usermessage, menu);
        menu.findItem(R.id.action_compose).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_delete)
        {
            Intent result = new Intent();
            result.putExtra(UserMessageDetailFragment.ARG_USER_MESSAGE_ID,
                    getIntent().getIntExtra(UserMessageDetailFragment.ARG_USER_MESSAGE_ID, -1));
            setResult(RESULT_OK, result);
            finish();
        }
        else if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return true;
    }
}
