package it.dratetra.iacademy.lib.CourseViews;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.util.SystemUiHider;

/**
 * Base of the screens that show fragments, among them the slide pages. It holds the media of the
 * page shown: one sound player shared by all pages and the video of the selected page.
 */
public class FragmentActivityEx extends ActivityEx
{
    /** Last tap position in the slide text, where the glossary popup opens. */
    public static int LastX = 0;
    public static int LastY = 0;

    /** Player of the slide sound buttons, shared by all pages. */
    public static MediaPlayer mCurrentMediaPlayer = null;

    /** Video of the selected page; while it plays the kiosk timer does not time out. */
    public VideoView mCurrentVideoView = null;

    public SystemUiHider mSystemUiHider;

    protected boolean isCourseView = false;

    /**
     * Called when a page becomes the selected one (null while the page has no fragment yet). The
     * sound and the video of the page shown before stop, and the video of the new page starts.
     */
    public void InitSelectedPage(Fragment fragment)
    {
        VideoView videoView = null;
        if (fragment instanceof CourseUnitSectionFragment)
        {
            videoView = ((CourseUnitSectionFragment) fragment).videoView;
        }
        if (mCurrentVideoView != null && mCurrentVideoView != videoView)
        {
            mCurrentVideoView.pause();
            mCurrentVideoView.seekTo(0);
        }
        if (mCurrentMediaPlayer != null)
        {
            mCurrentMediaPlayer.stop();
            mCurrentMediaPlayer.release();
            mCurrentMediaPlayer = null;
        }
        mCurrentVideoView = videoView;
        if (mCurrentVideoView != null)
        {
            mCurrentVideoView.start();
        }
    }

    /**
     * Called when the video of a page is maximized or restored. The base does nothing.
     */
    public void onMaximizeVideo(boolean max)
    {
    }

    /**
     * Follows a link iacademy://reference?QUERY in a slide. The query names the target like a
     * Finder result, item_id=MODULE_ID with an optional &slide_id=SLIDE_ID, and is handed to
     * onActivityResult as such a result.
     */
    public void ExecuteInternalLink(String query)
    {
        Uri uri = Uri.parse("iacademy://reference?" + query);
        Intent data = new Intent();
        for (String name : uri.getQueryParameterNames())
        {
            data.putExtra(name, uri.getQueryParameter(name));
        }
        onActivityResult(Globals.ACTIVITY_RESULT_FINDER, RESULT_OK, data);
    }
}
