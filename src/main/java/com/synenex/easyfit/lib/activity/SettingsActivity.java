/*
 * Edits the user's settings and today's level. loadSettings fills the sex and unit toggle buttons,
 * a text field, five level check boxes and two mode check boxes from MainApp's settings and newest
 * cached day. Pressing back saves them: it opens DebugActivity, or asks through a ChoiceDialog how
 * to apply a level change, or calls finishAndSave directly. finishAndSave posts save,
 * config-update and cache-refresh tasks at 300, 500 and 2000 ms, switches TabActivity to
 * DayActivity and finishes. The screen also shows the subscription price and expiry from the
 * billing helper, can launch a purchase flow, and holds flag 8 while resumed.
 */
package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synenex.easyfit.lib.ColorRes;
import com.synenex.easyfit.lib.DrawableIds;
import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.data.ProgressSummary;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.ui.ChoiceDialog;
import com.synenex.easyfit.lib.error.PurchaseListener;
import com.synenex.easyfit.lib.error.SubscriptionDetails;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.DisplayHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity implements View.OnClickListener {

    /**
     * Built with this activity when the activity is constructed, and passed to launchPurchaseFlow.
     */
    PurchaseListener subscriptionListener = new PurchaseFinishedListener(this);
    AlertDialog dialog;
    TextView proStatus;
    Button subscribeButton;
    /**
     * Cleared in onCreate; finishAndSave sets it when the user takes the reset option.
     */
    boolean resetRequested;
    Button maleButton;
    Button metricButton;
    EditText weightField;
    CheckBox modeTwoBox;
    private TextView subscriptionTitle;
    private TextView priceLabel;
    private TextView subscriptionPrice;
    private TextView expiryLabel;
    private TextView expiryDate;
    private ImageView[] levelIcons;
    private CheckBox[] levelCheckBoxes;
    /**
     * The level box currently marked as chosen; selectLevel unchecks it before checking the new
     * one. It starts as the first box, set by initLevelCheckBoxes.
     */
    private CheckBox selectedLevelBox;
    private TextView leftLabel;
    private TextView rightLabel;
    private CheckBox modeOneBox;
    private ChoiceDialog choiceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApp.instance.setSettingsActivity(this);
        DisplayHelper.setFullScreen(this, !DisplayHelper.isPortrait(this));
        setContentView(LayoutIds.settings);

        resetRequested = false;

        maleButton = (Button) findViewById(ViewIds.optionOneButton);
        metricButton = (Button) findViewById(ViewIds.optionTwoButton);
        // The field bound to the debug-code input is filled with the saved weight, and onKeyDown
        // reads it back as the debug code.
        weightField = (EditText) findViewById(ViewIds.debugCodeInput);
        maleButton.setOnClickListener(this);
        metricButton.setOnClickListener(this);

        subscribeButton = (Button) findViewById(ViewIds.subscribeButton);
        subscribeButton.setOnClickListener(this);
        // In the full app the subscribe button is disabled and removed from the layout; otherwise
        // it stays enabled.
        if (MainApp.instance.isFullApp()) {
            subscribeButton.setEnabled(false);
            subscribeButton.setVisibility(View.GONE);
        } else {
            subscribeButton.setEnabled(true);
        }

        String price = "";
        String expiresStr = "";
        List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add("fullsubscription");
        // Queries the inventory for the "fullsubscription" SKU. Any exception, or null details,
        // leaves price and expiry as empty strings, so the two text views show nothing.
        try {
            SubscriptionDetails skuDetails = MainApp.instance.billingHelper
                    .queryInventory(true, additionalSkuList).getDetails("fullsubscription");
            if (skuDetails != null) {
                price = skuDetails.getPrice();
                expiresStr = skuDetails.getExpiry();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.log("Failed to get subscription details");
        }

        subscriptionTitle = (TextView) findViewById(ViewIds.subscriptionTitle);
        proStatus = (TextView) findViewById(ViewIds.proStatusText);
        proStatus.setText(MainApp.instance.isFullApp() ? StringIds.proStatusFull : StringIds.proStatusFree);
        priceLabel = (TextView) findViewById(ViewIds.priceLabel);
        subscriptionPrice = (TextView) findViewById(ViewIds.priceText);
        subscriptionPrice.setText(price);
        expiryLabel = (TextView) findViewById(ViewIds.expiryLabel);
        expiryDate = (TextView) findViewById(ViewIds.expiryText);
        expiryDate.setText(expiresStr);

        // Outside test mode, the status line shows the unavailable text in red, replacing the
        // full/free text set above. Price, expiry and the subscribe button are all hidden.
        if (!MainApp.instance.testMode) {
            proStatus.setText(StringIds.proStatusUnavailable);
            proStatus.setTextColor(Color.RED);
            priceLabel.setVisibility(View.GONE);
            subscriptionPrice.setVisibility(View.GONE);
            expiryLabel.setVisibility(View.GONE);
            expiryDate.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
        }

        ((TextView) findViewById(ViewIds.levelDescription1)).setText(loadHtmlString(0));
        ((TextView) findViewById(ViewIds.levelDescription2)).setText(loadHtmlString(1));
        ((TextView) findViewById(ViewIds.levelDescription3)).setText(loadHtmlString(2));
        ((TextView) findViewById(ViewIds.levelDescription4)).setText(loadHtmlString(3));
        ((TextView) findViewById(ViewIds.levelDescription5)).setText(loadHtmlString(4));

        levelIcons = new ImageView[5];
        levelIcons[0] = (ImageView) findViewById(ViewIds.levelIcon1);
        levelIcons[1] = (ImageView) findViewById(ViewIds.levelIcon2);
        levelIcons[2] = (ImageView) findViewById(ViewIds.levelIcon3);
        levelIcons[3] = (ImageView) findViewById(ViewIds.levelIcon4);
        levelIcons[4] = (ImageView) findViewById(ViewIds.levelIcon5);

        // Must run before loadSettings, which calls selectLevel. selectLevel needs both the
        // levelCheckBoxes array and a non-null selectedLevelBox.
        initLevelCheckBoxes();

        leftLabel = (TextView) findViewById(ViewIds.leftLabel);
        rightLabel = (TextView) findViewById(ViewIds.rightLabel);

        modeOneBox = (CheckBox) findViewById(ViewIds.modeOneBox);
        modeTwoBox = (CheckBox) findViewById(ViewIds.modeTwoBox);
        modeOneBox.setOnClickListener(this);
        modeTwoBox.setOnClickListener(this);

        // Runs last, after every view it writes has been found.
        loadSettings();
    }

    @Override
    protected void onResume() {
        MainApp.instance.setFlag(8, true);
        super.onResume();

        // On first launch the reset dialog is posted to run one second later, and InfoActivity
        // starts at once. The check repeats on every resume.
        if (MainApp.instance.getSettings().isFirstLaunch()) {
            final ShowResetDialog showResetDialog = new ShowResetDialog(this);
            final Handler handler = new Handler();
            handler.postDelayed(showResetDialog, 1000);
            startActivity(new Intent(this, InfoActivity.class));
        }
    }

    @Override
    public void onPause() {
        MainApp.instance.setFlag(8, false);
        super.onPause();
    }

    @Override
    public void onStop() {
        MainApp.instance.setFlag(8, false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dismisses both dialogs before the window goes away.
        dismissDialogs();
        MainApp.instance.setFlag(8, false);
        MainApp.instance.setSettingsActivity(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Mode one checked together with code 978 opens the debug screen
                boolean debug = modeOneBox.isChecked()
                        && weightField.getText().toString().equals("978");
                if (debug) {
                    startActivity(new Intent(this, DebugActivity.class));
                } else {
                    // The level counts as changed when the checked box differs from the newest
                    // cached day's level; for example, day level 2 with box 4 checked. Outside
                    // first launch, a change opens the ChoiceDialog instead of saving. Its confirm
                    // button then reaches onClick, which calls finishAndSave.
                    boolean changed = MainApp.instance.getCacheData().getNewestDay().getLevel() != getSelectedLevel();
                    boolean wait = false;
                    if (changed && !MainApp.instance.getSettings().isFirstLaunch()) {
                        choiceDialog = new ChoiceDialog(this, this);
                        // Preselects option 0; finishAndSave treats a chosen option of 1 as the
                        // reset choice.
                        choiceDialog.setSelection(0);
                        choiceDialog.setTitle(StringIds.levelChangeTitle);
                        choiceDialog.setIcon(DrawableIds.levelChangeIcon);
                        choiceDialog.setMessage(StringIds.levelChangeMessage);
                        choiceDialog.setButtonText(StringIds.levelChangeButton);
                        choiceDialog.setRadioOptions(true, StringIds.levelChangeFirstOption, StringIds.levelChangeSecondOption);
                        choiceDialog.show();

                        wait = true;
                    }
                    if (!wait) {
                        finishAndSave();
                    }
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        // Every clickable view shares this listener and is identified by reference. The level
        // boxes are matched only in the final loop, after every other view has been ruled out.
        if (view == subscribeButton) {
            if (MainApp.instance.isFullApp()) {
                Toast.makeText(getApplicationContext(), "Already Pro version", Toast.LENGTH_SHORT).show();
            } else if (!MainApp.instance.billingHelper.isSubscriptionSupported()) {
                Toast.makeText(this, "Subscription is not supported!", Toast.LENGTH_SHORT).show();
            } else {
                DebugLog.log("Subscribe button clicked, launching subscription flow.");
                MainApp.instance.billingHelper.launchPurchaseFlow(this, "fullsubscription", "subs", subscriptionListener, "");
            }
        } else if (view == maleButton) {
            // Each toggle button keeps its state in the view's selected flag, and its background
            // must be swapped by hand after each flip.
            maleButton.setSelected(!maleButton.isSelected());
            updateMaleButtonBackground();
        } else if (view == metricButton) {
            metricButton.setSelected(!metricButton.isSelected());
            updateMetricButtonBackground();
        } else if (view == modeOneBox) {
            // The two mode boxes act as a radio pair. A click always leaves the clicked box
            // checked and the other unchecked, even if the click itself had just unchecked it.
            modeOneBox.setChecked(true);
            modeTwoBox.setChecked(false);
        } else if (view == modeTwoBox) {
            modeOneBox.setChecked(false);
            modeTwoBox.setChecked(true);
        } else if (choiceDialog != null && view == choiceDialog.getConfirmButton()) {
            finishAndSave();
        } else {
            // Box i stands for level i + 1 and label index i. Clicking box 2 gives selectLevel(3)
            // and updateLabelColors(2).
            for (int i = 0; i < 5; i = i + 1) {
                if (view == levelCheckBoxes[i]) {
                    selectLevel(i + 1);
                    updateLabelColors(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log("onActivityResult(" + requestCode + ", " + resultCode + ", " + data);
        // The billing helper sees every activity result first; only results it does not claim
        // reach the superclass.
        if (!MainApp.instance.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            DebugLog.log("onActivityResult handled by IABUtil");
        }
    }

    /**
     * Reloads every control from MainApp's current settings and newest cached day.
     */
    public final void refresh() {
        loadSettings();
    }

    private void loadSettings() {
        ProgressSummary cache = MainApp.instance.getCacheData();
        UserSettings settings = MainApp.instance.getSettings();
        maleButton.setSelected(settings.isMale());
        metricButton.setSelected(settings.isMetricUnits());
        weightField.setText("" + settings.getWeight());
        updateMaleButtonBackground();
        updateMetricButtonBackground();

        // The level must be between 1 and 5, because selectLevel indexes levelCheckBoxes[level -
        // 1].
        Rank today = cache.getNewestDay();
        int level = today.getLevel();
        selectLevel(level);
        // Only the current level's icon is switched to its active drawable; the other icons keep
        // their layout image.
        if (level == 1) {
            levelIcons[0].setImageResource(DrawableIds.levelIconActive1);
        } else if (level == 2) {
            levelIcons[1].setImageResource(DrawableIds.levelIconActive2);
        } else if (level == 3) {
            levelIcons[2].setImageResource(DrawableIds.levelIconActive3);
        } else if (level == 4) {
            levelIcons[3].setImageResource(DrawableIds.levelIconActive4);
        } else if (level == 5) {
            levelIcons[4].setImageResource(DrawableIds.levelIconActive5);
        }
        // Each mode box is checked when its bit is set in the newest day's flags.
        modeOneBox.setChecked((today.getFlags() & Rank.FLAG_NEW) > 0);
        modeTwoBox.setChecked((today.getFlags() & Rank.FLAG_UPGRADED) > 0);
        // Takes a zero-based index, so level 1 passes 0.
        updateLabelColors(level - 1);
    }

    private void updateMaleButtonBackground() {
        if (maleButton.isSelected()) {
            maleButton.setBackgroundDrawable(getResources().getDrawable(DrawableIds.optionOneOn));
        } else {
            maleButton.setBackgroundDrawable(getResources().getDrawable(DrawableIds.optionOneOff));
        }
    }

    private void updateMetricButtonBackground() {
        if (metricButton.isSelected()) {
            metricButton.setBackgroundDrawable(getResources().getDrawable(DrawableIds.optionTwoOn));
        } else {
            metricButton.setBackgroundDrawable(getResources().getDrawable(DrawableIds.optionTwoOff));
        }
    }

    /**
     * If the ChoiceDialog was shown, option 1 zeroes the newest day's correction and the debug
     * saldo, saves the settings and sets resetRequested. Any other option re-checks the cached
     * level's box, undoing the change before the save.
     */
    private void finishAndSave() {
        if (choiceDialog != null) {
            if (choiceDialog.getChosenOption() == 1) {
                MainApp.instance.getCacheData().getNewestDay().setCorrection(0);
                MainApp.instance.getSettings().setDebugSaldo(0);
                MainApp.instance.getSettings().save();
                resetRequested = true;
            } else {
                selectLevel(MainApp.instance.getCacheData().getNewestDay().getLevel());
            }
        }

        // The three tasks run from the main looper after this activity has called finish. Their
        // delays of 300, 500 and 2000 ms put the save first, the config update second and the
        // cache refresh last. Each task is handed this activity.
        final SaveSettingsTask saveSettings = new SaveSettingsTask(this);
        final Handler handler = new Handler();
        handler.postDelayed(saveSettings, 300);

        final UpdateConfigTask updateConfig = new UpdateConfigTask(this);
        final Handler updateHandler = new Handler();
        updateHandler.postDelayed(updateConfig, 500);

        final RefreshCacheTask refreshCache = new RefreshCacheTask(this);
        final Handler refreshHandler = new Handler();
        refreshHandler.postDelayed(refreshCache, 2000);

        // If MainApp has a tab host registered, it switches to the day tab before this screen
        // closes.
        TabActivity tabs = MainApp.instance.getTabActivity();
        if (tabs != null) {
            tabs.selectTab(DayActivity.class);
        }
        dismissDialogs();
        finish();
    }

    /**
     * Returns the level of the first checked box, from 1 to 5, and falls back to 1 when none is
     * checked.
     */
    final int getSelectedLevel() {
        for (int i = 0; i < 5; i = i + 1) {
            if (levelCheckBoxes[i].isChecked()) {
                return i + 1;
            }
        }
        return 1;
    }

    // The level description strings are consecutive resources
    private Spanned loadHtmlString(int index) {
        // For index 3 this reads the id StringIds.levelDescription1 + 3, which is the fourth
        // description.
        return Html.fromHtml(getString(StringIds.levelDescription1 + index));
    }

    /**
     * Keeps a single level box checked. If box 4 is chosen while box 2 is selected, box 2 is
     * unchecked, box 4 is checked and becomes selectedLevelBox. Re-clicking the selected box only
     * re-checks it, after the click had toggled it off.
     */
    private void selectLevel(int level) {
        selectedLevelBox.setChecked(false);
        levelCheckBoxes[level - 1].setChecked(true);
        selectedLevelBox = levelCheckBoxes[level - 1];
    }

    /**
     * At index 0, mode one is disabled, and a checked mode one moves to mode two. At index 4, mode
     * two is disabled, and a checked mode two moves to mode one. Indexes 1 to 3 enable both boxes
     * and leave their checks as they are. Each label's colour follows its box's enabled state.
     */
    private void updateLabelColors(int levelIndex) {
        if (levelIndex == 0) {
            leftLabel.setTextColor(getResources().getColor(ColorRes.labelDisabled));
            modeOneBox.setEnabled(false);
            rightLabel.setTextColor(getResources().getColor(ColorRes.labelEnabled));
            modeTwoBox.setEnabled(true);
            if (modeOneBox.isChecked()) {
                modeOneBox.setChecked(false);
                modeTwoBox.setChecked(true);
            }
        } else if (levelIndex == 4) {
            leftLabel.setTextColor(getResources().getColor(ColorRes.labelEnabled));
            modeOneBox.setEnabled(true);
            rightLabel.setTextColor(getResources().getColor(ColorRes.labelDisabled));
            modeTwoBox.setEnabled(false);
            if (modeTwoBox.isChecked()) {
                modeOneBox.setChecked(true);
                modeTwoBox.setChecked(false);
            }
        } else {
            leftLabel.setTextColor(getResources().getColor(ColorRes.labelEnabled));
            modeOneBox.setEnabled(true);
            rightLabel.setTextColor(getResources().getColor(ColorRes.labelEnabled));
            modeTwoBox.setEnabled(true);
        }
    }

    /**
     * Both dialogs are dismissed and set to null, so repeat calls do nothing and onClick no longer
     * matches a confirm button.
     */
    private void dismissDialogs() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (choiceDialog != null) {
            choiceDialog.dismiss();
            choiceDialog = null;
        }
    }

    /**
     * The box order follows the level order, and every box uses this activity as its click
     * listener. selectedLevelBox starts at box 0, so the first selectLevel has a box to uncheck.
     */
    private void initLevelCheckBoxes() {
        levelCheckBoxes = new CheckBox[5];
        levelCheckBoxes[0] = (CheckBox) findViewById(ViewIds.levelCheckBox1);
        levelCheckBoxes[1] = (CheckBox) findViewById(ViewIds.levelCheckBox2);
        levelCheckBoxes[2] = (CheckBox) findViewById(ViewIds.levelCheckBox3);
        levelCheckBoxes[3] = (CheckBox) findViewById(ViewIds.levelCheckBox4);
        levelCheckBoxes[4] = (CheckBox) findViewById(ViewIds.levelCheckBox5);
        for (int i = 0; i < 5; i = i + 1) {
            levelCheckBoxes[i].setOnClickListener(this);
        }
        selectedLevelBox = levelCheckBoxes[0];
    }
}
