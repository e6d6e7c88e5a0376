/*
 * Binds user message rows from a plain Cursor to list item views, formatted like the RecyclerView
 * adapter: sticky icon, subject, date and sender, in bold unless the message is read. Each bind
 * wraps the cursor's current row in a new bean, and the row's child views are cached in a holder
 * stored as the view's tag.
 */
package it.dratetra.iacademy.lib.UserMessages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.DateTimeUtils;
import it.dratetra.iacademy.lib.controller.beans.UserMessageBean;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.database.access.UserMessageDataAccess;

/**
 * Cursor adapter that binds user message rows to their list item views.
 */
public class UserMessageCursorAdapter extends SimpleCursorAdapter {

    /**
     * Holds the looked-up child views of one list row plus the bean last bound to it.
     */
    public static class ViewHolder {
        ImageView StateImage;
        TextView ContentTextView;
        TextView CreatedTextView;
        TextView NameTextView;
        UserMessageBean UserMessage;
    }

    public UserMessageCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        // The given from and to arrays are replaced by empty ones, so the base class maps no
        // columns itself and bindView sets every field.
        super(context, layout, c, new String[0],new int[0],flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        // The holder is built only the first time a view is bound; later binds of a recycled view
        // reuse it from the tag.
        ViewHolder holder = (ViewHolder) view.getTag();
        if(holder == null){
            holder = new ViewHolder();
            holder.StateImage = (ImageView) view.findViewById(R.id.iv_state);
            holder.ContentTextView = (TextView)view.findViewById(R.id.tv_content);
            holder.CreatedTextView = (TextView)view.findViewById(R.id.tv_date);
            holder.NameTextView = (TextView)view.findViewById(R.id.tv_name);
            view.setTag(holder);
        }

        // A fresh bean is built from the cursor's current row on every bind and replaces the one
        // held before.
        holder.UserMessage = new UserMessageBean(new CursorEntity(cursor));
        holder.StateImage.setVisibility( (holder.UserMessage.sticky) ? View.VISIBLE : View.INVISIBLE);

        holder.ContentTextView.setText(holder.UserMessage.subject);
        if( holder.UserMessage.status == UserMessageDataAccess.State.S_READ.ordinal()){
            holder.ContentTextView.setTypeface(Typeface.DEFAULT);
        } else {
            holder.ContentTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        holder.CreatedTextView.setText(DateTimeUtils.getMessageDate(holder.UserMessage.created_at));
        holder.NameTextView.setText(holder.UserMessage.sender);
        if( holder.UserMessage.status == UserMessageDataAccess.State.S_READ.ordinal()){
            holder.NameTextView.setTypeface(Typeface.DEFAULT);
        } else {
            holder.NameTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }

    }
}
