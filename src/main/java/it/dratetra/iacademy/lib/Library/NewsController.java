/*
 * Builds a news card view sized from the screen. The card is inflated from the news subview
 * layout, then scaled with a factor that compares the display to a 1024 by 704 reference. When a
 * news item is given, its title and body are shown with scaled margin and text size. The two
 * constructors used for XML inflation pass no news, so only the card size is applied.
 */
package it.dratetra.iacademy.lib.Library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;

public class NewsController extends RelativeLayout
{

    // MARK: - Initializers

    /**
     * constructor
     * @param context - context
     */
    public NewsController(final Context context, final Webrequest.News news) {
        super(context);

        init(context, news);
    }

    /**
     * constructor
     * @param context - context
     */
    public NewsController(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init(context, null);
    }

    /**
     * constructor
     * @param context - context
     */
    public NewsController(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, null);
    }

    /**
     * initialize the view
     */
    private void init(final Context context, final Webrequest.News news) {
        // inflate layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a non-null root, inflate attaches the layout to this view and returns that root, so
        // mainView is this NewsController itself.
        RelativeLayout mainView = (RelativeLayout) inflater.inflate(R.layout.subview_news, this);

        // get the scaled values
        final int height = Utilities.getDisplayHeight(App.getContext());
        final int width = Utilities.getDisplayWidth(App.getContext());
        // The smaller of the two ratios keeps the card inside the screen in both directions. For
        // example, at 1920 by 1080, 1920/1024 is 1.875 and 1080/704 is about 1.534, so fMin is
        // about 1.534.
        final float fMin = Math.min(((float) width) / 1024.0f, ((float) height) / 704.0f);
        // set the size of the view element
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainView.findViewById(R.id.main_layout).getLayoutParams();
        // The cast to int truncates. With fMin about 1.534, the card is 567 px wide and 552 px
        // high.
        layoutParams.width = (int)(fMin * 370.0f);
        layoutParams.height = (int)(fMin * 360.0f);

        // Text sizes are set in raw pixels (COMPLEX_UNIT_PX) so they follow the same factor as the
        // card instead of the device density.
        if (news != null){
            ((TextView) mainView.findViewById(R.id.text_title)).setText(news.mTitle);
            ((RelativeLayout.LayoutParams) mainView.findViewById(R.id.text_title).getLayoutParams()).topMargin = (int) (fMin * 90.0f);
            ((TextView) mainView.findViewById(R.id.text_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, fMin * 30.0f);
            ((TextView) mainView.findViewById(R.id.text_body)).setText(news.mBody);
            ((TextView) mainView.findViewById(R.id.text_body)).setTextSize(TypedValue.COMPLEX_UNIT_PX, fMin * 30.0f);
        }
    }

}
