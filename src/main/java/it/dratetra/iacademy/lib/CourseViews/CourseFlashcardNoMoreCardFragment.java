/*
 * Builds the page shown when the flashcard activity has no card to offer: a title, the module's
 * statistics, the time of the next repetition and two buttons. It reads the module id and the next
 * repetition time from the arguments that showNoMoreCards supplies. Both buttons call back into
 * the host activity's GoOnLearning and ResetIntervalls, so the fragment must be hosted by
 * CourseFlashCardsViewController.
 */
package it.dratetra.iacademy.lib.CourseViews;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCards;
import it.dratetra.iacademy.lib.DateTimeUtils;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;

public class CourseFlashcardNoMoreCardFragment extends Fragment {

    public static final String ARG_NEXT_REPETITION_TIME = "NextRepetitionTime";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_flashcard_no_more_cards, container, false);

        float scale = Utilities.getDisplayScale(getActivity());
        float iMinFontSizeButtons = Utilities.getPxWithMinSize(18.0f, scale, 2.2);
        int iButtonHeight  = (int) Utilities.getPxWithMinSize(56.0f, scale, 6.0);
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.ll_no_more_cards).getLayoutParams();
        // Margins scale with the display, so at a scale of 1.5 the buttons sit 54 px above the
        // bottom and the title 450 px below the top.
        relativeLayoutParams.setMargins(0,0,0,(int)(36.0f * scale));
        relativeLayoutParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.section_title).getLayoutParams();
        relativeLayoutParams.setMargins(0,(int)(300.0f * scale),0,0);
        setButtonSize((Button) rootView.findViewById(R.id.btn_continue_learning), iButtonHeight, iMinFontSizeButtons);
        setButtonSize((Button) rootView.findViewById(R.id.btn_reset_learn_intervall), iButtonHeight, iMinFontSizeButtons);

        // The title size comes from GetFontSizeForScreenWidth, given the message, an available
        // width of 896 times scale (1344 px at scale 1.5) and a size from getPxWithMinSize.
        float fontSize = Utilities.GetFontSizeForScreenWidth(getString(R.string.message_no_more_cards), (int) (896 * scale), Utilities.getPxWithMinSize(48.0f , scale, 3.0));
        TextView textView = (TextView) rootView.findViewById(R.id.section_title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX , fontSize);

        // The cast fails with a ClassCastException unless the host is the flashcard activity.
        final CourseFlashCardsViewController flashCardsViewController = (CourseFlashCardsViewController) getActivity();
        String moduleId= getArguments().getString("module_id");
        final CourseFlashCards courseFlashCards = (CourseFlashCards) Globals.getCurrentCourseDocument().getCourseData().GetModuleById(moduleId);
        textView = (TextView) rootView.findViewById(R.id.section_statistics);
        // fontSize is reduced once and reused, so the statistics and next-card texts are both 0.8
        // of the title size, for example 32 px for a 40 px title.
        fontSize *= 0.8f;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX , fontSize);
        textView.setText(courseFlashCards.getStatistics());

        rootView.findViewById(R.id.btn_continue_learning).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashCardsViewController.GoOnLearning(v);
            }
        });
        rootView.findViewById(R.id.btn_reset_learn_intervall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashCardsViewController.ResetIntervalls(v);
            }
        });

        textView = (TextView) rootView.findViewById(R.id.section_webview);
        // Bundle.getLong yields 0 when the key is missing; the value is formatted as a local
        // date-time into message_next_card.
        long nextTime = getArguments().getLong(ARG_NEXT_REPETITION_TIME);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX , fontSize);
        textView.setText(getString(R.string.message_next_card, DateTimeUtils.getLocaleDateTime(nextTime)));

        // The background image uses the activity's placement logic for this module.
        flashCardsViewController.setBackgroundImage(rootView, moduleId);

        return rootView;
    }

    /**
     * Sets the text size in raw pixels and fixes the button height, as the activity does for its
     * own buttons.
     */
    public void setButtonSize(Button button, int iButtonHeight, float fontSize) {
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        button.getLayoutParams().height = iButtonHeight;
    }

}
