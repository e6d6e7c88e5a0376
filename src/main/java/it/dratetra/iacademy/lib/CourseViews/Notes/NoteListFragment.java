package it.dratetra.iacademy.lib.CourseViews.Notes;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUserNote;
import it.dratetra.iacademy.lib.Globals;

import java.util.List;

/**
 * The user notes of one module (argument {@link #ARG_ITEM_ID}), each on its note colour with its
 * page and date. A tap sends the note by e-mail. Shown beside the module list in two-pane mode or
 * in a {@link NoteListActivity}.
 */
public class NoteListFragment extends ListFragment
{
    /**
     * The module id; null while no module is selected, which lists no note.
     */
    public static final String ARG_ITEM_ID = "item_id";

    private List<CourseUserNote> mNotes;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mNotes = Globals.getCurrentCourseDocument().getUserData().GetUserNotesFromModule(getArguments().getString(ARG_ITEM_ID));
        setListAdapter(new ArrayAdapter<CourseUserNote>(getActivity(), R.layout.list_item_note, mNotes)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.list_item_note, parent, false);
                CourseUserNote note = getItem(position);
                view.setBackgroundColor(ContextCompat.getColor(getContext(), CourseUserNote.Colors[note.getColorIndex()]));
                ((TextView) view.findViewById(R.id.text_note_title)).setText(String.format("%s %s, %s %s", getString(R.string.side),
                        note.getSubId(), getString(R.string.created_at), DateFormat.getDateFormat(getContext()).format(note.getCreatedAt())));
                ((TextView) view.findViewById(R.id.text_note_content)).setText(note.getContent());
                return view;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.dialog_no_entries_available));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        Globals.SendUserNotesEmail(getActivity(), mNotes.get(position));
    }
}
