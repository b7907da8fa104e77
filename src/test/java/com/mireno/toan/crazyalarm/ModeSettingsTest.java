/*
 * Exercises the mode settings screen, the question chooser and the custom switch under
 * Robolectric, checking both the views and what AlarmDbHelper persists. The stored WeekDays record
 * reuses its day flags: these tests tie monday to the mode being on, tuesday to the random switch,
 * and wednesday and thursday to the Math and Captcha choices, with the chooser clearing the other
 * type flags. Every storage check re-reads through a fresh helper, so it sees what the screens
 * wrote to the database. The mode screen is always reached through the list screen's menu, so
 * CrazyActivity gets the same intent the app sends.
 */
package com.mireno.toan.crazyalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModeSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private WeekDays stored() {
        return new AlarmDbHelper(app).loadSettings();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * crazyOpen is static and outlives any one activity, so it is zeroed before every open; the
     * menu click must start CrazyActivity for a result, and that started intent is what builds the
     * screen.
     */
    private CrazyActivity openMode() {
        AlarmListActivity.crazyOpen = 0;
        AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_menu);
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(CrazyActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CrazyActivity.class, started).setup().get();
    }

    @Test
    public void modeScreenStoresSwitchesAndOpensChooser() {
        CrazyActivity mode = openMode();
        assertEquals("Turn On.", text(mode, R.id.txt_On_Off_details));
        assertEquals(View.VISIBLE, visibility(mode, R.id.RL_Choose_mode));

        // From the default state (mode on, random off), turning random on stores tuesday true and
        // hides the chooser row.
        mode.findViewById(R.id.SW_random).performClick();
        assertTrue(stored().tuesday);
        assertEquals(View.GONE, visibility(mode, R.id.RL_Choose_mode));
        // Turning the mode off stores monday false and hides the random row; turning it on again
        // shows that row, while the chooser stays hidden because random is still on.
        mode.findViewById(R.id.on_off_crazy).performClick();
        assertFalse(stored().monday);
        assertEquals(View.GONE, visibility(mode, R.id.RL_Random_mode));
        assertEquals("Turn Off.", text(mode, R.id.txt_On_Off_details));
        mode.findViewById(R.id.on_off_crazy).performClick();
        assertTrue(stored().monday);
        assertEquals(View.VISIBLE, visibility(mode, R.id.RL_Random_mode));
        assertEquals(View.GONE, visibility(mode, R.id.RL_Choose_mode));
        mode.findViewById(R.id.SW_random).performClick();
        assertFalse(stored().tuesday);

        // chooseActive is static; it is reset to 0 before the click that must start
        // ChooseQuestionActivity.
        CrazyActivity.chooseActive = 0;
        mode.findViewById(R.id.RL_Choose_mode).performClick();
        assertEquals(ChooseQuestionActivity.class.getName(),
                shadowOf(mode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void modeScreenShowsRowsForEachStoredState() {
        // Each pair is (monday, tuesday). The random row shows only when the mode is on, and the
        // chooser only when it is on with random off; for example {true, true} gives random
        // VISIBLE, chooser GONE and the label "Turn On.".
        boolean[][] states = {{false, false}, {false, true}, {true, false}, {true, true}};
        for (boolean[] state : states) {
            WeekDays settings = stored();
            settings.monday = state[0];
            settings.tuesday = state[1];
            // The loaded record is written back with only two flags changed, so its other fields
            // keep their stored values.
            new AlarmDbHelper(app).updateSettings(settings);
            CrazyActivity mode = openMode();
            assertEquals(state[0] ? View.VISIBLE : View.GONE, visibility(mode, R.id.RL_Random_mode));
            assertEquals(state[0] && !state[1] ? View.VISIBLE : View.GONE, visibility(mode, R.id.RL_Choose_mode));
            assertEquals(state[0] ? "Turn On." : "Turn Off.", text(mode, R.id.txt_On_Off_details));
        }
    }

    @Test
    public void chooserStoresExactlyOneModeAndLongPressTriesIt() {
        ChooseQuestionActivity choose = Robolectric.buildActivity(ChooseQuestionActivity.class).setup().get();
        assertTrue(((RadioButton) choose.findViewById(R.id.rdoTaptap)).isChecked());

        // Choosing Math sets wednesday as the only type flag and leaves monday set.
        choose.findViewById(R.id.rdoMath).performClick();
        WeekDays settings = stored();
        assertTrue(settings.wednesday);
        assertFalse(settings.thursday || settings.friday || settings.saturday || settings.sunday);
        assertTrue(settings.monday);

        // A long press on the second row both selects Captcha, moving the stored flag to thursday
        // and the radio check away from Math, and starts AlarmScreen as a trial; that screen,
        // built from the same intent, must contain the captcha view.
        choose.findViewById(R.id.RL_2).performLongClick();
        settings = stored();
        assertTrue(settings.thursday);
        assertFalse(settings.wednesday || settings.friday || settings.saturday || settings.sunday);
        assertTrue(((RadioButton) choose.findViewById(R.id.rdoCaptcha)).isChecked());
        assertFalse(((RadioButton) choose.findViewById(R.id.rdoMath)).isChecked());
        Intent tryIt = shadowOf(choose).getNextStartedActivity();
        assertEquals(AlarmScreen.class.getName(), tryIt.getComponent().getClassName());
        AlarmScreen screen = Robolectric.buildActivity(AlarmScreen.class, tryIt).setup().get();
        assertTrue(screen.findViewById(R.id.txtCaptcha) != null);
    }

    @Test
    public void customSwitchTakesXmlAttributesAndFlipsOnRowTap() {
        // An attribute set built in code takes the place of XML; the switch reads its label from
        // android:text and its state from android:checked.
        CustomSwitch customSwitch = new CustomSwitch(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Sunday")
                .addAttribute(android.R.attr.checked, "true").build());
        ViewGroup row = (ViewGroup) customSwitch.getChildAt(0);
        assertEquals("Sunday", ((TextView) row.findViewById(2)).getText().toString());
        assertTrue(customSwitch.isChecked());
        // Tapping the first child row toggles the state each time: true, then false, then true.
        row.performClick();
        assertFalse(customSwitch.isChecked());
        row.performClick();
        assertTrue(customSwitch.isChecked());
    }
}
