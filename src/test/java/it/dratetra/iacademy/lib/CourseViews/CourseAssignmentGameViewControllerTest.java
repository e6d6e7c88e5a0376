/*
 * Tests of the assignment game "game1" run on both of its screens, the current-format one and the
 * one for older courses. play drags a token to the target of a token it chooses: it converts the
 * design-unit distance between the two positions into window pixels, using the known 200-unit
 * spacing of the first two tokens. On each screen, dropping both tokens on the first target and
 * evaluating leaves the module untouched; a reset must return both tokens to their places, and a
 * correct placement marks the module done. A further test opens both screens with one token image
 * deleted.
 */
package it.dratetra.iacademy.lib.CourseViews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssignmentGameToken;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Job 19: the assignment game played, evaluated and reset, in both screens. */
public class CourseAssignmentGameViewControllerTest extends CourseTestCase
{
    /**
     * The screen in use, set by start.
     */
    private Activity game;

    private List<View> tokens()
    {
        List<View> tokens = new ArrayList<>();
        ViewGroup area = game.findViewById(R.id.game_content_area);
        for (int i = 0; i < area.getChildCount(); i++)
        {
            // Only children tagged with a game token count; their order in the area gives the
            // indices play uses.
            if (area.getChildAt(i).getTag() instanceof CourseAssignmentGameToken) tokens.add(area.getChildAt(i));
        }
        return tokens;
    }

    private static float[] centre(View v)
    {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Centre in window coordinates: a 80 × 40 view at (100, 300) gives (140, 320).
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** Drags the token to the target of another, as the player sees the targets on the picture. */
    private void play(int token, int target)
    {
        // Pending looper work of up to 2 s runs first, so positions are read after earlier moves
        // have settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<View> tokens = tokens();
        CourseAssignmentGameToken t = (CourseAssignmentGameToken) tokens.get(token).getTag();
        CourseAssignmentGameToken u = (CourseAssignmentGameToken) tokens.get(target).getTag();
        // the tokens start 200 design units apart, one above the other
        float scale = (centre(tokens.get(1))[1] - centre(tokens.get(0))[1]) / 200f;
        float[] from = centre(tokens.get(token));
        // The drop point is the token's centre moved by (target − default) × scale; a default of
        // (100, 100), a target of (300, 150) and a scale of 1.5 move it 300 px right and 75 px
        // down.
        drop(game, tokens.get(token), from[0] + (u.getTargetPosition().x - t.getDefaultPosition().x) * scale,
                from[1] + (u.getTargetPosition().y - t.getDefaultPosition().y) * scale);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void tap(int id)
    {
        game.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void playBothScreens(Class<? extends Activity> screen)
    {
        game = start(screen, "game1");
        play(0, 0);
        play(1, 0);
        tap(R.id.button_evaluate);
        // A wrong placement leaves the module untouched rather than failed.
        assertEquals(ModuleState.kUntouched, state("game1"));
        tap(R.id.button_reset);
        // both tokens sat on the first target; they are back in their places, one above the other
        assertTrue(centre(tokens().get(1))[1] - centre(tokens().get(0))[1] > 10);
        play(0, 0);
        play(1, 1);
        tap(R.id.button_evaluate);
        assertEquals(ModuleState.kDone, state("game1"));
    }

    @Test
    public void gameOfTheCurrentFormat()
    {
        playBothScreens(CourseAssignmentGameViewController.class);
    }

    @Test
    public void gameOfOlderCourses()
    {
        playBothScreens(CourseAssignmentGameViewController14.class);
    }

    @Test
    public void gameOpensWithATokenImageMissing()
    {
        // The assertion also checks that the image existed before it was removed.
        assertTrue(new File(Globals.getCurrentCourseInfo().getFileURL() + "tok1.png").delete());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
        for (Class<? extends Activity> screen : List.of(CourseAssignmentGameViewController.class, CourseAssignmentGameViewController14.class))
        {
            game = start(screen, "game1");
            // Both tokens are still built without their image.
            assertEquals(2, tokens().size());
        }
    }
}
