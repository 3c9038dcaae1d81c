package org.fenrito.meditations;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Html;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the app in its host, Robolectric, with the web service stand-in of stubs/ where the app's
 * settings point, and prints what the first screen shows. Not a test: see README for the command.
 */
public class Start extends AppHarness {
    @Test
    public void start() throws Exception {
        startService(Files.readString(Path.of("stubs/messages.json")));
        MainActivity activity = launch().get();

        String html = html(page(activity)).replaceAll("(?s)<head>.*</head>", "");
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Page:\n" + Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().replace("\uFFFC", "[picture]").trim());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            System.out.println("Dialog: " + shown.getTitle() + ": " + shown.getMessage());
        }
    }
}
