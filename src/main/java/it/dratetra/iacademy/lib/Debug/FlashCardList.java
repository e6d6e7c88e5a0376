/*
 * Displays the flash cards of one stack, earliest due first, as a debug list. onCreate reads the
 * stack id from the launching intent and looks up that module in the current course document. It
 * copies the module's card list and sorts the copy by next repetition time. It then hands the copy
 * to AdapterFlashcards, which fills one row per card with its title, next repetition date,
 * easiness, repetition count and interval.
 */
package it.dratetra.iacademy.lib.Debug;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCard;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCards;
import it.dratetra.iacademy.lib.DateTimeUtils;
import it.dratetra.iacademy.lib.Globals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FlashCardList extends AppCompatActivity {
    /**
     * Intent extra key for the stack id; onCreate reads it through getExtras(), so the launching
     * intent must carry extras.
     */
    public static final String ARG_ID= "ARG_ID";
    public String mStackId;

    public static class AdapterFlashcards extends ArrayAdapter<CourseFlashCard>
    {
        /**
         * Static, so it is shared by every adapter instance and replaced by each new constructor
         * call.
         */
        private static LayoutInflater inflater=null;
        private ArrayList<CourseFlashCard> flashCards;

        /**
         * Caches a row's five TextViews in the row's tag so a recycled row skips the findViewById
         * lookups.
         */
        public static class ViewHolder {
            public TextView id;
            public TextView next_repetition;
            public TextView easiness;
            public TextView repetition;
            public TextView interval;
        }


        public AdapterFlashcards(Activity context, int resource, ArrayList<CourseFlashCard> objects) {
            super(context, resource, objects);
            try{
                flashCards=objects;
                inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            catch(Exception e)
            {

            }
        }

        public CourseFlashCard getItem(CourseFlashCard question) {
            return question;
        }

        @Override
        public int getCount() {
            // The row count comes from the same list the constructor received, so it follows any
            // change made to that list.
            return flashCards.size();
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; the position itself is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            try{
                // Only a new row is inflated; a recycled convertView already carries its
                // ViewHolder as a tag.
                if(convertView==null)
                {
                    convertView = inflater.inflate(R.layout.list_item_flashcard, null);
                    holder=new ViewHolder();
                    holder.id=(TextView)convertView.findViewById(R.id.text_id);
                    holder.next_repetition=(TextView)convertView.findViewById(R.id.text_next_repetition);
                    holder.easiness=(TextView)convertView.findViewById(R.id.text_easiness);
                    holder.repetition=(TextView)convertView.findViewById(R.id.text_repetitions);
                    holder.interval=(TextView)convertView.findViewById(R.id.text_interval);
                    convertView.setTag(holder);
                }
                else{
                    holder=(ViewHolder)convertView.getTag();
                }

                holder.id.setText(flashCards.get(position).getQuestion().getTitle());
                holder.next_repetition.setText(DateTimeUtils.getLocaleDateTimeWithSeconds(flashCards.get(position).getNextRepetition().getTime()));
                // Formats with one decimal in the default locale, e.g. an easiness of 2.5 shows as
                // "e:2.5".
                holder.easiness.setText("e:"+String.format("%.1f", flashCards.get(position).getEasiness()));
                holder.repetition.setText("r:"+flashCards.get(position).getRepetitions());
                holder.interval.setText("i:"+flashCards.get(position).getInterval());
            }
            catch(Exception e)
            {
            }
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_card_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String cardstackId = getIntent().getExtras().getString(ARG_ID);
        // The cast assumes the id names a flash card module.
        CourseFlashCards cards = (CourseFlashCards) Globals.getCurrentCourseDocument().getCourseData().GetModuleById(cardstackId);

        // Sorting a shallow clone leaves the module's own list order untouched; the card objects
        // themselves stay shared.
        final ArrayList<CourseFlashCard> orderedCards=(ArrayList<CourseFlashCard>)cards.getCards().clone();

        // Sort by next repetition date, earliest first
        Collections.sort(orderedCards, new Comparator<CourseFlashCard>() {
            @Override
            public int compare(CourseFlashCard courseFlashCard, CourseFlashCard t1) {
                // Compares the millisecond values instead of subtracting them, which avoids
                // overflowing int; e.g. times of 1000 and 2000 give -1, so the card due at 1000
                // comes first.
                return (courseFlashCard.getNextRepetition().getTime()==t1.getNextRepetition().getTime()) ? 0 :(courseFlashCard.getNextRepetition().getTime()>t1.getNextRepetition().getTime()) ? 1 : -1;
            }
        });
        // Resource 0 is never used, because getView inflates list_item_flashcard itself.
        AdapterFlashcards adapter=new AdapterFlashcards(this,0,orderedCards);
        ListView lv=(ListView)findViewById(R.id.list_flashcards);
        lv.setAdapter(adapter);
    }

}
