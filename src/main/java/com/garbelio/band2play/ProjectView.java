/*
 * Shows a project's bars as a grid of BarView cells in a TableLayout, which getView returns for
 * the caller to place. initBarViews makes one view per bar in project.bars, and reLayoutBarViews
 * spreads them over rows with a fixed number of cells. Tapping a whole bar opens
 * BarSettingsDialog. reDrawBars refreshes chosen cells by bar index.
 */
package com.garbelio.band2play;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;

public class ProjectView {

    Project project;
    Context context;
    TableLayout tableLayout;
    ArrayList<BarView> barViews;

    public ProjectView(Project project, Context context) {
        this.project = project;
        this.context = context;
        tableLayout = null;
        initBarViews();
        reLayoutBarViews(getViewsPerRow());
    }

    public int getViewsPerRow() {
        // A stored value other than 0 is used as is; 0 means the count is worked out from the
        // screen.
        int vpr = Settings.getIntSetting(context, "ViewsPerRow", 0);
        if(vpr == 0) {
            // Automatically recalculate
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Each cell needs at least 250 px and 0.787402 inches. For example, 1080 px at 420
            // xdpi gives 4 by pixels and 3 by physical width, so 3 is used.
            int vprByPixelWidth = (int)((float)size.x / 250.f);
            int vprByPhysicalWidth = (int)((float)size.x / context.getResources().getDisplayMetrics().xdpi / 0.787402f);

            vpr = Math.min(vprByPixelWidth,vprByPhysicalWidth);

            // At least two views per row
            if(vpr < 2)
                vpr = 2;

        }
        return vpr;
    }


    public void reDrawBars(ArrayList<Integer> barsToRedraw) {
        for(Integer i : barsToRedraw) {
            // Indices must lie within barViews. preDraw runs before invalidate so the redraw uses
            // fresh data.
            barViews.get(i).preDraw();
            barViews.get(i).invalidate();
        }
    }

    public void reLayoutBarViews(int viewsPerRow) {
        if (tableLayout == null) {
            tableLayout = new TableLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tableLayout.setLayoutParams(params);
        } else {
            // The bar views leave their old rows, so they can be added to the new ones.
            for (int r = 0; r < tableLayout.getChildCount(); r++)
                ((TableRow) tableLayout.getChildAt(r)).removeAllViews();
            tableLayout.removeAllViews();
        }


        TableRow row = null;
        int missingEmptyViews = 0;
        // Pads the last row. With 10 bars and 4 per row, 10 % 4 = 2, so 2 invisible cells are
        // added.
        if(barViews.size() % viewsPerRow != 0) {
            missingEmptyViews = viewsPerRow - barViews.size() % viewsPerRow;
        }

        for (int i = 0; i < barViews.size(); i++) {
            if (i % viewsPerRow == 0) {
                // A row is added to the table only when the next one starts; the last row is added
                // after the padding.
                if (row != null)
                    tableLayout.addView(row);
                row = new TableRow(context);
                TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(tableLayoutParams);

                for (int j = i; j < barViews.size() && j < i + viewsPerRow; j++) {
                    // Width 0 with weight 1 gives every cell in a row the same width.
                    TableRow.LayoutParams trParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
                    barViews.get(j).setLayoutParams(trParams);
                    row.addView(barViews.get(j));
                }
                // Together with the loop's i++, this jumps i to the first bar of the next row.
                i += (viewsPerRow - 1);
            }
        }
        for( int i = 0; i < missingEmptyViews; i++) {
            if(row != null) {
                // Invisible placeholders take up space, so the last row's cells are as wide as the
                // others.
                BarView bv = new BarView(context);
                bv.setVisibility(View.INVISIBLE);
                TableRow.LayoutParams trParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
                bv.setLayoutParams(trParams);
                row.addView(bv);
            }
        }
        if(row != null)
            tableLayout.addView(row);
    }

    /**
     * Rebuilds the view list from project.bars and must run again when bars are added or removed.
     * Only a whole-bar click does anything; the other callbacks are empty.
     */
    public void initBarViews() {
        barViews = new ArrayList<BarView>();
        for (Bar bar : project.bars) {
            final BarView barView = new BarView(context);
            barView.setOnBarClickListener(new BarView.OnBarClickListener() {
                @Override
                public void onWholeClick(BarView targetView, Bar target) {
                    showBarSettingsDialog(targetView, target);
                }

                @Override
                public void onBarTimeClick(BarView targetView, Bar target) {

                }

                @Override
                public void onSubstyleClick(BarView targetView, Bar target) {

                }

                @Override
                public void onChordClick(BarView targetView, Bar target, int idx) {

                }
            });
            barView.bar = bar;
            barViews.add(barView);
        }
    }

    private void showBarSettingsDialog(BarView targetView, Bar target) {
        BarSettingsDialog dialog = new BarSettingsDialog(target, targetView, context, project, this);
        dialog.show();
    }

    public View getView() {
        return tableLayout;
    }

}
