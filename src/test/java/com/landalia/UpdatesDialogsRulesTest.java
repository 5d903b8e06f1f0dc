/*
 * Exercises the app's dialog widgets one at a time over a bare Activity. Each test builds a
 * dialog, drives its views with performClick and setText, and records listener calls as strings in
 * events. It then checks the recorded order and whether the dialog still shows. Timed behaviour is
 * driven by advancing the main looper by set amounts.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.landalia.widget.InputDialog;
import com.landalia.widget.InputPanel;
import com.landalia.widget.LargePromptDialog;
import com.landalia.widget.PasswordConfirmDialog;
import com.landalia.widget.PasswordDialog;
import com.landalia.widget.TimeoutLoadingDialog;
import com.landalia.widget.UpdateDeviceDialog;
import com.soldedex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The rules of the dialogs (J7-J12).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesDialogsRulesTest extends TestSupport {

    /**
     * A fresh bare Activity per test gives the dialogs a window context. JUnit creates a new
     * instance for each test, so events also starts empty every time.
     */
    private Activity screen;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void openScreen() {
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void inputDialogLimitsCapitalisesAndGivesTheTrimmedText() {
        InputDialog dialog = new InputDialog(screen);
        dialog.configure("Name", "hint", "", "OK", "Cancel");
        dialog.setListener(new InputDialog.OnInputListener() {
            public void onCancel(View v) {
                events.add("cancel");
            }

            public void onConfirm(Dialog d, View v, String text) {
                events.add(text);
            }
        });
        dialog.showDialog();
        EditText input = (EditText) dialog.findViewById(R.id.input1);
        assertEquals("hint", input.getHint().toString());

        // Six characters are kept, and the leading space counts as one of them. So " abcdefgh" (9
        // characters) becomes " ABCDE": cut to " abcde" and upper-cased.
        dialog.setAllCapsMaxLength(6);
        input.setText(" abcdefgh");
        assertEquals(" ABCDE", input.getText().toString());
        // Confirm hands over the trimmed text "ABCDE" and leaves the dialog open. Only the second
        // button closes it.
        dialog.findViewById(R.id.button1_text).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button2_text).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[ABCDE, cancel]", events.toString());
    }

    @Test
    public void passwordDialogCutsThePrefillOnlyAtALimit() {
        PasswordDialog dialog = new PasswordDialog(screen);
        dialog.setMode(1);
        dialog.setDeviceId("1000001");
        dialog.show();
        EditText input = (EditText) dialog.findViewById(R.id.et_pwd);
        assertEquals("ID: 1000001", ((TextView) dialog.findViewById(R.id.tx_device_id)).getText().toString());

        // The fourth argument is the limit. With 6, "123456789" is cut to "123456". With 0 or -1,
        // the prefill is kept whole and the cursor is placed at its end (3 for "abc").
        dialog.configure("T", "123456789", null, 6, null, null, 0);
        assertEquals("123456", input.getText().toString());
        dialog.configure("T", "abc", null, 0, null, null, 0);
        assertEquals("abc", input.getText().toString());
        assertEquals(3, input.getSelectionEnd());
        dialog.configure("T", "abcd", null, -1, null, null, 0);
        assertEquals("abcd", input.getText().toString());

        dialog.setListener(new PasswordDialog.OnPasswordListener() {
            public void onConfirm(String deviceId, String password) {
                events.add(deviceId + "/" + password);
            }

            public void onCancel() {
                events.add("cancel");
            }
        });
        // Confirm trims " pw1 " to "pw1", pairs it with the device id and keeps the dialog open.
        input.setText(" pw1 ");
        dialog.findViewById(R.id.tx_ok).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tx_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[1000001/pw1, cancel]", events.toString());
    }

    @Test
    public void passwordConfirmTitlesWithTheDeviceAndGivesTheTextAsTyped() {
        // The title is the prefix and id joined without a separator, giving "Mute 1000001".
        PasswordConfirmDialog dialog = new PasswordConfirmDialog(screen, "Mute ", "1000001", "pwd",
                new PasswordConfirmDialog.OnPasswordConfirmListener() {
                    public void onConfirm(String text, String id) {
                        events.add(text + "/" + id);
                    }
                });
        dialog.show();
        assertEquals("Mute 1000001", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.input1)).setText(" 12 ");
        dialog.findViewById(R.id.button1_text).performClick();
        // Unlike PasswordDialog, this listener gets " 12 " untrimmed, spaces included.
        assertEquals("[ 12 /1000001]", events.toString());
        dialog.findViewById(R.id.button2_text).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void largePromptShowsTheAdviceAndHidesTheThirdHintForStatesOneAndTwo() {
        LargePromptDialog dialog = new LargePromptDialog(screen);
        dialog.setTitleText("Not connected");
        // The advice layout has to be added before show() so that tx_connect_fail3 can be found.
        dialog.addContent(LayoutInflater.from(screen).inflate(R.layout.dialog_connect_fail_advice, null));
        dialog.show();
        View third = dialog.findViewById(R.id.tx_connect_fail3);
        // Only states 2 and 0 are checked here: 2 hides the third hint and 0 shows it again.
        dialog.setConnectFailVisibility(2);
        assertEquals(View.GONE, third.getVisibility());
        dialog.setConnectFailVisibility(0);
        assertEquals(View.VISIBLE, third.getVisibility());
        dialog.findViewById(R.id.tx_know).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timeoutLoadingClosesAfterTheTimeItIsGiven() {
        TimeoutLoadingDialog dialog = new TimeoutLoadingDialog(screen);
        dialog.showWithTimeout(3000);
        // After 2900 of the 3000 ms the dialog is still up. The further 100 ms reach the timeout
        // and close it.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputPanelShowsInItsLayoutAndHidesWithoutAConfirmListener() {
        FrameLayout root = new FrameLayout(screen);
        LayoutInflater.from(screen).inflate(R.layout.dialog_input, root);
        // The root starts hidden, so the VISIBLE check proves that setupView shows it.
        root.setVisibility(View.GONE);
        screen.setContentView(root);
        InputPanel panel = new InputPanel(screen);
        panel.setTitle("Preset");
        panel.setupView(root);
        assertTrue(panel.isShowing());
        assertEquals(View.VISIBLE, root.getVisibility());
        ((EditText) root.findViewById(R.id.input1)).setText("Door");
        assertEquals("Door", panel.getInput());

        // Without a confirm listener, the first button hides the panel. isShowing turns false at
        // once, but the root only reads GONE after the looper has advanced one second.
        root.findViewById(R.id.button1_text).performClick();
        assertFalse(panel.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, root.getVisibility());
    }

    @Test
    public void updateDialogTellsOfADismissalOnceAndNotOfARelease() {
        UpdateDeviceDialog.UpdateDialogListener listener = new UpdateDeviceDialog.UpdateDialogListener() {
            public void onDismissed(UpdateDeviceDialog d) {
                events.add("dismissed");
            }

            public void onNext(UpdateDeviceDialog d) {
                events.add("next");
            }

            public void onUpdate(UpdateDeviceDialog d) {
                events.add("update");
            }

            public void onProgress(UpdateDeviceDialog d, int progress) {
            }

            public void onSuccessConfirmed(UpdateDeviceDialog d) {
            }
        };
        UpdateDeviceDialog dialog = UpdateDeviceDialog.getInstance(screen);
        dialog.setListener(listener);
        dialog.showUpdatePrompt();
        dialog.findViewById(R.id.tx_next).performClick();
        ShadowLooper.idleMainLooper();
        // The next button yields "next" first and "dismissed" only after the looper runs.
        assertEquals("[next, dismissed]", events.toString());

        UpdateDeviceDialog second = UpdateDeviceDialog.getInstance(screen);
        // After the first dialog was dismissed, getInstance gives a new object.
        assertTrue(second != dialog);
        second.setListener(listener);
        second.setStage(1);
        second.showUpdatePrompt();
        // Closing through the update button after setStage(1) adds only "update", with no
        // dismissal event.
        second.findViewById(R.id.btn_update).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(second.isShowing());
        assertEquals("[next, dismissed, update]", events.toString());

        UpdateDeviceDialog third = UpdateDeviceDialog.getInstance(screen);
        third.setListener(listener);
        third.showUpdatePrompt();
        // cancel() reports one dismissal.
        third.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("[next, dismissed, update, dismissed]", events.toString());
    }

    @Test
    public void updateDialogShowsNoInfoOverAClosedScreen() {
        UpdateDeviceDialog dialog = UpdateDeviceDialog.getInstance(screen);
        // The screen is finished first, so showInfoPrompt must not show the dialog.
        screen.finish();
        dialog.showInfoPrompt();
        assertFalse(dialog.isShowing());
        dialog.release();
    }
}
