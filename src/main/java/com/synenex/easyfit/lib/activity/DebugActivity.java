/*
 * Provides a debug screen whose buttons read and overwrite stored day records, user settings and
 * calibration values, and start maintenance jobs on the database. onCreate takes the shared cache,
 * settings and database objects from MainApp, fills the labels and fields from them, and routes
 * every button to the single onClick, which picks the action by comparing the clicked view with
 * each stored button. Day changes go through a Rank that is edited, recalculated where its level
 * or calibration changes, and written back with updateRank, while settings changes end with
 * save(). The calibration fields are persisted only by the done button, which closes the screen
 * only when saveCalibration succeeds.
 */
package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.ui.ChoiceDialog;
import com.synenex.easyfit.lib.ui.ResourceMapper;
import com.synenex.easyfit.lib.calibration.CalibrationManager;
import com.synenex.easyfit.lib.calc.DoseLevels;
import com.synenex.easyfit.lib.data.CalorieDatabase;
import com.synenex.easyfit.lib.data.ProgressSummary;
import com.synenex.easyfit.lib.data.Rank;
import com.synenex.easyfit.lib.data.RefreshTask;
import com.synenex.easyfit.lib.data.Sample;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.debug.DebugHistoryTask;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.export.ExportTask;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.lib.sensor.SampleTracker;
import com.synenex.easyfit.util.DisplayHelper;
import com.synenex.easyfit.util.NumberFormatter;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The activity is its own click listener, so all buttons share one handler; views are looked up
 * once in onCreate and matched by reference in onClick.
 */
public class DebugActivity extends Activity implements View.OnClickListener {
   private Button btnHoursToAchievement;
   private Button btnLevelUp;
   private Button btnLevelDown;
   private Button btnRunDataTask;
   private Button btnGenerateHistory;
   private Button btnVerifyDb;
   private Button btnDumpDb;
   private Button btnCheckDb;
   private EditText editRowId;
   private Button btnDeleteRankRow;
   private Button btnDeleteSampleRow;
   private EditText editOffsetDays;
   private EditText editOffsetPoints;
   private Button btnAddDaySample;
   private Button btnDumpToday;
   private Button btnToggleCalibration;
   private Button btnToggleLogging;
   private Button btnRunExport;
   private Button btnToggleFullApp;
   private Button btnToggleTicket;
   private EditText editTicketId;
   private EditText editTicketCode;

   /**
    * True from the tap that starts RefreshTask until onDataGenerated runs; while it is set,
    * further taps only show a toast.
    */
   private boolean dataGenerating;
   /**
    * Set by the first history tap and cleared only in onCreate, so later taps on the same instance
    * do nothing.
    */
   private boolean historyGenerating;

   /**
    * Shared objects taken from MainApp in onCreate; edits made through them are stored with
    * updateRank or save().
    */
   private ProgressSummary dayStore;
   private UserSettings fitBank;
   private CalorieDatabase database;

   /**
    * Null until the first popup tap; setupPopupDialog replaces it with a new dialog on every popup
    * tap.
    */
   private ChoiceDialog popupDialog;
   /**
    * Four fields each, filled by index in onCreate and read back in the same order by
    * readCalibrationValues, so the array order fixes the order of the stored values.
    */
   private EditText[] limitEdits;
   private EditText[] ratioEdits;
   private Button btnDone;
   private Button btnResetCalibration;
   private TextView saldoText;
   private TextView debugSaldoText;
   private TextView pointsText;
   private TextView fitBankText;
   private EditText editSaldo;
   private Button btnSetTodaySaldo;
   private Button btnSetYesterdaySaldo;
   private EditText editDebugSaldo;
   private Button btnSetDebugSaldo;
   private EditText editTrophies;
   private Button btnSetTrophies;
   private Button btnFitBankLogic;
   private Button btnResetFitBank;
   private Button btnLevelUpPopup;
   private Button btnLevelDownPopup;
   private Button btnStreakPopup;
   private Button btnNoStreakPopup;
   private EditText editHours;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     // Registers this instance with MainApp; onDestroy sets it back to null.
     MainApp.instance.setDebugActivity(this);

     // Full screen is requested only when the display is not in portrait.
     boolean isLandscape = !DisplayHelper.isPortrait(this);
     DisplayHelper.setFullScreen(this, isLandscape);

     setContentView(LayoutIds.debug_activity);
     dayStore = MainApp.instance.getCacheData();
     fitBank = MainApp.instance.getSettings();
     database = MainApp.instance.getDatabase();
     popupDialog = null;

     limitEdits = new EditText[4];
     limitEdits[0] = (EditText) findViewById(ViewIds.debug_limit_edit_0);
     limitEdits[1] = (EditText) findViewById(ViewIds.debug_limit_edit_1);
     limitEdits[2] = (EditText) findViewById(ViewIds.debug_limit_edit_2);
     limitEdits[3] = (EditText) findViewById(ViewIds.debug_limit_edit_3);
     ratioEdits = new EditText[4];
     ratioEdits[0] = (EditText) findViewById(ViewIds.debug_ratio_edit_0);
     ratioEdits[1] = (EditText) findViewById(ViewIds.debug_ratio_edit_1);
     ratioEdits[2] = (EditText) findViewById(ViewIds.debug_ratio_edit_2);
     ratioEdits[3] = (EditText) findViewById(ViewIds.debug_ratio_edit_3);

     // Keeps the keyboard hidden when the screen opens, even though it holds many edit fields.
     getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

     saldoText = (TextView) findViewById(ViewIds.debug_today_saldo_text);
     // The saldo shown is the newest day's correction value; the same number also seeds editSaldo
     // below.
     saldoText.setText(Integer.toString(dayStore.getNewestDay().getCorrection()));

     debugSaldoText = (TextView) findViewById(ViewIds.debug_dbg_saldo_text);
     debugSaldoText.setText(Integer.toString(fitBank.getDebugSaldo()));

     pointsText = (TextView) findViewById(ViewIds.debug_points_text);
     ProgressSummary summary = MainApp.instance.getCacheData();
     String format = getString(StringIds.points_format);
     // SIGN becomes "+" only for positive points and PTS becomes the number, so if the format
     // reads SIGNPTS, 12 shows as +12, 0 as 0 and -5 as -5, the minus coming from
     // Integer.toString.
     int points = summary.getNewestDay().getStep();
     // positive values get an explicit plus sign
     pointsText.setText((points > 0 ? format.replace("SIGN", "+") : format.replace("SIGN", ""))
         .replace("PTS", Integer.toString(points)));

     fitBankText = (TextView) findViewById(ViewIds.debug_fit_bank_text);
     // Seven settings values joined by commas in a fixed order: level up, level down, trophies
     // changed, new level pending, popup due, the show-again popup value and the last trophy week.
     fitBankText.setText(Boolean.toString(fitBank.isLevelUp()) + ", "
         + Boolean.toString(fitBank.isLevelDown()) + ", "
         + Boolean.toString(fitBank.isTrophiesChanged()) + ", "
         + Boolean.toString(fitBank.isNewLevelPending()) + ", "
         + fitBank.isPopupDue() + ", "
         + fitBank.getShowAgainLevelPopup() + ", "
         + Integer.toString(fitBank.getLastTrophyWeek()));

     editSaldo = (EditText) findViewById(ViewIds.debug_saldo_edit);
     editSaldo.setText(Integer.toString(dayStore.getNewestDay().getCorrection()));

     editDebugSaldo = (EditText) findViewById(ViewIds.debug_dbg_saldo_edit);
     editDebugSaldo.setText(Integer.toString(fitBank.getDebugSaldo()));

     editTrophies = (EditText) findViewById(ViewIds.debug_trophies_edit);
     editTrophies.setText(Integer.toString(fitBank.getDebugTrophies()));

     editHours = (EditText) findViewById(ViewIds.debug_hours_edit);
     // Preloads the expiry offset hours that the hours button writes back.
     editHours.setText(Integer.toString(fitBank.getExpiryOffsetHours()));

     editRowId = (EditText) findViewById(ViewIds.debug_correction_edit);

     editOffsetDays = (EditText) findViewById(ViewIds.debug_offset_days_edit);
     editOffsetPoints = (EditText) findViewById(ViewIds.debug_offset_points_edit);

     editTicketId = (EditText) findViewById(ViewIds.debug_ticket_id_edit);
     // The two ticket fields start from the settings' coupons and username values; the ticket
     // toggle sends their current text to activateTicket.
     editTicketId.setText(fitBank.getCoupons());
     editTicketCode = (EditText) findViewById(ViewIds.debug_ticket_code_edit);
     editTicketCode.setText(fitBank.getUsername());

     btnDone = (Button) findViewById(ViewIds.debug_done_button);
     btnResetCalibration = (Button) findViewById(ViewIds.debug_reset_calibration_button);
     btnSetTodaySaldo = (Button) findViewById(ViewIds.debug_today_saldo_button);
     btnSetYesterdaySaldo = (Button) findViewById(ViewIds.debug_yesterday_saldo_button);
     btnSetDebugSaldo = (Button) findViewById(ViewIds.debug_dbg_saldo_button);
     btnSetTrophies = (Button) findViewById(ViewIds.debug_trophies_button);
     btnFitBankLogic = (Button) findViewById(ViewIds.debug_fit_bank_logic_button);
     btnResetFitBank = (Button) findViewById(ViewIds.debug_reset_fit_bank_button);
     // These four popup buttons are found by ids with other names; what each button does is set
     // only by its branch in onClick.
     btnLevelUpPopup = (Button) findViewById(ViewIds.debug_next_day_button);
     btnLevelDownPopup = (Button) findViewById(ViewIds.debug_previous_day_button);
     btnStreakPopup = (Button) findViewById(ViewIds.debug_shift_forward_button);
     btnNoStreakPopup = (Button) findViewById(ViewIds.debug_reset_day_button);
     btnHoursToAchievement = (Button) findViewById(ViewIds.debug_hours_button);
     btnLevelUp = (Button) findViewById(ViewIds.debug_level_up_button);
     btnLevelDown = (Button) findViewById(ViewIds.debug_level_down_button);
     btnRunDataTask = (Button) findViewById(ViewIds.debug_data_task_button);
     btnGenerateHistory = (Button) findViewById(ViewIds.debug_history_button);
     btnVerifyDb = (Button) findViewById(ViewIds.debug_verify_db_button);
     btnDumpDb = (Button) findViewById(ViewIds.debug_dump_db_button);
     btnCheckDb = (Button) findViewById(ViewIds.debug_check_db_button);
     btnDeleteRankRow = (Button) findViewById(ViewIds.debug_add_correction_button);
     btnDeleteSampleRow = (Button) findViewById(ViewIds.debug_subtract_correction_button);
     btnAddDaySample = (Button) findViewById(ViewIds.debug_add_days_button);
     btnDumpToday = (Button) findViewById(ViewIds.debug_dump_today_button);
     btnToggleCalibration = (Button) findViewById(ViewIds.debug_calibration_button);
     btnToggleLogging = (Button) findViewById(ViewIds.debug_app_action_button);
     btnRunExport = (Button) findViewById(ViewIds.debug_export_button);
     btnToggleFullApp = (Button) findViewById(ViewIds.debug_full_app_button);
     btnToggleTicket = (Button) findViewById(ViewIds.debug_ticket_button);
     // Every button gets this activity as listener, so every click arrives in onClick.
     btnDone.setOnClickListener(this);
     btnResetCalibration.setOnClickListener(this);
     btnSetTodaySaldo.setOnClickListener(this);
     btnSetYesterdaySaldo.setOnClickListener(this);
     btnSetDebugSaldo.setOnClickListener(this);
     btnSetTrophies.setOnClickListener(this);
     btnFitBankLogic.setOnClickListener(this);
     btnResetFitBank.setOnClickListener(this);
     btnLevelUpPopup.setOnClickListener(this);
     btnLevelDownPopup.setOnClickListener(this);
     btnStreakPopup.setOnClickListener(this);
     btnNoStreakPopup.setOnClickListener(this);
     btnHoursToAchievement.setOnClickListener(this);
     btnLevelUp.setOnClickListener(this);
     btnLevelDown.setOnClickListener(this);
     btnRunDataTask.setOnClickListener(this);
     btnGenerateHistory.setOnClickListener(this);
     btnVerifyDb.setOnClickListener(this);
     btnDumpDb.setOnClickListener(this);
     btnCheckDb.setOnClickListener(this);
     btnDeleteRankRow.setOnClickListener(this);
     btnDeleteSampleRow.setOnClickListener(this);
     btnAddDaySample.setOnClickListener(this);
     btnDumpToday.setOnClickListener(this);
     btnToggleCalibration.setOnClickListener(this);
     btnToggleLogging.setOnClickListener(this);
     btnRunExport.setOnClickListener(this);
     btnToggleFullApp.setOnClickListener(this);
     btnToggleTicket.setOnClickListener(this);

     // The toggle label mirrors CalibrationActivity.isLocked, a static flag shared with that
     // activity, so it is set here as well as on each toggle.
     if (CalibrationActivity.isLocked) {
       btnToggleCalibration.setText("Disable Calibration");
     }

     // Both arrays are read at indices 0 to 3, so the calibration manager and the newest rank must
     // each supply at least four values.
     double[] limits = MainApp.instance.getCalibrationManager().getLimitValues();
     limitEdits[0].setText(NumberFormatter.formatTwoDecimals(limits[0]));
     limitEdits[1].setText(NumberFormatter.formatTwoDecimals(limits[1]));
     limitEdits[2].setText(NumberFormatter.formatTwoDecimals(limits[2]));
     limitEdits[3].setText(NumberFormatter.formatTwoDecimals(limits[3]));

     double[] ratios = database.getNewestRank(false).getCalibrationValues();
     ratioEdits[0].setText(NumberFormatter.formatTwoDecimals(ratios[0]));
     ratioEdits[1].setText(NumberFormatter.formatTwoDecimals(ratios[1]));
     ratioEdits[2].setText(NumberFormatter.formatTwoDecimals(ratios[2]));
     ratioEdits[3].setText(NumberFormatter.formatTwoDecimals(ratios[3]));

     // Both job guards start cleared for each new instance.
     dataGenerating = false;
     historyGenerating = false;
   }

   @Override
   public void onResume() {
     // Flag 16 is true only while this screen is resumed; pause, stop and destroy all clear it, so
     // any way of leaving resets it.
     MainApp.instance.setFlag(16, true);
     super.onResume();
   }

   @Override
   public void onPause() {
     MainApp.instance.setFlag(16, false);
     super.onPause();
   }

   @Override
   public void onStop() {
     MainApp.instance.setFlag(16, false);
     super.onStop();
   }

   @Override
   public void onDestroy() {
     MainApp.instance.setFlag(16, false);
     // Undoes the registration made in onCreate.
     MainApp.instance.setDebugActivity(null);
     super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
     // The superclass runs for every key, but its result is ignored and this method alone decides
     // the return value.
     super.onKeyDown(keyCode, event);
     // only the back key is handled
     if (keyCode != KeyEvent.KEYCODE_BACK) {
       return false;
     }

     // Back does not finish this activity; FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
     // TabActivity in the task forward instead of stacking a new one, and the widget refresh is
     // asked for with 1000.
     Intent intent = new Intent(MainApp.instance, TabActivity.class);
     intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
     startActivity(intent);
     MainApp.instance.getWidgetUpdater().refreshAfterChange(1000);
     // Returning true consumes the key, so the default back handling that would finish the
     // activity is skipped.
     return true;
   }

   @Override
   public void onClick(View v) {
     if (v == btnDone) {
       // Calibration fields are stored only here; when saving fails the screen stays open so the
       // values can be corrected.
       if (saveCalibration()) {
         finish();
       } else {
         Toast.makeText(this, getString(StringIds.calibration_save_failed), Toast.LENGTH_LONG).show();
       }
     } else if (v == btnResetCalibration) {
       // Only refills the fields with default limits and ratios; nothing is stored until the done
       // button succeeds.
       limitEdits[0].setText("0.2");
       limitEdits[1].setText("1.00");
       limitEdits[2].setText("4.50");
       limitEdits[3].setText("8.00");
       ratioEdits[0].setText("1.2");
       ratioEdits[1].setText("1.4");
       ratioEdits[2].setText("1.55");
       ratioEdits[3].setText("1.75");
     } else if (v == btnSetTodaySaldo) {
       // readInt turns empty or non-numeric text into 0 and writes 0 back, so a bad entry sets
       // today's saldo to 0.
       int saldo = readInt(editSaldo);
       saldoText.setText(Integer.toString(saldo));

       Rank rank = dayStore.getNewestDay();
       rank.setCorrection(saldo);
       MainApp.instance.getDatabase().updateRank(rank);

       Toast.makeText(this, "Today's saldo set", Toast.LENGTH_SHORT).show();
     } else if (v == btnSetYesterdaySaldo) {
       // Calendar.add with DAY_OF_YEAR rolls over year ends, so stepping back from day 1 of a year
       // gives the last day of the previous year for findRank.
       Rank yesterday = new Rank(dayStore.getNewestDay());
       GregorianCalendar cal = yesterday.getCalendar();
       cal.add(Calendar.DAY_OF_YEAR, -1);

       Rank rank = database.findRank(cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));
       // isValid tells whether findRank found a stored day; only a stored day is changed, and the
       // today label is left as it was even though editSaldo supplies the value.
       if (rank.isValid()) {
         int saldo = readInt(editSaldo);
         rank.setCorrection(saldo);
         MainApp.instance.getDatabase().updateRank(rank);

         Toast.makeText(this, "Yesterday's saldo set", Toast.LENGTH_SHORT).show();
       } else {
         Toast.makeText(this, "Yesterday does not exist", Toast.LENGTH_SHORT).show();
       }
     } else if (v == btnSetDebugSaldo) {
       int value = readInt(editDebugSaldo);
       debugSaldoText.setText(Integer.toString(value));
       // Updates the label and the setting together, then saves so the value survives a restart.
       fitBank.setDebugSaldo(value);
       fitBank.save();

       Toast.makeText(this, "Debug saldo set", Toast.LENGTH_SHORT).show();
     } else if (v == btnSetTrophies) {
       int trophies = readInt(editTrophies);
       fitBank.setDebugTrophies(trophies);
       fitBank.save();

       Toast.makeText(this, "Debug trophies set", Toast.LENGTH_SHORT).show();
     } else if (v == btnFitBankLogic) {
       // Only calls acceptLevel(true); unlike the other settings buttons there is no save() here.
       fitBank.acceptLevel(true);
       Toast
           .makeText(this, "Fit bank logic for level up/down and new trophies run within next 20s",
               Toast.LENGTH_SHORT).show();
     } else if (v == btnResetFitBank) {
       // Resets every level and trophy related setting and calls save() once at the end, so the
       // changes are stored together.
       fitBank.acceptLevel(false);
       fitBank.setLevelUp(false);
       fitBank.setLevelDown(false);
       fitBank.setNewLevelPending(false);
       fitBank.clearShowAgainLevelPopup();
       fitBank.setTrophiesChanged(false);
       fitBank.setLastTrophyWeek(-500);
       fitBank.setDebugSaldo(0);
       fitBank.setDebugTrophies(0);
       fitBank.save();

       Toast.makeText(this, "All fit bank related parameters set to defaults", Toast.LENGTH_SHORT)
           .show();
     } else if (v == btnLevelUpPopup) {
       // Builds a fresh dialog in mode 1 and shows the icon and label for the level one above the
       // newest day's, e.g. level 3 shows level 4, without changing the stored level.
       setupPopupDialog(1);
       int level = dayStore.getNewestDay().getLevel() + 1;
       popupDialog.setIcon(ResourceMapper.getLevelIcon(level));
       popupDialog.setMessage(ResourceMapper.getLevelLabel(level));
       popupDialog.show();
     } else if (v == btnLevelDownPopup) {
       // Same as the level up popup with mode -1 and the level one below, e.g. level 3 shows level
       // 2.
       setupPopupDialog(-1);
       int level = dayStore.getNewestDay().getLevel() - 1;
       popupDialog.setIcon(ResourceMapper.getLevelIcon(level));
       popupDialog.setMessage(ResourceMapper.getLevelLabel(level));
       popupDialog.show();
     } else if (v == btnStreakPopup) {
       setupPopupDialog(3);
       int level = dayStore.getNewestDay().getLevel();
       // The count is real streak weeks plus debug trophies, so 2 weeks and 3 debug trophies look
       // up the icon and label for 5.
       int trophies = dayStore.getStreakWeeks() + fitBank.getDebugTrophies();
       popupDialog.setIcon(ResourceMapper.getGridIcon(level, trophies));
       popupDialog.setMessage(ResourceMapper.getTypeLabel(trophies));
       popupDialog.show();
     } else if (v == btnNoStreakPopup) {
       // Uses mode 4 and a trophy count of 0 for both the icon and the label.
       setupPopupDialog(4);
       int level = dayStore.getNewestDay().getLevel();
       popupDialog.setIcon(ResourceMapper.getGridIcon(level, 0));
       popupDialog.setMessage(ResourceMapper.getTypeLabel(0));
       popupDialog.show();
     } else if (v == btnHoursToAchievement) {
       int hours = readInt(editHours);
       // The value from editHours is stored and saved at once; no label shows it.
       fitBank.setExpiryOffsetHours(hours);
       fitBank.save();

       Toast.makeText(this, "Hours to next achievement dialog set", Toast.LENGTH_SHORT).show();
     } else if (v == btnLevelUp) {
       Rank rank = dayStore.getNewestDay();
       // increaseLevel returns false at the top level and then nothing changes; on success the
       // level up flag is set first so that the save() in applyLevelChange stores it too.
       if (rank.increaseLevel()) {
         fitBank.setLevelUp(true);
         applyLevelChange(rank);
         Toast.makeText(this, "Level up", Toast.LENGTH_SHORT).show();
       } else {
         Toast.makeText(this, "Maximum level already reached", Toast.LENGTH_SHORT).show();
       }
     } else if (v == btnLevelDown) {
       Rank rank = dayStore.getNewestDay();
       // Mirrors the level up branch: decreaseLevel returns false at the bottom level, otherwise
       // the level down flag is set before applyLevelChange saves.
       if (rank.decreaseLevel()) {
         fitBank.setLevelDown(true);
         applyLevelChange(rank);
         Toast.makeText(this, "Level down", Toast.LENGTH_SHORT).show();
       } else {
         Toast.makeText(this, "Minimum level already reached", Toast.LENGTH_SHORT).show();
       }
     } else if (v == btnRunDataTask) {
       // The guard stops a second RefreshTask while one is still running.
       if (dataGenerating) {
         Toast.makeText(this, getString(StringIds.data_generation_running), Toast.LENGTH_LONG).show();
       } else {
         dataGenerating = true;
         RefreshTask worker = new RefreshTask();
         // execute returns at once; the flag stays set until onDataGenerated runs.
         worker.execute(new Void[0]);
         Toast.makeText(this, getString(StringIds.data_generation_started), Toast.LENGTH_SHORT).show();
       }
     } else if (v == btnGenerateHistory) {
       // A tap while the flag is set is ignored without any toast.
       if (!historyGenerating) {
         historyGenerating = true;
         DebugHistoryTask worker = new DebugHistoryTask();
         worker.execute(new Void[0]);
         Toast.makeText(MainApp.instance, "Debug: generating 6 days of history",
             Toast.LENGTH_LONG).show();
       }
     } else if (v == btnVerifyDb) {
       Toast.makeText(this, "Verifying next two days in DB...", Toast.LENGTH_SHORT).show();

       // fillGaps gets 2, the rate computed from the newest day's level and flags, and the user's
       // metabolic rate, and runs before the done toast is queued.
       double bonusBmr = MainApp.instance
           .computeRate(dayStore.getNewestDay().getLevel(), dayStore.getNewestDay().getFlags());
       database.fillGaps(2, bonusBmr, fitBank.getMetabolicRate());

       Toast.makeText(this, "Verify done", Toast.LENGTH_LONG).show();
     } else if (v == btnDumpDb) {
       Toast.makeText(this, "Dumping DB into LogCat...", Toast.LENGTH_SHORT).show();
       // checkLookup runs synchronously between the two toasts.
       database.checkLookup();
       Toast.makeText(this, "Dump done", Toast.LENGTH_LONG).show();
     } else if (v == btnCheckDb) {
       Toast.makeText(this, "Checking DB...", Toast.LENGTH_SHORT).show();

       // An empty string from checkIntegrity means no problem was found; any other text is logged
       // and shown in a dialog.
       String message = database.checkIntegrity();
       if (message.length() == 0) {
         Toast.makeText(this, "Check done: DB is ok", Toast.LENGTH_SHORT).show();
       } else {
         DebugLog.log(message);
         AlertDialog.Builder dialog = new AlertDialog.Builder(this);
         dialog.setTitle("Check DB");
         dialog.setMessage(message);
         dialog.setPositiveButton("OK", new DebugDialogClickListener(this));
         dialog.show();
       }
     } else if (v == btnDeleteRankRow) {
       // Both delete buttons read the same field and differ only in the boolean passed.
       int value = readInt(editRowId);
       // readInt yields 0 for an empty field, so an empty entry still calls deleteRow with 0.
       database.deleteRow(true, value);
     } else if (v == btnDeleteSampleRow) {
       int value = readInt(editRowId);
       database.deleteRow(false, value);
     } else if (v == btnAddDaySample) {
       // The target day is the newest stored day shifted by the offset, so 0 adds to the newest
       // day and -3 to the day three days earlier.
       int offset = readInt(editOffsetDays);
       int points = readInt(editOffsetPoints);

       GregorianCalendar cal = database.getNewestRank(false).getCalendar();
       cal.add(Calendar.DAY_OF_YEAR, offset);

       Rank rank = database.findRank(cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));
       // A missing day is built with level 1, zero saldo and points, the user's metabolic rate and
       // the default ratios, recalculated with recalculateWith(points), marked valid and stored.
       if (!rank.isValid()) {
         // Read before the new day is added, so this is the day that was oldest until now.
         Rank oldest = database.getOldestRank(false);

         rank.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));
         rank.setLevel(1);
         rank.setCorrection(0);
         rank.setStep(0);
         rank.setBmr(fitBank.getMetabolicRate());
         rank.setCalibration("1.2;1.4;1.55;1.75;");
         rank.removeFlags(Rank.FLAG_NEW);
         rank.addFlags(Rank.FLAG_UPGRADED);
         rank.recalculateWith(points);
         rank.markValid();
         database.addRank(rank);

         // If the new day lies right before the previous oldest, that day is recalculated and
         // stored; e.g. oldest day 98 and new day 97 give 97 + 1 = 98, a match, while a day added
         // with a gap leaves it unchanged.
         cal.add(Calendar.DAY_OF_YEAR, 1);
         if (cal.compareTo(oldest.getCalendar()) == 0) {
           oldest.recalculate();
           database.updateRank(oldest);
         }
       }

       // The sample is added in both cases, to the day found or the one just created, with the
       // entered points as its first value.
       Sample sample = new Sample(points, 45, 0, 0, 0, 0);
       sample.markValid();
       database.addSample(rank, sample);
     } else if (v == btnDumpToday) {
       Rank rank = database.getNewestRank(false);
       // All samples of the newest day are merged into one so their totals can be logged below.
       Sample[] samples = database.getDaySamples(rank.getYear(), rank.getDayOfYear());

       Sample joined = new Sample();
       joined.merge(samples);

       double bmr = rank.getBmr();
       DoseLevels levels = new DoseLevels();
       // The day's targets come from fillLevels. The oldest day uses dayStore.getOldestSampleIndex(), and
       // every other day uses 1.
       if (rank.compareTo(database.getOldestRank(false)) != 0) {
         levels.fillLevels(rank, false, 1);
       } else {
         levels.fillLevels(rank, true, dayStore.getOldestSampleIndex());
       }

       DebugLog.log("=== TODAY ===");
       DebugLog.log(
           "Date = " + rank.getYear() + "-" + rank.getMonth() + "-" + rank.getDayOfMonth() + " & w"
               + rank.getWeek() + ", " + rank.getWeekday());
       DebugLog.log("Calibration = " + rank.getCalibration());
       // The log reads levels[0] to levels[6], so fillLevels must leave at least seven entries.
       DebugLog.log(
           "Targets = (" + levels.levels[0] + ", " + levels.levels[1] + ",) " + levels.levels[2]
               + ", " + levels.levels[3] + ", " + levels.levels[4] + ", " + levels.levels[5] + " ("
               + ", " + levels.levels[6] + ")");
       DebugLog.log("Bmr = " + bmr);
       DebugLog.log("Target = " + rank.getTarget());
       DebugLog.log("Level, saldo, points & dbg pts = " + rank.getLevel() + ", "
           + rank.getCorrection() + ", " + rank.getStep() + ", " + fitBank.getDebugSaldo());
       DebugLog.log("Falgs = " + rank.getFlags());
       DebugLog.log("");
       DebugLog.log("=== SAMPLES ===");
       DebugLog.log("total = " + joined.getTotal());
       DebugLog.log("very low = " + joined.getVlow());
       DebugLog.log("count = " + samples.length);
       DebugLog.log("=== USER DATA ===");
       DebugLog.log("LevelUp, LevelDown, TrophiesChanged = " + fitBank.isLevelUp() + ", "
           + fitBank.isLevelDown() + ", " + fitBank.isTrophiesChanged());
       DebugLog.log("New level pending = " + fitBank.isNewLevelPending());
       DebugLog.log("New level wait for week to elapse = " + fitBank.isPopupDue());
       DebugLog.log("Last trophy week = " + fitBank.getLastTrophyWeek());
       DebugLog.log("===");
     } else if (v == btnToggleCalibration) {
       // Flips the shared static flag and sets the label to match, the same rule onCreate uses.
       CalibrationActivity.isLocked = !CalibrationActivity.isLocked;
       if (CalibrationActivity.isLocked) {
         btnToggleCalibration.setText("Disable Calibration");
       } else {
         btnToggleCalibration.setText("Enable Calibration");
       }
     } else if (v == btnToggleLogging) {
       MainApp.instance.toggleLogging();
     } else if (v == btnRunExport) {
       DebugLog.log("export started");
       ExportTask exporter = new ExportTask();
       // export() is called directly rather than through execute as the other tasks are, and the
       // two log lines bracket that call.
       exporter.export();
       DebugLog.log("export done");
     } else if (v == btnToggleFullApp) {
       boolean newValue = !MainApp.instance.isFullApp();
       MainApp.instance.setFullApp(newValue);
       Toast.makeText(this, "FullApp: " + String.valueOf(newValue), Toast.LENGTH_LONG).show();
     } else if (v == btnToggleTicket) {
       // Deactivation passes empty strings; activation uses the two ticket fields. The settings
       // screen is refreshed and the toast reads isTicketActive again, so it shows the state after
       // the call.
       if (fitBank.isTicketActive()) {
         fitBank.activateTicket(false, "", "", "");
       } else {
         fitBank.activateTicket(true, editTicketId.getText().toString(),
             editTicketCode.getText().toString(), "");
       }
       MainApp.instance.getSettingsActivity().refresh();
       Toast.makeText(this, "Ticket active: " + String.valueOf(fitBank.isTicketActive()),
           Toast.LENGTH_LONG).show();
     } else {
       // Reached for any view passed to onClick that is none of the stored buttons.
       Toast.makeText(this, "Unknown onClick event", Toast.LENGTH_LONG).show();
     }
   }

   /**
    * Clears the guard set by the data task button so another run can start; nothing in this class
    * calls it.
    */
   public final void onDataGenerated() {
     dataGenerating = false;
     Toast.makeText(this, getString(StringIds.data_generation_done), Toast.LENGTH_LONG).show();
   }

   private boolean saveCalibration() {
     // Stays false unless every step in the try block completes.
     boolean ok = false;
     CalibrationManager calibrationManager = MainApp.instance.getCalibrationManager();
     SampleTracker tracker = MainApp.instance.getSensorData();

     try {
       // Limits are stored and handed to the sensor tracker before the ratio fields are parsed, so
       // a bad ratio field leaves the new limits in effect while the method returns false.
       calibrationManager.setSavedLimits(readCalibrationValues(limitEdits));
       // The tracker receives the manager's limit values as read after the set call.
       tracker.setThresholds(calibrationManager.getLimitValues());

       Rank rank = database.getNewestRank(false);
       rank.setCalibration(readCalibrationValues(ratioEdits));
       // The newest day is recalculated with dayStore.getOldestSampleIndex() only when it is also the oldest
       // day, that is when a single day exists. Otherwise the plain recalculate() is used.
       // btnDumpToday branches the same way for fillLevels.
       if (rank.compareTo(database.getOldestRank(false)) != 0) {
         rank.recalculate();
       } else {
         rank.recalculateWith(dayStore.getOldestSampleIndex());
       }
       // Stores the recalculated newest day only after both calibration strings were built.
       database.updateRank(rank);

       ok = true;
     } catch (NumberFormatException e) {
       DebugLog.log("CalibrationActivity failed to save data: " + e.toString());
       e.printStackTrace();
     }

     return ok;
   }

   private void setupPopupDialog(int mode) {
     // Each call builds a new dialog; the mode alone selects the selection, title, button text and
     // radio options through ResourceMapper.
     popupDialog = new ChoiceDialog(this, this);
     popupDialog.setSelection(mode);
     popupDialog.setTitle(ResourceMapper.getDirectionLabel(mode));
     popupDialog.setButtonText(ResourceMapper.getTrendLabel(mode));
     popupDialog.setRadioOptions(ResourceMapper.isLevelChange(mode), ResourceMapper.getSignBadge(mode),
         ResourceMapper.getSignLabel(mode));
   }

   private void applyLevelChange(Rank rank) {
     // isNewestFirstDay picks between the two recalculation paths, the same choice saveCalibration
     // makes by comparing the newest and oldest ranks.
     if (!dayStore.isNewestFirstDay()) {
       rank.recalculate();
     } else {
       rank.recalculateWith(dayStore.getOldestSampleIndex());
     }
     // The rank is stored first; the pending flag and expiry stamp are then saved together with
     // any flag the caller set just before.
     database.updateRank(rank);

     fitBank.setNewLevelPending(true);
     fitBank.setExpiryStamp();
     fitBank.save();
   }

   /**
    * Empty input is written back into the field as "0" and read as 0, so the screen shows the
    * value that was used. Any other text that is not an int, such as "1.5" or "-", is treated
    * the same way.
    */
   private static int readInt(EditText edit) {
     // Surrounding spaces also make parseInt fail, so " 5" is read as 0.
     String value = edit.getText().toString();
     if (value.length() == 0) {
       edit.setText("0");
       value = "0";
     }
     try {
       return Integer.parseInt(value);
     } catch (NumberFormatException e) {
       edit.setText("0");
       return 0;
     }
   }

   private static String readCalibrationValues(EditText[] inputs) {
     // Each field is formatted by formatTwoDecimals and followed by ";", so four fields give four
     // values each ending in ";"; the first field that fails to parse throws before anything is
     // returned.
     String calibration = "";
     // Fields are read in array order, index 0 first.
     for (EditText input : inputs) {
       double value = Double.parseDouble(input.getText().toString());
       calibration = calibration + NumberFormatter.formatTwoDecimals(value);
       calibration = calibration + ";";
     }
     return calibration;
   }
}
