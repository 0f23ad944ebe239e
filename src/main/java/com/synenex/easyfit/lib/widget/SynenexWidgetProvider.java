/*
 * Draws the home-screen widget from MainApp's cached ProgressSummary. It shows a level bar sized
 * by the current level, a pointer bitmap rotated by the capped points, two percent labels, and
 * switches between normal and full-screen layouts. onUpdate redraws each requested widget id using
 * the current full-screen setting through the public updateWidget. Subclasses pick the layout and
 * click target by overriding getLayoutId and getClickTargetId.
 */
package com.synenex.easyfit.lib.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.RemoteViews;

import com.synenex.easyfit.lib.DrawableIds;
import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.activity.LaunchActivity;
import com.synenex.easyfit.lib.data.ProgressSummary;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.MainApp;
import com.synenex.easyfit.util.NumberFormatter;

public class SynenexWidgetProvider extends AppWidgetProvider {

    /**
     * Rebuilt from scratch on every updateWidget call, so it holds only the most recent widget's
     * views.
     */
    protected RemoteViews views = null;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        if (MainApp.instance.isDebugMode()) {
            DebugLog.log("Synenex widget created");
        }

        for (int i = 0; i < appWidgetIds.length; ++i) {
            updateWidget(context, appWidgetManager, appWidgetIds[i], MainApp.instance.getSettings().isFullScreenView());
        }
    }

    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean fullScreenView) {
        boolean viewsConfigured = true;
        views = new RemoteViews(context.getPackageName(), getLayoutId());

        if (views == null) {
            viewsConfigured = false;
        }

        if (viewsConfigured) {
            Intent intent = new Intent(context, LaunchActivity.class);
            // REORDER_TO_FRONT brings an existing LaunchActivity forward instead of stacking a new
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);
            views.setOnClickPendingIntent(getClickTargetId(), pendingIntent);
            viewsConfigured = true;
        }

        if (viewsConfigured) {
            ProgressSummary data = MainApp.instance.getCacheData();

            if (data != null) {
                int level = data.getCurrentLevel();

                // Full width is 70 before scaling: level 45 gives round(31.5) = 32, levels of 100
                // or more keep 70, and negative levels give 0.
                int barWidth = 70;

                if (level < 0) {
                    barWidth = 0;
                } else if (level < 100) {
                    double percent = level / 100.0;
                    barWidth = (int) Math.round(barWidth * percent);
                }

                // The height of 35 is scaled the same way below, so the bar keeps its proportions
                // across screen densities.
                barWidth = NumberFormatter.applyScale(barWidth);

                if (barWidth > 0) {
                    Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(MainApp.instance.getResources(),
                            DrawableIds.levelBar), barWidth,
                            NumberFormatter.applyScale(35), true);
                    views.setImageViewBitmap(ViewIds.levelBarImage, bitmap);
                } else {
                    // With a zero width there is no bitmap to scale, so the separate empty-bar
                    // image is shown instead.
                    Bitmap bitmap = BitmapFactory.decodeResource(MainApp.instance.getResources(), DrawableIds.levelBarEmpty);
                    views.setImageViewBitmap(ViewIds.levelBarImage, bitmap);
                }

                // The label shows the raw level, even when the bar width has been clamped.
                views.setTextViewText(ViewIds.levelText, Integer.toString(level) + "%");
            }

            data = MainApp.instance.getCacheData();
            Bitmap pointerOrigin = BitmapFactory.decodeResource(
                    context.getResources(), DrawableIds.pointer);
            Matrix pointerMatrix = new Matrix();

            if (data != null && pointerOrigin != null) {
                int points = data.getCurrentPoints();
                // The pointer's rotation is the capped points minus 90 degrees: 90 gives 0
                // degrees, 0 gives -90 and 180 gives 90.
                int rotateDegrees = data.getCappedPoints() - 90;
                pointerMatrix.postRotate(rotateDegrees);

                Bitmap rotatedPointer = Bitmap.createBitmap(pointerOrigin, 0,
                        0, pointerOrigin.getWidth(), pointerOrigin.getHeight(),
                        pointerMatrix, true);

                views.setImageViewBitmap(ViewIds.pointerImage, rotatedPointer);
                // The label shows the uncapped current points, while the rotation uses the capped
                // value.
                views.setTextViewText(ViewIds.pointsText,
                        Integer.toString(points) + "%");
            }

            if (fullScreenView) {
                views.setViewVisibility(ViewIds.normalModeView, View.INVISIBLE);
                views.setViewVisibility(ViewIds.fullScreenModeView, View.VISIBLE);
            } else {
                views.setViewVisibility(ViewIds.normalModeView, View.VISIBLE);
                views.setViewVisibility(ViewIds.fullScreenModeView, View.INVISIBLE);
            }

            // Nothing reaches the home screen until this call pushes the finished views for this
            // id.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }

    /**
     * Overridden by subclasses so the same drawing code serves other widget layouts.
     */
    protected int getLayoutId() {
        return LayoutIds.widgetLayout;
    }

    protected int getClickTargetId() {
        return ViewIds.widgetClickArea;
    }
}
