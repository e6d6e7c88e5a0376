package it.dratetra.iacademy.lib.CourseViews.Notes;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUserNote;
import it.dratetra.iacademy.lib.Globals;

import java.util.List;

/**
 * The user notes of one module (argument {@link #ARG_ITEM_ID}), each on its note colour with its
 * page and date. A tap sends the note by e-mail. Shown beside the module list in two-pane mode or
 * in a {@link NoteListActivity}.
 */
public class NoteListFragment extends Fragment
{
    /**
     * The module id; null while no module is selected, which lists no note.
     */
    public static final String ARG_ITEM_ID = "item_id";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_note_list, container, false);
        final List<CourseUserNote> notes = Globals.getCurrentCourseDocument().getUserData().GetUserNotesFromModule(getArguments().getString(ARG_ITEM_ID));
        ListView list = (ListView) view.findViewById(R.id.list_notes);
        list.setEmptyView(view.findViewById(R.id.text_no_notes));
        list.setAdapter(new ArrayAdapter<CourseUserNote>(getActivity(), R.layout.list_item_note, notes)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.list_item_note, parent, false);
                CourseUserNote note = getItem(position);
                row.setBackgroundColor(ContextCompat.getColor(getContext(), CourseUserNote.Colors[note.getColorIndex()]));
                ((TextView) row.findViewById(R.id.text_note_title)).setText(String.format("%s %s, %s %s", getString(R.string.side),
                        note.getSubId(), getString(R.string.created_at), DateFormat.getDateFormat(getContext()).format(note.getCreatedAt())));
                ((TextView) row.findViewById(R.id.text_note_content)).setText(note.getContent());
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id)
            {
                Globals.SendUserNotesEmail(getActivity(), notes.get(position));
            }
        });
        return view;
    }
}
