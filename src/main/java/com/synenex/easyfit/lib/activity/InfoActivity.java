/*
 * Shows a static info screen made of HTML string resources, which loadHtmlString renders into
 * styled text for twenty-seven info views, three free-version texts and one extra text. onCreate
 * registers the activity with the shared MainApp instance, and onDestroy clears that registration.
 * While resumed it keeps flag 256 set on MainApp; onPause, onStop and onDestroy clear it. In the
 * full app the free-version views and texts are hidden; otherwise only those texts are filled. On
 * a first launch, resuming posts a ShowInfoDialog one second later, and the back key also starts
 * TabActivity.
 */
package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.DisplayHelper;

public class InfoActivity extends Activity {

    /**
     * Dismissed and cleared in onDestroy when non-null, so no dialog window outlives the activity;
     * onCreate leaves it null.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with setInfoActivity(null) in onDestroy, so MainApp holds this activity only
        // between creation and destruction.
        MainApp.instance.setInfoActivity(this);
        // The argument is true only when the device is not in portrait, so the screen goes full
        // screen in landscape.
        DisplayHelper.setFullScreen(this, !DisplayHelper.isPortrait(this));
        setContentView(LayoutIds.info);

        ((TextView) findViewById(ViewIds.infoText1)).setText(loadHtmlString(StringIds.infoHtml1));
        ((TextView) findViewById(ViewIds.infoText2)).setText(loadHtmlString(StringIds.infoHtml2));
        ((TextView) findViewById(ViewIds.infoText3)).setText(loadHtmlString(StringIds.infoHtml3));
        ((TextView) findViewById(ViewIds.infoText4)).setText(loadHtmlString(StringIds.infoHtml4));
        ((TextView) findViewById(ViewIds.infoText5)).setText(loadHtmlString(StringIds.infoHtml5));
        ((TextView) findViewById(ViewIds.infoText6)).setText(loadHtmlString(StringIds.infoHtml6));
        ((TextView) findViewById(ViewIds.infoText7)).setText(loadHtmlString(StringIds.infoHtml7));
        ((TextView) findViewById(ViewIds.infoText8)).setText(loadHtmlString(StringIds.infoHtml8));
        ((TextView) findViewById(ViewIds.infoText9)).setText(loadHtmlString(StringIds.infoHtml9));
        ((TextView) findViewById(ViewIds.infoText10)).setText(loadHtmlString(StringIds.infoHtml10));
        ((TextView) findViewById(ViewIds.infoText11)).setText(loadHtmlString(StringIds.infoHtml11));
        ((TextView) findViewById(ViewIds.infoText12)).setText(loadHtmlString(StringIds.infoHtml12));
        ((TextView) findViewById(ViewIds.infoText13)).setText(loadHtmlString(StringIds.infoHtml13));
        ((TextView) findViewById(ViewIds.infoText14)).setText(loadHtmlString(StringIds.infoHtml14));
        ((TextView) findViewById(ViewIds.infoText15)).setText(loadHtmlString(StringIds.infoHtml15));
        ((TextView) findViewById(ViewIds.infoText16)).setText(loadHtmlString(StringIds.infoHtml16));
        ((TextView) findViewById(ViewIds.infoText17)).setText(loadHtmlString(StringIds.infoHtml17));
        ((TextView) findViewById(ViewIds.infoText18)).setText(loadHtmlString(StringIds.infoHtml18));
        ((TextView) findViewById(ViewIds.infoText19)).setText(loadHtmlString(StringIds.infoHtml19));
        ((TextView) findViewById(ViewIds.infoText20)).setText(loadHtmlString(StringIds.infoHtml20));
        ((TextView) findViewById(ViewIds.infoText21)).setText(loadHtmlString(StringIds.infoHtml21));
        ((TextView) findViewById(ViewIds.infoText22)).setText(loadHtmlString(StringIds.infoHtml22));
        ((TextView) findViewById(ViewIds.infoText23)).setText(loadHtmlString(StringIds.infoHtml23));
        ((TextView) findViewById(ViewIds.infoText24)).setText(loadHtmlString(StringIds.infoHtml24));
        ((TextView) findViewById(ViewIds.infoText25)).setText(loadHtmlString(StringIds.infoHtml25));
        ((TextView) findViewById(ViewIds.infoText26)).setText(loadHtmlString(StringIds.infoHtml26));
        ((TextView) findViewById(ViewIds.infoText27)).setText(loadHtmlString(StringIds.infoHtml27));

        // In the full app all seven free-version views and the three free-version texts are set to
        // GONE, so they take no layout space. Otherwise the views keep their layout visibility and
        // only the three texts get their HTML content.
        if (MainApp.instance.isFullApp()) {
            findViewById(ViewIds.freeVersionView1).setVisibility(View.GONE);
            findViewById(ViewIds.freeVersionView2).setVisibility(View.GONE);
            findViewById(ViewIds.freeVersionView3).setVisibility(View.GONE);
            findViewById(ViewIds.freeVersionView4).setVisibility(View.GONE);

            findViewById(ViewIds.freeVersionText1).setVisibility(View.GONE);
            findViewById(ViewIds.freeVersionText2).setVisibility(View.GONE);
            findViewById(ViewIds.freeVersionText3).setVisibility(View.GONE);

            findViewById(ViewIds.freeVersionView5).setVisibility(View.GONE);
            findViewById(ViewIds.freeVersionView6).setVisibility(View.GONE);
            findViewById(ViewIds.freeVersionView7).setVisibility(View.GONE);

        } else {
            ((TextView) findViewById(ViewIds.freeVersionText1)).setText(loadHtmlString(StringIds.freeVersionHtml1));
            ((TextView) findViewById(ViewIds.freeVersionText2)).setText(loadHtmlString(StringIds.freeVersionHtml2));
            ((TextView) findViewById(ViewIds.freeVersionText3)).setText(loadHtmlString(StringIds.freeVersionHtml3));
        }

        ((TextView) findViewById(ViewIds.infoExtraText)).setText(loadHtmlString(StringIds.infoExtraHtml));

        alertDialog = null;
    }

    @Override
    protected void onResume() {
        // The flag is raised before super.onResume and lowered again by each of onPause, onStop
        // and onDestroy, so it is set only while this screen is in the foreground.
        MainApp.instance.setFlag(256, true);
        super.onResume();

        // The check runs on every resume, so while the first-launch setting holds, each return to
        // this screen queues another delayed ShowInfoDialog. The default Handler binds to the
        // looper of the calling main thread and runs the task after 1000 ms.
        if (MainApp.instance.getSettings().isFirstLaunch()) {
            final ShowInfoDialog showInfoDialog = new ShowInfoDialog(this);
            final Handler handler = new Handler();
            handler.postDelayed(showInfoDialog, 1000);
        }
    }

    @Override
    public void onPause() {
        MainApp.instance.setFlag(256, false);
        super.onPause();
    }

    @Override
    public void onStop() {
        MainApp.instance.setFlag(256, false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, while the activity's window still exists.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        MainApp.instance.setFlag(256, false);
        MainApp.instance.setInfoActivity(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // The superclass sees every key, but its result is discarded; this method reports true
        // only for back.
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // During first launch, back also starts TabActivity. Otherwise back does nothing
                // beyond the superclass call.
                if (MainApp.instance.getSettings().isFirstLaunch()) {
                    startActivity(new Intent(this, TabActivity.class));
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Fetches the string resource and parses it as HTML into a Spanned, so tags in the resource
     * become text styling in the TextView. The one-argument Html.fromHtml is the legacy form with
     * default parsing.
     */
    private Spanned loadHtmlString(int resourceId) {
        return Html.fromHtml(getString(resourceId));
    }
}
