/*
 * Tests Exp.show under Robolectric against a local HTTP server that the static block starts once
 * per class; the server answers with whatever `status` and `body` hold and counts each request.
 * Its address is stored in the update.url system property before any test runs. Each test resets
 * that state, shows from a Context and idles the main looper. It then checks the latest dialog's
 * non-empty TextViews, the shared-preference cache, the two buttons, polling timing and night-mode
 * colours.
 */
package com.example.myapplication;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class ExpTest {

    private static final String V1 = "{\"show_dialog\":true,\"title\":\"T1\",\"subtitle\":\"S1\",\"whatsnew\":\"a\\\\nb\","
            + "\"btn_update\":\"Up\",\"btn_exit\":\"Out\",\"link\":\"https://example.org/app\"}";
    /**
     * Differs from V1 only in the title, so the polling test can tell a changed body from an
     * unchanged one by the first text.
     */
    private static final String V2 = V1.replace("T1", "T2");

    // The update server: it answers every request with the current status and body.
    private static volatile String body = V1;
    /**
     * Volatile because the server handler reads these fields on the HttpServer's own thread while
     * tests write them on the main thread.
     */
    private static volatile int status = 200;
    private static final AtomicInteger requests = new AtomicInteger();

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The "/" context matches every path, so the file name in update.url does not matter
            // to the handler.
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                byte[] bytes = body.getBytes(UTF_8);
                // A 500 status still carries the body; the client must treat the failure as
                // offline without reading that body as an update.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
            });
            server.start();
            System.setProperty("update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/224011.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void setUp() {
        // Static fields outlive each test, so they are reset before every test to keep the tests
        // independent of run order.
        body = V1;
        status = 200;
        // Background work runs in line, so each idle of the main looper sees its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Without this, Robolectric's default animations advance the looper clock and would shift
        // the 450 ms and 4000 ms boundaries checked below.
        ShadowView.setUseRealViewAnimations(true);
    }

    private static Activity show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        show(activity);
        return activity;
    }

    private static void show(Context context) {
        Exp.show(context);
        // Because background work runs inline, one idle runs both the fetch and its posted result,
        // so a dialog exists, or doesn't, when this returns.
        shadowOf(getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<TextView> texts(Dialog dialog) {
        List<TextView> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView && ((TextView) view).length() > 0) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private static List<String> strings(Dialog dialog) {
        List<String> strings = new ArrayList<>();
        for (TextView view : texts(dialog)) strings.add(view.getText().toString());
        return strings;
    }

    @Test
    public void showsServedDocumentAndCachesIt() {
        Activity activity = show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(Arrays.asList("T1", "S1", "更新内容:", "a\nb", "Up", "Out"), strings(dialog));
        // The title's parent holds the icon as its first child.
        ViewGroup card = (ViewGroup) texts(dialog).get(0).getParent();
        assertNotNull(((ImageView) card.getChildAt(0)).getDrawable());
        assertEquals(V1, activity.getSharedPreferences("update_cache", Context.MODE_PRIVATE)
                .getString("cached_update_json", null));
    }

    @Test
    public void offlineShowsCachedCopyOnlyWhenThereIsOne() {
        // The request fails and nothing is cached yet, so no dialog may appear.
        status = 500;
        Activity activity = show();
        assertNull(ShadowDialog.getLatestDialog());

        activity.getSharedPreferences("update_cache", Context.MODE_PRIVATE)
                .edit().putString("cached_update_json", V2).commit();
        show(activity);
        assertEquals(Arrays.asList("T2", "S1 [Offline] 🚫", "更新内容:", "a\nb", "Up", "Out"),
                strings(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void showsNoDialogWhenSuppressedMalformedIncompleteOrWithoutActivity() {
        // A cached copy is present, yet a body that is not an object must not fall back to it.
        RuntimeEnvironment.getApplication().getSharedPreferences("update_cache", Context.MODE_PRIVATE)
                .edit().putString("cached_update_json", V1).commit();
        // Three cases: a body that is a JSON array, show_dialog set to false, and a document
        // without a title.
        for (String served : new String[] {"[1]", V1.replace("true", "false"), V1.replace("\"title\"", "\"name\"")}) {
            body = served;
            show();
            assertNull(served, ShadowDialog.getLatestDialog());
        }
        body = V1;
        // An Application context and a finishing Activity both must show nothing, even though the
        // served body is valid.
        show(RuntimeEnvironment.getApplication());
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        finishing.finish();
        show(finishing);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateButtonOpensLinkOrToastsWhenNothingCanOpenIt() {
        Activity activity = show();
        List<TextView> views = texts(ShadowDialog.getLatestDialog());
        views.get(4).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/app"), started.getData());
        // Opening the link leaves the dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With activity checks on, startActivity fails when no Activity resolves the intent, which
        // must lead to the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        views.get(4).performClick();
        assertEquals("Unable to open link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitButtonDismissesThenFinishesAfter450msAndStopsPolling() {
        Activity activity = show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int before = requests.get();
        texts(dialog).get(5).performClick();
        assertFalse(dialog.isShowing());
        // 449 ms then 1 ms pins the finish delay to exactly 450 ms; the following 8000 ms covers
        // two 4000 ms polling intervals and must see no request.
        idleFor(449);
        assertFalse(activity.isFinishing());
        idleFor(1);
        assertTrue(activity.isFinishing());
        idleFor(8000);
        assertEquals(before, requests.get());
    }

    @Test
    public void pollingRebuildsOnChangeAndKeepsPollingOtherwise() {
        show();
        Dialog first = ShadowDialog.getLatestDialog();
        int before = requests.get();
        // No request at 3900 ms and exactly one at 4000 ms fixes the polling interval; an
        // unchanged body keeps the same dialog.
        idleFor(3900);
        assertEquals(before, requests.get());
        idleFor(100);
        assertEquals(before + 1, requests.get());
        assertSame(first, ShadowDialog.getLatestDialog());
        assertTrue(first.isShowing());

        // A changed body dismisses the old dialog and shows a new one with the new title.
        body = V2;
        idleFor(4000);
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertEquals("T2", strings(second).get(0));
    }

    @Test
    public void paletteFollowsNightMode() {
        show();
        List<TextView> light = texts(ShadowDialog.getLatestDialog());
        assertEquals(Color.BLACK, light.get(0).getCurrentTextColor());
        assertEquals(Color.RED, light.get(1).getCurrentTextColor());

        // The night qualifier switches the title colour from black to white.
        RuntimeEnvironment.setQualifiers("+night");
        show();
        assertEquals(Color.WHITE, texts(ShadowDialog.getLatestDialog()).get(0).getCurrentTextColor());
    }
}
