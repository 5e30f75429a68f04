/*
 * Exercises StartActivity's first-run flow: the agreement dialog shown at setup, its agree and
 * disagree buttons, and where the calculator and phone buttons lead once agreed. Each step
 * rebuilds the activity so it rereads the key_is_agreement flag and the local password left in
 * preferences by earlier steps. The second test checks, in both the start screen's text and the
 * dialog's text, that exactly two clickable spans cover the two rule names and that clicking each
 * opens the matching page.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.daldaria.beifen.activity.CalcActivity;
import com.daldaria.beifen.activity.PhoneNumActivity;
import com.daldaria.beifen.activity.StartActivity;
import com.daldaria.beifen.activity.WebViewActivity;
import com.daldaria.beifen.application.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The start screen, its agreement dialog and buttons; where the rule links lie. */
public class StartScreenJobTest extends AppTestBase {

    @Test
    public void agreementDialogAndButtons() {
        // Disagree closes the app and saves nothing.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The buttons live in the dialog's own layout, so they are found by id on the dialog
        // rather than through getButton.
        dialog.findViewById(R.id.agreementDialog_disagree).performClick();
        assertTrue(start.isFinishing());
        // contains, not getBoolean: disagreeing must not write the key at all, not even as false.
        assertFalse(prefs().contains("key_is_agreement"));

        // Agree saves the flag; without a password the start screen stays with its buttons.
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.agreementDialog_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("key_is_agreement", false));
        // With no local password the screen stays open after agreeing.
        assertFalse(start.isFinishing());
        start.findViewById(R.id.start_calc).performClick();
        Intent calc = shadowOf(start).getNextStartedActivity();
        assertEquals(CalcActivity.class.getName(), calc.getComponent().getClassName());
        // The calculator button passes intent_type 0; the phone button below passes 2.
        assertEquals(0, calc.getIntExtra("intent_type", -1));
        start.findViewById(R.id.start_phone).performClick();
        Intent phone = shadowOf(start).getNextStartedActivity();
        assertEquals(PhoneNumActivity.class.getName(), phone.getComponent().getClassName());
        assertEquals(2, phone.getIntExtra("intent_type", -1));

        // Agreed with a password set: straight on to the calculator lock, no dialog.
        prefs().edit().putString(Constants.localPwd, "1234").commit();
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Two dialogs in total, one from each earlier build; with agreement saved, this third
        // build adds none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        Intent lock = shadowOf(start).getNextStartedActivity();
        assertEquals(CalcActivity.class.getName(), lock.getComponent().getClassName());
        // Unlike the calculator button's launch, this one carries no intent_type.
        assertFalse(lock.hasExtra("intent_type"));
        assertTrue(start.isFinishing());
    }

    @Test
    public void ruleLinksLieOnTheRuleNames() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (TextView text : new TextView[]{start.findViewById(R.id.start_agreement_tv),
                dialog.findViewById(R.id.agreementDialog_tv)}) {
            Spanned spanned = (Spanned) text.getText();
            ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
            // Each text carries exactly two links, in order: privacy policy, then user agreement.
            assertEquals(2, spans.length);
            String[][] expected = {{"《隐私政策》", "http://app.example/rule_ys.html"},
                    {"《用户协议》", "http://app.example/rule_yh.html"}};
            for (int i = 0; i < 2; i++) {
                ClickableSpan span = spans[i];
                // The span must cover exactly the bracketed rule name, so a shifted start or end
                // fails here.
                assertEquals(expected[i][0], spanned.subSequence(spanned.getSpanStart(span),
                        spanned.getSpanEnd(span)).toString());
                // Calling onClick directly runs the span's handler without a touch at its
                // position.
                span.onClick(text);
                Intent web = shadowOf(start).getNextStartedActivity();
                assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
                assertEquals(expected[i][1], web.getStringExtra("intent_url"));
            }
        }
    }
}
