/*
 * Keeps an in-memory list of user message beans read from a CursorEntity and shows one
 * RecyclerView row per message. The constructor fills the list once. changeCursor later brings it
 * in line with a new cursor by updating beans in place, and notifies the view only when something
 * changed. Each bound row carries its bean as the view tag, and a click hands that bean to
 * selectItem. In two-pane mode selectItem swaps the detail fragment; otherwise it starts the
 * detail activity, and it asks the parent to sync when the message was unread.
 */
package it.dratetra.iacademy.lib.UserMessages;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.DateTimeUtils;
import it.dratetra.iacademy.lib.controller.beans.UserMessageBeanBase;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.database.access.UserMessageDataAccess;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that displays user messages and opens the selected one
 * from the specified {@link UserMessageListActivity}.
 */
public class UserMessageAdapter
        extends RecyclerView.Adapter<UserMessageAdapter.ViewHolder> {
    /**
     * Id of the row highlighted in two-pane mode; -1 matches no message until selectItem sets it.
     */
    public int mSelectedId = -1;
    private ArrayList<UserMessageBeanBase> messages;
    private final UserMessageListActivity mParentActivity;
    private final boolean mTwoPane;
    /**
     * Position of the highlighted row, kept so the old row can be rebound when the selection
     * moves; it starts at 0, so the first selection also refreshes row 0.
     */
    private int mSelectedPos=0;

    public UserMessageAdapter(UserMessageListActivity parent,
                              CursorEntity cursor,
                              boolean twoPane) {
        mParentActivity = parent;
        mTwoPane = twoPane;
        messages = new ArrayList<>();
        // Reads from the cursor's current position until it is past its last entity, so an
        // exhausted cursor gives an empty list.
        while(!cursor.isAfterLast()){
            messages.add(new UserMessageBeanBase(cursor));
            cursor.nextEntity();
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.usermessage_list_content, parent, false);
        return new ViewHolder(view);
    }

    /**
     * A null cursor empties the list. Otherwise existing slots are synced by position, extra
     * cursor rows are appended and leftover beans are dropped from the end. For example, 5 beans
     * against 3 rows leaves max_index 4 and index 3, so indices 4 and 3 are removed.
     */
    public void changeCursor(CursorEntity cursor){
        if(cursor == null){
            messages.clear();
            notifyDataSetChanged();
            return;
        }
        int max_index = messages.size()-1;
        int index = 0;
        boolean modified = false;
        while(!cursor.isAfterLast()) {
            if (index > max_index){
                messages.add(new UserMessageBeanBase(cursor));
                modified = true;
            } else {
                // syncBean is the left operand so it runs for every existing bean; with modified
                // first, short-circuit evaluation would skip syncing once an earlier row had
                // changed.
                if(messages.get(index).syncBean(cursor) || modified){
                    modified = true;
                }
            }
            index++;
            cursor.nextEntity();
        }
        while(max_index >= index) {
            messages.remove(max_index--);
            modified = true;
        }
        if (modified)
            notifyDataSetChanged();
    }

    public int getUnreadMessages(){
        int count = 0;
        for(UserMessageBeanBase msg: messages){
            // Compares the stored status with the enum ordinal, so stored values must follow the
            // State declaration order.
            if(msg.status == UserMessageDataAccess.State.S_UNREAD.ordinal())
                count++;
        }
        return count;
    }

    public UserMessageBeanBase getItem(int position) {
        if( messages == null || position >= messages.size())
            return null;
        return messages.get(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserMessageBeanBase message = messages.get(position);
        // Highlight is matched by id rather than position, so it follows the message when the list
        // is resynced.
        holder.itemView.setSelected(mSelectedId == message.id);
        holder.StateImage.setVisibility( (message.sticky) ? View.VISIBLE : View.INVISIBLE);

        holder.ContentTextView.setText(message.subject);
        // Any status other than S_READ is shown in bold, not only S_UNREAD.
        if( message.status == UserMessageDataAccess.State.S_READ.ordinal()){
            holder.ContentTextView.setTypeface(Typeface.DEFAULT);
        } else {
            holder.ContentTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        holder.CreatedTextView.setText(DateTimeUtils.getMessageDate(message.created_at));
        holder.NameTextView.setText(message.sender);
        if( message.status == UserMessageDataAccess.State.S_READ.ordinal()){
            holder.NameTextView.setTypeface(Typeface.DEFAULT);
        } else {
            holder.NameTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        // ViewHolder.onClick reads the bean back from this tag.
        holder.itemView.setTag(message);

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Returns the removed message's id; rows from the position onward are then rebound, with the
     * new list size passed as the count.
     */
    public int removeItem(int position){
        int id = messages.get(position).id;
        messages.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, messages.size());
        return id;
    }

    public void selectItem(int adapterPosition, UserMessageBeanBase item){
        if( item == null)
            return;

        // Notifying the old position, then the new one after updating mSelectedPos, rebinds both
        // rows; moving from row 2 to row 5 clears row 2 and highlights row 5.
        if (mTwoPane) {
            mSelectedId = item.id;
            notifyItemChanged(mSelectedPos);
            mSelectedPos = adapterPosition;
            notifyItemChanged(mSelectedPos);

            Bundle arguments = new Bundle();
            arguments.putInt(UserMessageDetailFragment.ARG_USER_MESSAGE_ID, item.id);
            UserMessageDetailFragment fragment = new UserMessageDetailFragment();
            fragment.setArguments(arguments);
            mParentActivity.getFragmentManager().beginTransaction()
                    .replace(R.id.usermessage_detail_container, fragment)
                    .commit();
            // Sync is requested only for unread messages, which the detail fragment marks as read
            // when shown.
            if( item.status == UserMessageDataAccess.State.S_UNREAD.ordinal()){
                mParentActivity.StartSync();
            }
        } else {
            Intent intent = new Intent(mParentActivity, UserMessageDetailActivity.class);
            intent.putExtra(UserMessageDetailFragment.ARG_USER_MESSAGE_ID, item.id);

            if( item.status == UserMessageDataAccess.State.S_UNREAD.ordinal()){
                mParentActivity.StartSync();
            }
            mParentActivity.startActivityForResult(intent, 1);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView StateImage;
        TextView ContentTextView;
        TextView CreatedTextView;
        TextView NameTextView;

        public ViewHolder(View view) {
            super(view);
            StateImage = view.findViewById(R.id.iv_state);
            ContentTextView = view.findViewById(R.id.tv_content);
            CreatedTextView = view.findViewById(R.id.tv_date);
            NameTextView = view.findViewById(R.id.tv_name);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            UserMessageBeanBase item = (UserMessageBeanBase)v.getTag();
            // The current adapter position becomes the new highlighted position in selectItem.
            selectItem(getAdapterPosition(), item);
        }
    }
}
