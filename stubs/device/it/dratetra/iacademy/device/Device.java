/*
 * Stand-in for an Android device: runs the app under Robolectric for a person. It starts the store server stand-in
 * (stubs/server) on a free loopback port, points the app's server setting at it, installs the software key store,
 * launches the manifest's launcher activity and then reads commands from standard input (or -Dexec.args="cmd; cmd"):
 *   dump | click ID | type ID TEXT | ime ID | item ID N | menu ID | button positive|negative|neutral | open FILE | back
 *   | wait N | shot FILE | drag ID X Y | quit
 * ID is a view id, or @N for the N-th view the last dump marked (one with no id name that takes taps, touches or text).
 * Started activities are followed. Start: mvn -q test-compile exec:java
 */
package it.dratetra.iacademy.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.server.StoreServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Device
{
    /** A started screen and, when it was started for a result, its caller and request code. */
    private static class Screen
    {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode = -1;
        Intent intent;
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private int toasts = 0;
    private final List<View> marked = new ArrayList<>();

    public static void main(String[] args)
    {
        if (args.length > 0) System.setProperty("device.commands", String.join(" ", args)); // exec:java splits on blanks
        System.setProperty("robolectric.usePreinstrumentedJars", System.getProperty("robolectric.usePreinstrumentedJars", "false"));
        Result r = JUnitCore.runClasses(Device.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1); // Robolectric's threads would keep exec:java waiting
    }

    @Test
    public void run() throws Exception
    {
        SoftwareKeyStore.install();
        StoreServer server = new StoreServer();
        server.start(0);
        App.setServer(server.getStoreUrl());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi); // on Wi-Fi, as the app sends progress by Wi-Fi only
        shadowOf(cm).setActiveNetworkInfo(wifi);
        System.out.println("store server stand-in at " + server.getStoreUrl());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg), null, -1);
        String script = System.getProperty("device.commands");
        BufferedReader in = script != null ? null : new BufferedReader(new InputStreamReader(System.in));
        Deque<String> cmds = new ArrayDeque<>(script != null ? Arrays.asList(script.split(";")) : List.of());
        try
        {
            while (!stack.isEmpty())
            {
                String line;
                if (in != null)
                {
                    System.out.print("device> ");
                    System.out.flush();
                    line = in.readLine();
                }
                else
                {
                    line = cmds.poll();
                }
                if (line == null || line.trim().equals("quit")) break;
                try
                {
                    command(line.trim());
                }
                catch (IllegalArgumentException | IndexOutOfBoundsException e)
                {
                    System.out.println(e.getMessage()); // a mistyped command ends nothing
                }
                follow();
                if (ShadowToast.shownToastCount() > toasts)
                {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
                }
            }
        }
        finally
        {
            server.stop();
        }
    }

    private void command(String line) throws Exception
    {
        String[] w = line.split("\\s+", 3);
        Activity a = stack.peek().controller.get();
        if (!w[0].matches("dump|wait|shot|open|")) a.onUserInteraction(); // a person touches the screen or a key
        switch (w[0])
        {
            case "dump":
                marked.clear();
                for (View root : rootViews()) dump(root, "");
                break;
            case "click":
            {
                View v = find(w[1]);
                if (!v.isEnabled()) throw new IllegalArgumentException(w[1] + " is not enabled");
                v.performClick();
                break;
            }
            case "type":
            {
                TextView field = (TextView) find(w[1]);
                field.requestFocus(); // a person taps the field first
                // The whole text is set in one call, so a text watcher sees one change, unlike
                // typing on Android, where each key or keyboard commit arrives as its own edit.
                field.setText(w.length > 2 ? w[2] : "");
                break;
            }
            case "ime":
            {
                TextView field = (TextView) find(w[1]);
                field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "item":
            {
                View v = find(w[1]);
                int n = Integer.parseInt(w[2]);
                if (v instanceof RecyclerView)
                {
                    ((RecyclerView) v).findViewHolderForAdapterPosition(n).itemView.performClick();
                }
                else
                {
                    AdapterView<?> list = (AdapterView<?>) v;
                    View row = list.getChildAt(n - list.getFirstVisiblePosition());
                    list.performItemClick(row, n, list.getItemIdAtPosition(n));
                }
                break;
            }
            case "menu":
            {
                View bar = a.findViewById(androidx.appcompat.R.id.action_bar); // the shown menu, which the screen keeps items of
                Menu menu = bar instanceof Toolbar ? ((Toolbar) bar).getMenu() : null;
                if (menu == null || menu.findItem(id(w[1])) == null)
                {
                    menu = new MenuBuilder(a);
                    a.onCreateOptionsMenu(menu);
                    a.onPrepareOptionsMenu(menu);
                }
                MenuItem item = menu.findItem(id(w[1]));
                if (item == null) throw new IllegalArgumentException("no menu item " + w[1]);
                // The item goes straight to onOptionsItemSelected, so fragments never see it when
                // the activity returns false, unlike a tap in Android, which goes through
                // onMenuItemSelected and is then offered to the fragments.
                a.onOptionsItemSelected(item);
                break;
            }
            case "button":
            {
                Dialog d = ShadowDialog.getLatestDialog();
                int which = w[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE
                        : w[1].equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
                View b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                        : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
                b.performClick();
                break;
            }
            case "open":
            {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(w[1]).getAbsoluteFile()));
                // The view intent is sent to the bottom screen's activity by name, whereas Android
                // would choose the target by matching intent filters.
                view.setComponent(stack.getLast().controller.get().getComponentName());
                start(view, null, -1);
                break;
            }
            case "back":
            {
                View top = rootViews().get(0); // an open dialog or popup goes first
                if (top == a.getWindow().getDecorView()) a.onBackPressed();
                else
                {
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            }
            case "wait":
            {
                long end = System.currentTimeMillis() + 1000L * Long.parseLong(w[1]);
                while (System.currentTimeMillis() < end)
                {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // delayed posts come due too
                    Thread.sleep(100);
                }
                break;
            }
            case "drag": // drag a view and drop it at a point of the window, as the platform's drag and drop does
            {
                View v = find(w[1]);
                String[] at = w[2].split("\\s+");
                View window = a.getWindow().getDecorView();
                // Only start, drop and end are sent, all at the drop point, unlike Android, which
                // also sends entered, location and exited events as the drag moves over views; the
                // end always reports success here.
                for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
                {
                    window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(Float.parseFloat(at[0]))
                            .setY(Float.parseFloat(at[1])).setLocalState(v).setResult(action == DragEvent.ACTION_DRAG_ENDED).build());
                }
                break;
            }
            case "shot":
                System.out.println("wrote " + shot(a, new File(w[1]).getAbsoluteFile()));
                break;
            case "":
                break;
            default:
                System.out.println("commands: dump | click ID | type ID TEXT | ime ID | item ID N | menu ID"
                        + " | button positive|negative|neutral | open FILE | back | wait N | shot FILE | drag ID X Y | quit");
        }
    }

    /** Follows what the command started and closes what it finished. */
    private void follow() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity a = top(); a != null; a = top())
        {
            ShadowActivity shadow = shadowOf(a);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null)
            {
                shadow.getNextStartedActivity(); // the same start, kept in a second list
                start(next.intent, next.requestCode >= 0 ? a : null, next.requestCode);
            }
            else if (a.isFinishing())
            {
                Screen s = stack.pop();
                s.controller.pause().stop().destroy();
                if (s.caller != null && s.requestCode >= 0)
                {
                    shadowOf(s.caller).receiveResult(s.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (top() != null) stack.peek().controller.resume();
                System.out.println("closed " + a.getClass().getName());
            }
            else break;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Activity top()
    {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    private void start(Intent intent, Activity caller, int requestCode) throws Exception
    {
        // An intent with no component is not resolved but only printed, whereas Android would look
        // for a matching activity, even one inside this app.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
        {
            System.out.println("started outside the app: " + intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The screen below is only paused, never stopped, unlike Android, which stops an activity
        // once another one fully covers it; this is why follow only resumes it later.
        if (top() != null) stack.peek().controller.pause();
        if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                == ActivityInfo.LAUNCH_SINGLE_TASK && stack.stream().anyMatch(s -> type.isInstance(s.controller.get())))
        {
            // as Android does: the screens above the running one close, and it gets the intent
            while (!type.isInstance(top()))
            {
                System.out.println("closed " + stack.pop().controller.stop().destroy().get().getClass().getName());
            }
            stack.peek().controller.newIntent(intent).resume();
            System.out.println("new intent for " + type.getName());
            return;
        }
        Screen s = new Screen();
        s.controller = Robolectric.buildActivity(type, intent).setup();
        s.caller = caller;
        s.requestCode = requestCode;
        s.intent = intent;
        stack.push(s);
        System.out.println("started " + intent.getComponent().getClassName());
    }

    /** The windows of the top screen (its dialogs and popups, then the screen itself), top-most first. */
    @SuppressWarnings("unchecked")
    private List<View> rootViews() throws Exception
    {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(instance));
        java.util.Collections.reverse(roots);
        View screen = top().getWindow().getDecorView();
        List<View> windows = new ArrayList<>(roots.subList(0, roots.indexOf(screen)));
        for (View dialog : roots.subList(roots.indexOf(screen) + 1, roots.size()))
        {
            // a dialog the screen showed while it was being made (onCreate) was added before the screen
            Context c = dialog.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (c == top()) windows.add(dialog);
        }
        windows.add(screen);
        return windows;
    }

    private View find(String name) throws Exception
    {
        if (name.startsWith("@"))
        {
            View v = marked.get(Integer.parseInt(name.substring(1)) - 1);
            if (v.isShown()) return v;
            throw new IllegalArgumentException("no view " + name + " on the screen");
        }
        int id = id(name);
        for (View root : rootViews())
        {
            View focused = root.findFocus(); // of several fields with this id, the one being edited
            if (focused != null && focused.getId() == id) return focused;
        }
        for (View root : rootViews())
        {
            View v = shown(root, id);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view " + name + " on the screen");
    }

    /** The first shown view with the id (rows of a list share their ids). */
    private static View shown(View v, int id)
    {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }


    private static int id(String name)
    {
        android.content.Context c = RuntimeEnvironment.getApplication();
        if (name.matches("\\d+")) return Integer.parseInt(name); // menu items made in code
        int id = name.startsWith("android:") ? c.getResources().getIdentifier(name.substring(8), "id", "android")
                : c.getResources().getIdentifier(name, "id", c.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private void dump(View v, String indent)
    {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() > 0 && (v.getId() >>> 24) != 0) // ids the app generates have no name
        {
            try
            {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            }
            catch (Exception e)
            {
                id = " #" + v.getId(); // an id set in code, e.g. a course map button
            }
        }
        if (id.isEmpty() && (v.isClickable() || v instanceof EditText || shadowOf(v).getOnTouchListener() != null))
        {
            marked.add(v);
            id = " @" + marked.size();
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v instanceof TextView && ((TextView) v).getError() != null) text += " error \"" + ((TextView) v).getError() + "\"";
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    /** Draws the screen's top-most window into a PNG. */
    private File shot(Activity a, File file) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        View root = rootViews().get(0);
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
