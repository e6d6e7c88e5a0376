package it.dratetra.iacademy.lib.CourseViews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseModule;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.UserData.ModuleState;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.DragEventBuilder;

/** The sample course downloaded and set as the current course, as the library does before its title screen. */
public abstract class CourseTestCase extends AppTestCase
{
    protected CourseData data;

    @Before
    public void openSampleCourse() throws Exception
    {
        App.mCurrentUser = null; // the unregistered user unless a test signs in
        Globals.releaseUpdateManager();
        Globals.setCurrentCourseInfo(importCourse("sample"));
        reopen();
    }

    /** Opens the current course again, as the library does after a sign-in. */
    protected void reopen()
    {
        Globals.setCurrentCourseInfo(Globals.getCurrentCourseInfo());
        data = Globals.getCurrentCourseDocument().getCourseData();
    }

    protected ModuleState state(String module)
    {
        return data.GetModuleById(module).getModuleState();
    }

    protected void apply(ModuleState state, String module)
    {
        CourseModule m = data.GetModuleById(module);
        Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(state, m.getModuleId(), m.getIdentifier());
    }

    /** Starts a screen with the module extra the map gives it. */
    protected <T extends Activity> T start(Class<T> screen, String module)
    {
        return Robolectric.buildActivity(screen, new Intent(context, screen).putExtra("item_id", module)).setup().get();
    }

    /** Starts the screen the given one started last, with its intent. */
    protected <T extends Activity> T next(Activity from, Class<T> screen)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Drags a view and drops it at a point of the window, as the platform's drag and drop does. */
    protected static void drop(Activity screen, View dragged, float x, float y)
    {
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
        {
            screen.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                    .setLocalState(dragged).setResult(action == DragEvent.ACTION_DRAG_ENDED).build());
        }
    }
}
