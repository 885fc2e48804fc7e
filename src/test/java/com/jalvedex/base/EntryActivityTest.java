package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.jalvedex.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    @Test
    public void withNoServerOffersRetryAndNoFinishes() {
        Host.prepare();
        ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class).setup();
        EntryActivity activity = controller.get();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && Host.message(ShadowDialog.getLatestDialog()).startsWith("Can't connect"), 20000));
        Dialog connecting = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Connecting...", Host.title(connecting));
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Can't connect to server. Do you want to try again?", Host.message(retry));
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
        controller.destroy();
    }
}
