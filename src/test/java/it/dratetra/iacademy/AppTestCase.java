package it.dratetra.iacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.core.content.FileProvider;
import it.dratetra.iacademy.device.SoftwareKeyStore;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseProgress.CourseProgressStack;
import it.dratetra.iacademy.lib.CourseViews.CourseMapViewController;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Library.CourseCollection;
import it.dratetra.iacademy.lib.Library.CourseCollections;
import it.dratetra.iacademy.lib.Library.CourseFileInfo;
import it.dratetra.iacademy.lib.Webrequests.Classes.UpdateManager;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.server.CoursePackage;
import it.dratetra.iacademy.server.StoreServer;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app with the server stand-in on 127.0.0.1, as the device does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
    protected StoreServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception
    {
        SoftwareKeyStore.install();
        context = RuntimeEnvironment.getApplication();
        Globals.releaseUpdateManager();   // a fresh sync queue, as in a new app process
        Field paths = FileProvider.class.getDeclaredField("sCache"); // file provider roots of an earlier test's data dir
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        server = new StoreServer();
        server.start(0);
        App.setServer(server.getStoreUrl());
    }

    @After
    public void stopServer() throws Exception
    {
        // this test's sync ends here, not in the next test's app
        UpdateManager sync = Globals.getUpdateManager();
        Field running = UpdateManager.class.getDeclaredField("currentTask");
        running.setAccessible(true);
        for (int i = 0; i < 400 && running.get(sync) != null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // and so does its progress upload, which otherwise waits out its interval and sends to a later test's server
        CourseProgressStack progress = App.getCourseProgressStack();
        synchronized (progress)
        {
            progress.Progresses.clear();
            progress.notifyAll();
        }
        server.stop();
    }

    /** Stores a user of the server's users.json as the app's current user, with the type the server gives it. */
    protected Webrequest.User signIn(String name, String password, Webrequest.UserType type)
    {
        Webrequest.User user = new Webrequest.User(name, password);
        user.mFirstName = name;
        user.mLastName = name;
        user.mUserType = type;
        App.setUser(user);
        return user;
    }

    /** Writes the server's signed package of a course folder in stubs/server/data/courses to a file. */
    protected File coursePackage(String folder) throws Exception
    {
        File file = File.createTempFile(folder, ".course");
        Files.write(file.toPath(), CoursePackage.pack(new File("stubs/server/data/courses", folder)));
        return file;
    }

    /** Imports a course of the server's data onto the first shelf, as a download does. */
    protected CourseFileInfo importCourse(String folder) throws Exception
    {
        CourseCollections collections = new CourseCollections();
        collections.FirstInit(context.getFilesDir().getAbsolutePath());
        CourseCollection shelf = collections.get(0);
        assertNull(shelf.ImportCourse(coursePackage(folder), true));
        collections.SaveToFile();
        return shelf.get(shelf.size() - 1);
    }

    /** Chooses an item of the current course's map menu and starts the screen it opens, which must be the given one. */
    protected static <T extends Activity> T openFromMap(int menuItem, Class<T> screen)
    {
        CourseMapViewController map = Robolectric.buildActivity(CourseMapViewController.class).setup().get();
        shadowOf(map).clickMenuItem(menuItem);
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Lets the main looper and background work run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("condition not met within " + seconds + " s");
    }
}
