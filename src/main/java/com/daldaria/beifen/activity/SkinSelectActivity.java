/*
 * Lets the user pick one of eight preset color skins or a custom color, and stores the choice in
 * the "pre_calc" preferences file. onCreate loads skinType and skinCustomColor, binds the views in
 * findById, draws the check marks and then registers click handlers. findById must run before
 * updateSkinChecks and the handlers, because both use the views it binds. Each preset row writes
 * skinType and the matching selection color, then calls setResult(RESULT_OK). The custom row and
 * the pick-color row open PickColorActivity with request code 110, and onActivityResult reads the
 * color left in preferences and decides whether to switch to the custom skin, type 99.
 */
package com.daldaria.beifen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldaria.beifen.R;

public class SkinSelectActivity extends BaseActivityForPrivacy {

    /**
     * Handle on the "pre_calc" preferences file, which the sound screen also uses; onCreate opens
     * it before anything reads from it.
     */
    private SharedPreferences prefs;
    /**
     * Controls whether the options panel is shown; onCreate sets it to true before findById reads
     * it.
     */
    private boolean panelVisible;
    /**
     * Custom ARGB color read from key skinCustomColor, or -1 when none is stored; since -1 is the
     * marker, a stored color equal to -1 reads as no color.
     */
    private int customColor = -1;
    /**
     * True when the custom row opened the picker because no custom color existed yet, so a
     * successful pick should switch to the custom skin; the pick-color row clears it, so that
     * picking there only updates the color.
     */
    private boolean awaitingCustomColor;
    /**
     * Selected skin: 0 to 7 for the preset rows and 99 for the custom color; any other value
     * leaves every check icon unchanged.
     */
    private int skinType;
    private TextView colorPreview;
    private LinearLayout skinPanel;
    private ImageView skinCheck0;
    private ImageView skinCheck1;
    private ImageView skinCheck2;
    private ImageView skinCheck3;
    private ImageView skinCheck4;
    private ImageView skinCheck5;
    private ImageView skinCheck6;
    private ImageView skinCheck7;
    private ImageView customSkinCheck;
    private RelativeLayout skinOption0Layout;
    private RelativeLayout skinOption1Layout;
    private RelativeLayout skinOption2Layout;
    private RelativeLayout skinOption3Layout;
    private RelativeLayout skinOption4Layout;
    private RelativeLayout skinOption5Layout;
    private RelativeLayout skinOption6Layout;
    private RelativeLayout skinOption7Layout;
    private RelativeLayout customSkinLayout;
    private RelativeLayout pickColorLayout;

    /**
     * Binds the views from layout_skin_select and paints the state loaded in onCreate, so
     * customColor and panelVisible must be set before this runs.
     */
    private void findById() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.settings_colorscheme);
        skinPanel = findViewById(R.id.layout_content);
        skinOption0Layout = findViewById(R.id.rl_standard);
        skinOption1Layout = findViewById(R.id.rl_skin1);
        skinOption2Layout = findViewById(R.id.rl_skin2);
        skinOption3Layout = findViewById(R.id.rl_skin3);
        skinOption4Layout = findViewById(R.id.rl_skin4);
        skinOption5Layout = findViewById(R.id.rl_skin5);
        skinOption6Layout = findViewById(R.id.rl_skin6);
        skinOption7Layout = findViewById(R.id.rl_skin7);
        customSkinLayout = findViewById(R.id.rl_week_num);
        pickColorLayout = findViewById(R.id.rl_export_data);
        skinCheck0 = findViewById(R.id.tv_standard);
        skinCheck1 = findViewById(R.id.tv_skin1);
        skinCheck2 = findViewById(R.id.tv_skin2);
        skinCheck3 = findViewById(R.id.tv_skin3);
        skinCheck4 = findViewById(R.id.tv_skin4);
        skinCheck5 = findViewById(R.id.tv_skin5);
        skinCheck6 = findViewById(R.id.tv_skin6);
        skinCheck7 = findViewById(R.id.tv_skin7);
        customSkinCheck = findViewById(R.id.tv_week_num);
        colorPreview = findViewById(R.id.custom_color_preview);

        // The preview dot is tinted only when a custom color is stored; with -1 it keeps its
        // background from the layout.
        if (customColor != -1) {
            GradientDrawable bgShape = (GradientDrawable) getResources().getDrawable(R.drawable.shape_bg_dot_custom);
            bgShape.setColor(customColor);
            colorPreview.setBackgroundDrawable(bgShape);
        }

        if (panelVisible) {
            skinPanel.setVisibility(View.VISIBLE);
        } else {
            skinPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the selected icon on the one row that matches skinType and the unselected icon on the
     * other eight; for example, skinType 99 marks only the custom row. A value outside 0 to 7 and
     * 99 matches no branch and changes nothing.
     */
    private void updateSkinChecks() {
        if (skinType == 0) {
            skinCheck0.setImageResource(R.drawable.icon_check_selected);
            skinCheck1.setImageResource(R.drawable.icon_check_unselected);
            skinCheck2.setImageResource(R.drawable.icon_check_unselected);
            skinCheck3.setImageResource(R.drawable.icon_check_unselected);
            skinCheck4.setImageResource(R.drawable.icon_check_unselected);
            skinCheck5.setImageResource(R.drawable.icon_check_unselected);
            skinCheck6.setImageResource(R.drawable.icon_check_unselected);
            skinCheck7.setImageResource(R.drawable.icon_check_unselected);
            customSkinCheck.setImageResource(R.drawable.icon_check_unselected);
        } else if (skinType == 1) {
            skinCheck0.setImageResource(R.drawable.icon_check_unselected);
            skinCheck1.setImageResource(R.drawable.icon_check_selected);
            skinCheck2.setImageResource(R.drawable.icon_check_unselected);
            skinCheck3.setImageResource(R.drawable.icon_check_unselected);
            skinCheck4.setImageResource(R.drawable.icon_check_unselected);
            skinCheck5.setImageResource(R.drawable.icon_check_unselected);
            skinCheck6.setImageResource(R.drawable.icon_check_unselected);
            skinCheck7.setImageResource(R.drawable.icon_check_unselected);
            customSkinCheck.setImageResource(R.drawable.icon_check_unselected);
        } else if (skinType == 2) {
            skinCheck0.setImageResource(R.drawable.icon_check_unselected);
            skinCheck1.setImageResource(R.drawable.icon_check_unselected);
            skinCheck2.setImageResource(R.drawable.icon_check_selected);
            skinCheck3.setImageResource(R.drawable.icon_check_unselected);
            skinCheck4.setImageResource(R.drawable.icon_check_unselected);
            skinCheck5.setImageResource(R.drawable.icon_check_unselected);
            skinCheck6.setImageResource(R.drawable.icon_check_unselected);
            skinCheck7.setImageResource(R.drawable.icon_check_unselected);
            customSkinCheck.setImageResource(R.drawable.icon_check_unselected);
        } else if (skinType == 3) {
            skinCheck0.setImageResource(R.drawable.icon_check_unselected);
            skinCheck1.setImageResource(R.drawable.icon_check_unselected);
            skinCheck2.setImageResource(R.drawable.icon_check_unselected);
            skinCheck3.setImageResource(R.drawable.icon_check_selected);
            skinCheck4.setImageResource(R.drawable.icon_check_unselected);
            skinCheck5.setImageResource(R.drawable.icon_check_unselected);
            skinCheck6.setImageResource(R.drawable.icon_check_unselected);
            skinCheck7.setImageResource(R.drawable.icon_check_unselected);
            customSkinCheck.setImageResource(R.drawable.icon_check_unselected);
        } else if (skinType == 4) {
            skinCheck0.setImageResource(R.drawable.icon_check_unselected);
            skinCheck1.setImageResource(R.drawable.icon_check_unselected);
            skinCheck2.setImageResource(R.drawable.icon_check_unselected);
            skinCheck3.setImageResource(R.drawable.icon_check_unselected);
            skinCheck4.setImageResource(R.drawable.icon_check_selected);
            skinCheck5.setImageResource(R.drawable.icon_check_unselected);
            skinCheck6.setImageResource(R.drawable.icon_check_unselected);
            skinCheck7.setImageResource(R.drawable.icon_check_unselected);
            customSkinCheck.setImageResource(R.drawable.icon_check_unselected);
        } else if (skinType == 5) {
            skinCheck0.setImageResource(R.drawable.icon_check_unselected);
            skinCheck1.setImageResource(R.drawable.icon_check_unselected);
            skinCheck2.setImageResource(R.drawable.icon_check_unselected);
            skinCheck3.setImageResource(R.drawable.icon_check_unselected);
            skinCheck4.setImageResource(R.drawable.icon_check_unselected);
            skinCheck5.setImageResource(R.drawable.icon_check_selected);
            skinCheck6.setImageResource(R.drawable.icon_check_unselected);
            skinCheck7.setImageResource(R.drawable.icon_check_unselected);
            customSkinCheck.setImageResource(R.drawable.icon_check_unselected);
        } else if (skinType == 6) {
            skinCheck0.setImageResource(R.drawable.icon_check_unselected);
            skinCheck1.setImageResource(R.drawable.icon_check_unselected);
            skinCheck2.setImageResource(R.drawable.icon_check_unselected);
            skinCheck3.setImageResource(R.drawable.icon_check_unselected);
            skinCheck4.setImageResource(R.drawable.icon_check_unselected);
            skinCheck5.setImageResource(R.drawable.icon_check_unselected);
            skinCheck6.setImageResource(R.drawable.icon_check_selected);
            skinCheck7.setImageResource(R.drawable.icon_check_unselected);
            customSkinCheck.setImageResource(R.drawable.icon_check_unselected);
        } else if (skinType == 7) {
            skinCheck0.setImageResource(R.drawable.icon_check_unselected);
            skinCheck1.setImageResource(R.drawable.icon_check_unselected);
            skinCheck2.setImageResource(R.drawable.icon_check_unselected);
            skinCheck3.setImageResource(R.drawable.icon_check_unselected);
            skinCheck4.setImageResource(R.drawable.icon_check_unselected);
            skinCheck5.setImageResource(R.drawable.icon_check_unselected);
            skinCheck6.setImageResource(R.drawable.icon_check_unselected);
            skinCheck7.setImageResource(R.drawable.icon_check_selected);
            customSkinCheck.setImageResource(R.drawable.icon_check_unselected);
        } else if (skinType == 99) {
            skinCheck0.setImageResource(R.drawable.icon_check_unselected);
            skinCheck1.setImageResource(R.drawable.icon_check_unselected);
            skinCheck2.setImageResource(R.drawable.icon_check_unselected);
            skinCheck3.setImageResource(R.drawable.icon_check_unselected);
            skinCheck4.setImageResource(R.drawable.icon_check_unselected);
            skinCheck5.setImageResource(R.drawable.icon_check_unselected);
            skinCheck6.setImageResource(R.drawable.icon_check_unselected);
            skinCheck7.setImageResource(R.drawable.icon_check_unselected);
            customSkinCheck.setImageResource(R.drawable.icon_check_selected);
        }
    }

    /**
     * Registers every click handler; must run after findById, because each handler is set on a
     * view field that findById fills.
     */
    private void onClickListener() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a back-key press and hands it to onKeyDown, so the toolbar arrow goes
                // through the same back handling as the hardware key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        skinOption0Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the skin that is already selected returns before any write, so no
                // preference is rewritten and setResult is not called again.
                if (skinType == 0) return;

                skinType = 0;
                updateSkinChecks();
                // Two separate editors are committed synchronously one after the other, so
                // skinType reaches storage before skinSelectColor, and both are stored once the
                // handler returns.
                prefs.edit().putInt("skinType", skinType).commit();
                // skinSelectColor holds the resolved color value, not a resource ID, so readers
                // don't need the skin table; preset 0 uses color_selected and preset N uses
                // color_selected_skinN.
                prefs.edit().putInt("skinSelectColor", getResources().getColor(R.color.color_selected)).commit();
                // RESULT_OK tells the launching activity that the skin changed; it is delivered
                // when this activity finishes.
                setResult(Activity.RESULT_OK);
            }
        });

        skinOption1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skinType == 1) return;

                skinType = 1;
                updateSkinChecks();
                prefs.edit().putInt("skinType", skinType).commit();
                prefs.edit().putInt("skinSelectColor", getResources().getColor(R.color.color_selected_skin1)).commit();
                setResult(Activity.RESULT_OK);
            }
        });

        skinOption2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skinType == 2) return;

                skinType = 2;
                updateSkinChecks();
                prefs.edit().putInt("skinType", skinType).commit();
                prefs.edit().putInt("skinSelectColor", getResources().getColor(R.color.color_selected_skin2)).commit();
                setResult(Activity.RESULT_OK);
            }
        });

        skinOption3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skinType == 3) return;

                skinType = 3;
                updateSkinChecks();
                prefs.edit().putInt("skinType", skinType).commit();
                prefs.edit().putInt("skinSelectColor", getResources().getColor(R.color.color_selected_skin3)).commit();
                setResult(Activity.RESULT_OK);
            }
        });

        skinOption4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skinType == 4) return;

                skinType = 4;
                updateSkinChecks();
                prefs.edit().putInt("skinType", skinType).commit();
                prefs.edit().putInt("skinSelectColor", getResources().getColor(R.color.color_selected_skin4)).commit();
                setResult(Activity.RESULT_OK);
            }
        });

        skinOption5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skinType == 5) return;

                skinType = 5;
                updateSkinChecks();
                prefs.edit().putInt("skinType", skinType).commit();
                prefs.edit().putInt("skinSelectColor", getResources().getColor(R.color.color_selected_skin5)).commit();
                setResult(Activity.RESULT_OK);
            }
        });

        skinOption6Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skinType == 6) return;

                skinType = 6;
                updateSkinChecks();
                prefs.edit().putInt("skinType", skinType).commit();
                prefs.edit().putInt("skinSelectColor", getResources().getColor(R.color.color_selected_skin6)).commit();
                setResult(Activity.RESULT_OK);
            }
        });

        skinOption7Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skinType == 7) return;

                skinType = 7;
                updateSkinChecks();
                prefs.edit().putInt("skinType", skinType).commit();
                prefs.edit().putInt("skinSelectColor", getResources().getColor(R.color.color_selected_skin7)).commit();
                setResult(Activity.RESULT_OK);
            }
        });

        customSkinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the custom row while it is already active does nothing.
                if (skinType == 99) return;

                // With no stored custom color there is nothing to apply yet, so the handler sets
                // awaitingCustomColor, opens the picker and returns; onActivityResult completes
                // the switch to type 99 if the picker returns RESULT_OK.
                if (customColor == -1) {
                    awaitingCustomColor = true;
                    Intent intent = new Intent(mContext, PickColorActivity.class);
                    // Request code 110 is the only code onActivityResult acts on, and both picker
                    // launches use it.
                    startActivityForResult(intent, 110);
                    return;
                }

                // When a custom color is already stored, the switch happens at once and
                // skinSelectColor receives that color directly.
                skinType = 99;
                updateSkinChecks();
                prefs.edit().putInt("skinType", skinType).commit();
                prefs.edit().putInt("skinSelectColor", customColor).commit();
                setResult(Activity.RESULT_OK);
            }
        });

        pickColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag means a successful pick only updates the stored color and the
                // preview, unless the custom skin is already active.
                awaitingCustomColor = false;
                Intent intent = new Intent(mContext, PickColorActivity.class);
                startActivityForResult(intent, 110);
            }
        });
    }

    /**
     * Handles the picker's return: the new color is read from preferences, not from the result
     * Intent, and any other request code or a non-OK result leaves all state unchanged. Example:
     * with skinType 3 and the pick-color row tapped, awaitingCustomColor is false, so only the
     * preview changes and skinType stays 3. With skinType 99, or after the custom row opened the
     * picker, the type is set to 99 and the new color is saved as skinSelectColor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 110) {
            // This activity never writes skinCustomColor itself; the value comes back only through
            // the shared preferences file.
            customColor = prefs.getInt("skinCustomColor", -1);
            if (customColor != -1) {
                GradientDrawable bgShape = (GradientDrawable) getResources().getDrawable(R.drawable.shape_bg_color_preview);
                bgShape.setColor(customColor);
                colorPreview.setBackgroundDrawable(bgShape);
            }
            // If the picker returned OK without storing a color, customColor is still -1 here, and
            // that -1 is what gets saved as skinSelectColor.
            if (awaitingCustomColor || skinType == 99) {
                skinType = 99;
                updateSkinChecks();
                prefs.edit().putInt("skinType", skinType).commit();
                prefs.edit().putInt("skinSelectColor", customColor).commit();
                // Passes the picker's result Intent on to this activity's caller together with
                // RESULT_OK.
                setResult(Activity.RESULT_OK, data);
            }
        }
    }

    /**
     * Order matters: the content view must be set before findById, and prefs, panelVisible,
     * skinType and customColor must be loaded before findById and updateSkinChecks read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_skin_select);
        prefs = this.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        panelVisible = true;
        // With no saved value, preset 5 is shown as selected, but nothing is written until the
        // user taps a row.
        skinType = prefs.getInt("skinType", 5);
        customColor = prefs.getInt("skinCustomColor", -1);
        findById();
        updateSkinChecks();
        onClickListener();
    }
}
