/*
 * Supplies list rows for the current course's note modules. The count and the items are read from
 * Globals on each call, so they follow whatever course document is current. getView inflates a new
 * row or reuses one, keeps its title and image views in a ViewHolder stored as the view tag, and
 * fills in the caption. It then decodes the button image from the course file location joined to
 * the module's image path.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.util.BitmapFactoryUtils;

import java.io.File;

/**
 * 繪制每個模塊按鈕的類。
 */
public class ModuleListAdapter extends BaseAdapter {
    private final LayoutInflater m_Inflator;

    public ModuleListAdapter(Context context)

    {
        super();
        m_Inflator = LayoutInflater.from( context );
    }

    @Override
    public int getCount()
    {
        return Globals.getCurrentCourseDocument().getCourseData().getNoteModulesCount();
    }

    @Override
    public Object getItem( int position )

    {
        return Globals.getCurrentCourseDocument().getCourseData().noteModules.get( position );
    }

    @Override
    public long getItemId( int position )

    {
        // The row position doubles as the id, so an id changes whenever the module list changes.
        return position;
    }

    class ViewHolder {
        public TextView textViewTitle;
        public ImageView imageModule;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view;
        ViewHolder viewHolder;
        // A new row is inflated and its views are looked up once; a recycled row gets them back
        // from its tag instead.
        if ( convertView == null )
        {
            view = m_Inflator.inflate( R.layout.fragment_course_module_detail, parent, false );

            viewHolder = new ViewHolder();
            view.setTag( viewHolder );
            viewHolder.textViewTitle = view.findViewById( R.id.text_module );
            viewHolder.imageModule = view.findViewById( R.id.image_module );
        }
        else
        {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // Any failure, such as a missing image file or an item that is not a CourseModule, is only
        // logged. The row is still returned, and a recycled row may keep what it showed before.
        try
        {
            viewHolder.textViewTitle.setText( ( (CourseModule) getItem( position ) ).getButtonCaption() );

            // The path is plain string concatenation, so the separator between the two parts has
            // to come from one of the strings.
            File module_file = new File( Globals.getCurrentCourseInfo().getFileURL() +
                    ( (CourseModule) getItem( position ) ).getButtonImage() );
            viewHolder.imageModule.setImageBitmap( BitmapFactoryUtils.decodeFile( module_file.getAbsolutePath() ) );

        }
        catch (Exception e)
        {
            Log.i( "error", position + ", " + e.toString() );
        }

        return view;
    }
}
