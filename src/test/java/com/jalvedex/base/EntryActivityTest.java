/*
 * Starts the app with no server running and expects the connecting dialog, then a retry prompt.
 * Declining the retry must finish the entry activity.
 */
package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.jalvedex.AppTestBase;
import com.jalvedex.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EntryActivityTest extends AppTestBase {
    @Test
    public void withNoServerOffersRetryAndNoFinishes() {
        EntryActivity activity = startApp(null);
        await(() -> alert("Can't connect to server. Do you want to try again?") != null);
        // The connecting dialog was the first one shown, so the prompt followed a failed
        // connection attempt.
        assertEquals("Connecting...", Host.title(ShadowDialog.getShownDialogs().get(0)));
        alert("Can't connect to server. Do you want to try again?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Steps the host so the refusal is handled before isFinishing is read.
        Host.step();
        assertTrue(activity.isFinishing());
    }
}
