/*
 * Robolectric tests that drive GameActivity's age gate through its real dialogs. A test finds the
 * latest dialog that is showing, types into its age field and clicks its buttons. Before each
 * fresh activity is built, launch resets the gate's static flags and dialog references by
 * reflection. Results are read from which dialog is showing, isDialogUp, the activity's task state
 * and the local-data preferences.
 */
package com.meldelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.meldelix.slots.mobile.R;
import com.meldelix.slots.mobile.SlotsActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The age gate through its real dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {

    private ActivityController<SlotsActivity> controller;

    @Before
    public void launch() throws Exception {
        // The gate's state is static and outlives each test's activity.
        for (String name : new String[] {"isAgeGateUp", "isAgeGateSuspended", "isDialogUp"}) {
            setStatic(name, false);
        }
        for (String name : new String[] {"ageGatePopup", "ageGateUnder", "ageGateQuit"}) {
            // The dialog references are cleared as well, so no dialog built for an earlier
            // activity is shown again.
            setStatic(name, null);
        }
        controller = Robolectric.buildActivity(SlotsActivity.class).setup();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = GameActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest until another one shows, so only a showing dialog
        // counts. Null means no gate dialog is up.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static EditText ageField() {
        // With nothing showing, shown() returns null, so this and enter throw NullPointerException
        // and fail the test.
        return (EditText) shown().findViewById(R.id.age_selection);
    }

    private static void enter(String age) {
        ageField().setText(age);
        shown().findViewById(R.id.done_button).performClick();
    }

    @Test
    public void adultPassesAndIsRemembered() {
        GameActivity.displayAgeGate();
        assertTrue(GameActivity.isDialogUp());
        ageField().setText("21");
        // The keyboard's done action submits just as the done button does. Age 21 passes, and the
        // gate does not show again.
        ageField().onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertNull(shown());
        assertFalse(GameActivity.isDialogUp());
        GameActivity.displayAgeGate();
        assertNull(shown());
    }

    @Test
    public void plusAndMinusWrapWithin13And99() {
        GameActivity.displayAgeGate();
        EditText field = ageField();
        Dialog gate = shown();

        gate.findViewById(R.id.age_up).performClick();
        assertEquals("21", field.getText().toString());
        field.setText("99");
        gate.findViewById(R.id.age_up).performClick();
        assertEquals("13", field.getText().toString());
        gate.findViewById(R.id.age_down).performClick();
        assertEquals("99", field.getText().toString());
        field.setText("");
        gate.findViewById(R.id.age_down).performClick();
        // Worked steps: up from the starting field gives 21, up from 99 wraps to 13, down from 13
        // wraps to 99, and down from an empty field also gives 21.
        assertEquals("21", field.getText().toString());
    }

    @Test
    public void underAgeAsksAndNoShowsTheGateAgain() {
        GameActivity.displayAgeGate();
        enter("20");
        shown().findViewById(R.id.no_button).performClick();
        // Age 20 fails. Answering no on the follow-up dialog brings back the age entry.
        assertTrue(shown().findViewById(R.id.age_selection) != null);
    }

    @Test
    public void emptyAgeFailsAndYesShowsTheQuitDialogThatSendsTheGameBack() {
        GameActivity.displayAgeGate();
        enter("");
        shown().findViewById(R.id.yes_button).performClick();
        shown().findViewById(R.id.quit_button).performClick();

        assertNull(shown());
        // An empty age also fails. Yes leads to the quit dialog, whose quit button closes it and
        // moves the task to the back.
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
    }

    @Test
    public void secondFailureLocksTheGateForFourHours() {
        GameActivity.displayAgeGate();
        enter("20");
        shown().findViewById(R.id.no_button).performClick();
        enter("19");
        shown().findViewById(R.id.quit_button).performClick();

        GameActivity.displayAgeGate();
        // After a second failure, the quit dialog comes up straight away. Showing the gate during
        // the lock brings up the quit dialog again instead of the age entry.
        shown().findViewById(R.id.quit_button).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5));
        GameActivity.displayAgeGate();
        assertTrue(shown().findViewById(R.id.age_selection) != null);
        // After five idle hours on the main looper the age entry shows again, and the fail count
        // stored in preferences reads 0.
        assertEquals(0, preferences().getInt("user_age_gate_fail_num", -1));
    }

    @Test
    public void autoAnswerPassesTheGate() {
        GameActivity.autoAnswerAgeGate();
        // After auto-answer the gate counts as passed, so displaying it shows nothing.
        GameActivity.displayAgeGate();
        assertNull(shown());
    }

    @Test
    public void gateLeftUpAtStopIsClearedOnResume() {
        GameActivity.displayAgeGate();
        // The gate is showing through a whole stop and restart; on resume it is gone and the flag
        // is cleared.
        controller.pause().stop().restart().start().resume();
        assertNull(shown());
        assertFalse(GameActivity.isDialogUp());
    }

    private Context context() {
        return controller.get();
    }

    private android.content.SharedPreferences preferences() {
        // This is the same local-data file GameActivity reads, so the test sees the gate's stored
        // counters.
        return context().getSharedPreferences(GameActivity.KEY_LOCAL_DATA, Context.MODE_PRIVATE);
    }
}
