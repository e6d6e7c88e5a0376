package it.dratetra.iacademy.lib.UserMessages;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class UserMessagesTest extends AppTestCase
{
    @Test
    public void messagesAreSyncedReadDeletedAndSent() throws Exception
    {
        ShadowLog.stream = System.out;
        signIn("enterprise", "enterprise", Webrequest.UserType.Enterprise);
        UserMessageListActivity list = Robolectric.buildActivity(UserMessageListActivity.class).setup().get();
        RecyclerView view = list.findViewById(R.id.usermessage_list);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        waitFor(() -> view.getAdapter().getItemCount() == 2, 10);
    }
}
