package com.torsarel.subject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.longtailvideo.jwplayer.PlayerTestBase;
import com.squareup.picasso.Picasso;
import com.torsarel.stubserver.StudyHubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server replacement in stubs/ once and points the app's server setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected static StudyHubServer server;
    protected MainApplication app;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null)
            server = StudyHubServer.start();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        setServer(server.baseUrl());
        System.setProperty("jwplayer.tracking.base", server.baseUrl().replace("/api2", "/tracking/"));
        // Each test gets its own Picasso: Robolectric drops the messages queued on its dispatcher
        // thread when a test ends, which can leave a shared one waiting for ever.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
    }

    protected void setServer(String address) {
        app.getSharedPreferences(MainApplication.PREF_NAME, 0).edit().putString("server_addr", address).commit();
    }

    /** The text of a view in a row, built afresh from the list's adapter. */
    static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(list, i, R.id.text_name));
        return names;
    }

    /** Waits for the shown alert with this message (the progress dialog is an AlertDialog too), then taps OK. */
    static void assertAlertClosesHost(int message, Activity host) throws Exception {
        String text = host.getString(message);
        AlertDialog[] alert = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                    alert[0] = (AlertDialog) dialog;
            return alert[0] != null;
        });
        alert[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(host::isFinishing);
    }

    /** Makes a call and waits for its callback, which stores its arguments from index 1 on, then the flag at 0. */
    protected static Object[] await(Consumer<Object[]> call) throws Exception {
        Object[] result = new Object[4];
        call.accept(result);
        waitFor(() -> result[0] != null);
        return result;
    }

    /**
     * Runs the main looper, moving the clock on, until the condition holds: HttpHelper and Picasso
     * answer from their own threads, Picasso after a delay.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        PlayerTestBase.waitFor(condition);
    }
}
