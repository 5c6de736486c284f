/*
 * Shows a bar of jump tabs, each remembering a view of the screen: a copy of the ScreenDrawable
 * matrix, the CursorDrawable position, a label and a creation time. Tapping the trailing "+New"
 * button snapshots the current matrix and cursor into it and appends a fresh "+New". Tapping a
 * saved tab restores both through goTo, and a "Center" tab recentres them. listTab and the buttons
 * in layoutTab are kept side by side, each button carrying its Tab as its tag (null for "+New").
 * The list is written to the "jumptabs" preferences when the view is hidden or the configuration
 * changes, and read back in init; goTo and the Center action read main, so setMainFragment must be
 * called before tabs are tapped.
 */
package nine.viewer.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nine.material.Device;
import nine.material.Utils;
import nine.viewer.R;
import nine.viewer.manager.CursorDrawable;
import nine.viewer.manager.ScreenDrawable;
import nine.viewer.settings.AppPref;

public class ScreenTabView extends FrameLayout {
    /**
     * Buttons in display order, with the single "+New" button always last.
     */
    private LinearLayout layoutTab;
    /**
     * Tabs that carry data, in creation order; "+New" has no entry here, so this list's size stays
     * one less than layoutTab's child count.
     */
    private List<Tab> listTab;
    /**
     * Host fragment set through setMainFragment; supplies the toolbar and slide layout used for
     * panel height and tab jumps.
     */
    private ViewFragment main;

    public ScreenTabView(Context context) {
        super(context);
        init(context);
    }

    public ScreenTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScreenTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Also rerun on configuration changes, so every call rebuilds listTab and the buttons from
     * preferences: saved tabs first, then one "+New", with the bar and this view both starting
     * hidden.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflate = inflater.inflate(R.layout.view_screen_tab, this, false);
        layoutTab = (LinearLayout) inflate.findViewById(R.id.layoutTab);
        addView(inflate);

        setTheme();

        listTab = new ArrayList<>();
        loadPref();
        for (Tab tab : listTab)
            addNewTab(tab);
        addNewTab(null);

        layoutTab.setVisibility(GONE);
        setVisibility(GONE);
    }

    private void setTheme() {
        if (AppPref.TranslucentUI) {
            int color = Utils.Resource.GetColor(getContext(), R.color.DarkDividers);
            layoutTab.setBackgroundColor(color);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // init reloads the tab list from preferences, so the current set is written out first.
        savePref();
        // Drops the old inflated root without requesting layout, so the copy init inflates is the
        // only child.
        removeAllViewsInLayout();
        init(getContext());
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // With no tabs at all, as on first use or after Delete all, showing the bar rebuilds it as
        // Center plus "+New"; hiding it persists the current list.
        if (listTab.isEmpty() && visibility == VISIBLE) {
            layoutTab.removeAllViews();
            addFitTab();
            addNewTab(null);
        } else if (visibility == GONE) {
            savePref();
        }

        // While this view is visible the panel height adds bar_height to the toolbar, e.g. a 56 px
        // toolbar and a 48 px bar give 104; when hidden it is the toolbar alone.
        if (main != null) {
            int panelHeight = main.toolbar.getHeight() + (getVisibility() == GONE ? 0 : getResources().getDimensionPixelSize(R.dimen.bar_height));
            main.slideLayout.setPanelHeight(panelHeight);
        }
    }

    public void setMainFragment(ViewFragment fragment) {
        this.main = fragment;
    }

    public void toggle() {
        new SlideAnimation(layoutTab, ScreenTabView.this).toggle();
    }

    public void forceHide(boolean flag) {
        // Hiding always wins; unhiding restores whatever visibility toggle last left on the bar
        // itself.
        setVisibility(flag ? GONE : layoutTab.getVisibility());
    }

    private void loadPref() {
        SharedPreferences pref = getContext().getSharedPreferences("jumptabs", Context.MODE_PRIVATE);
        // A missing key gives an empty set, leaving listTab empty.
        Set<String> entries = pref.getStringSet("tabset", new HashSet<String>());
        for (String key : entries) {
            // The limit of 12 keeps at most 12 fields: 0 to 8 are the matrix values, 9 and 10 the
            // cursor position, 11 the label and the creation time after its last comma, as the
            // label may hold commas.
            String[] args = key.split(",", 12);
            // Position of the comma before the time; -1 means the field has no comma, so it is all
            // label and time stays 0.
            int timeAt = args[11].lastIndexOf(',');

            Matrix matrix = null;
            // A "na" field, written by savePref for a tab with no matrix, fails to parse and
            // leaves matrix null, which is how the Center tab survives a save and reload.
            try {
                float[] values = new float[9];
                for (int i = 0; i < 9; i++)
                    values[i] = Float.parseFloat(args[i]);
                matrix = new Matrix();
                matrix.setValues(values);
            } catch (NumberFormatException ignored) {
            }

            Tab tab = new Tab();
            tab.matrix = matrix;
            tab.viewX = Float.parseFloat(args[9]);
            tab.viewY = Float.parseFloat(args[10]);
            tab.label = timeAt < 0 ? args[11] : args[11].substring(0, timeAt);
            if (timeAt >= 0)
                tab.time = Long.valueOf(args[11].substring(timeAt + 1));
            listTab.add(tab);
        }
        // The string set has no order, so tabs are sorted by creation time; entries without a time
        // (0) come first.
        Collections.sort(listTab, new Comparator<Tab>() {
            @Override
            public int compare(Tab lhs, Tab rhs) {
                return lhs.time < rhs.time ? -1 : (lhs.time == rhs.time ? 0 : 1);
            }
        });
    }

    /**
     * Writes each Tab as nine matrix values (or nine "na"), then viewX, viewY, label and time,
     * joined by commas in the layout loadPref splits; e.g. a Center tab becomes nine "na", then
     * 5.0,5.0,Center and its time. The new set replaces the stored one, and apply writes it
     * asynchronously.
     */
    public void savePref() {
        Set<String> entries = new HashSet<>(listTab.size());

        for (Tab tab : listTab) {
            String args = null;

            if (tab.matrix == null)
                args = "na,na,na," + "na,na,na," + "na,na,na";
            else {
                float[] values = new float[9];
                tab.matrix.getValues(values);
                args = values[0] + "," + values[1] + "," + values[2] + "," + values[3] + "," + values[4] + "," + values[5] + "," + values[6] + "," + values[7] + "," + values[8];
            }

            args += "," + tab.viewX + "," + tab.viewY + "," + tab.label + "," + tab.time;
            entries.add(args);
        }

        SharedPreferences pref = getContext().getSharedPreferences("jumptabs", Context.MODE_PRIVATE);
        pref.edit().putStringSet("tabset", entries).apply();
    }

    /*==============================================================================================
                                              JUMP TAB
    ==============================================================================================*/

    View.OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag tells the three kinds of button apart: null for "+New", a Tab with no matrix
            // at 5,5 for Center, and any other Tab for a saved view.
            Button tabButton = (Button) v;
            Tab tab = (Tab) tabButton.getTag();
            boolean isFit = false;
            // After a reload the Center tab is built by addNewTab with this listener, so it is
            // recognised by its missing matrix and its 5,5 position, whatever its label, and sent
            // to the fit action.
            if (tab != null) {
                isFit = tab.matrix == null && tab.viewX == 5 && tab.viewY == 5;
            }

            if (tab == null) {
                // With only two buttons, such as Center and "+New", a tab is saved without the
                // upgrade check.
                if (layoutTab.getChildCount() > 2)
                    // lock setting tab with free version
                    if (Utils.Action.ShowUpgradeDialog(getContext()))
                        return;
                // Turns this "+New" button into a saved tab; setTab then appends the next "+New".
                setTab(tabButton);
            } else if (isFit) {
                tabFitClickListener.onClick(v);
            } else {
                goTo(tab);
            }
        }
    };

    View.OnLongClickListener tabLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Button tabButton = (Button) v;
            Tab tab = (Tab) tabButton.getTag();
            // A long press on "+New" offers to delete every tab, and on any other button, Center
            // included, opens the edit dialog; returning true keeps the click from also firing.
            if (tab == null) {
                showClearDialog();
            } else {
                showEditDialog(tabButton, tab.label);
            }
            return true;
        }
    };

    View.OnClickListener tabFitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Screen and cursor are both centred on the slide layout's width and screen height,
            // whereas goTo works in the pointer height.
            int width = main.slideLayout.getWidth();
            int height = main.slideLayout.getScreenHeight();

            ScreenDrawable.GetInstance().setCenter(width, height);
            CursorDrawable.GetInstance().setCenter(width, height);
        }
    };


    private Button getButton() {
        boolean isDark = Utils.Resource.IsDarkTheme(getContext());
        // Translucent UI is treated like a dark theme: dark background with light text.
        int resBg = AppPref.TranslucentUI || isDark ? R.drawable.sh_hlgbg_dark : R.drawable.sh_hlgbg_light;
        int resColor = AppPref.TranslucentUI || isDark ? R.color.LightIcon : R.color.DarkIcon;
        int textColor = Utils.Resource.GetColor(getContext(), resColor);

        // MATCH_PARENT with weight 1 makes the buttons share the bar width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        int padding = (int) Device.DpToPx(4);

        Button tabButton = new Button(getContext());
        tabButton.setLayoutParams(params);
        tabButton.setPadding(padding, padding, padding, padding);
        tabButton.setSingleLine(true);
        tabButton.setBackgroundResource(resBg);
        tabButton.setTextColor(textColor);
        // Every button gets the long-click handler; callers set the click handler, which decides
        // what kind of button it is.
        tabButton.setOnLongClickListener(tabLongClickListener);

        return tabButton;
    }

    /**
     * Adds Center to both listTab and the bar; its time is now, so after a reload it sorts before
     * tabs saved later.
     */
    private void addFitTab() {
        Button tabButton = getButton();
        tabButton.setOnClickListener(tabFitClickListener);

        // The 5,5 position and the matrix, which stays null, are what the click handler matches
        // to recognise this tab.
        Tab tab = new Tab();
        tab.viewX = 5;
        tab.viewY = 5;
        tab.label = "Center";
        tab.time = System.currentTimeMillis();

        tabButton.setText(tab.label);
        tabButton.setTag(tab);
        listTab.add(tab);
        layoutTab.addView(tabButton);
    }

    /**
     * Builds a button for a loaded Tab, or the "+New" button when given null; it adds to the bar
     * only, never to listTab. An empty label falls back to the button's 1-based position, e.g.
     * with two buttons present it reads Tab3.
     */
    private void addNewTab(Tab tab) {
        Button tabButton = getButton();
        tabButton.setOnClickListener(tabClickListener);

        String label = null;
        if (tab == null)
            label = "+New";
        else if (!tab.label.isEmpty())
            label = tab.label;
        else {
            int index = layoutTab.getChildCount() + 1;
            label = "Tab" + index;
        }

        tabButton.setText(label);
        tabButton.setTag(tab);
        layoutTab.addView(tabButton);
    }

    /**
     * Snapshots a copy of the current screen matrix and the cursor position into the tapped "+New"
     * button. The label counts the tabs before this one is added, e.g. with only Center in listTab
     * it becomes Tab2.
     */
    private void setTab(Button tabButton) {
        Tab tab = new Tab();
        tab.matrix = new Matrix(ScreenDrawable.GetInstance().getMatrix());
        tab.viewX = CursorDrawable.GetInstance().GetX();
        tab.viewY = CursorDrawable.GetInstance().GetY();
        String label = "Tab" + (listTab.size() + 1);
        tab.time = System.currentTimeMillis();

        tab.label = label;
        tabButton.setText(label);
        tabButton.setTag(tab);

        listTab.add(tab);
        addNewTab(null);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean firsttime = pref.getBoolean("firsttime_tabs", true);
        // The hint shows once, when the list first reaches two tabs; the flag in the default
        // preferences stops it after that.
        if (firsttime && listTab.size() == 2) {
            Utils.Toast(getContext(), "Hold to edit");
            pref.edit().putBoolean("firsttime_tabs", false).apply();
        }
    }

    private void deleteTab(Button tabButton) {
        Tab tab = ((Tab) tabButton.getTag());
        if (tab != null)
            listTab.remove(tab);
        layoutTab.removeView(tabButton);

        // Relabels the buttons between the first and the last ("+New"); only tabs with an empty
        // label get their position, e.g. Tab1 for the second button.
        for (int i = 1; i < layoutTab.getChildCount() - 1; ++i) {
            Button b = (Button) layoutTab.getChildAt(i);
            Tab t = (Tab) b.getTag();
            if (t != null)
                b.setText(t.label.isEmpty() ? "Tab" + i : t.label);
        }
    }

    /*==============================================================================================
                                              JUMP TAB
    ==============================================================================================*/
    class Tab {
        /**
         * Empty means no user label, and addNewTab then shows a position-based one.
         */
        String label = "";
        /**
         * Copy of the ScreenDrawable matrix at save time; null for the Center tab.
         */
        Matrix matrix;
        /**
         * Cursor position at save time; 5,5 together with a null matrix marks the Center tab.
         */
        float viewX;
        float viewY;
        /**
         * Creation time in milliseconds, used to order tabs after loading.
         */
        long time;
    }

    /**
     * Restores a saved view into the shared ScreenDrawable and CursorDrawable. The cursor target
     * is the stored position, the middle of the pointer area in center mode, or a rescaled value
     * when it lies beyond the pointer area.
     */
    private void goTo(Tab tab) {
        int width = main.slideLayout.getWidth();
        int height = main.slideLayout.getPointerHeight();

        float newViewX = tab.viewX;
        float newViewY = tab.viewY;
        if (main.slideLayout.getPointerMode() == SlideLayout.POINTERMODE_CENTER) {
            // center mode places the pointer in the middle of the pointer area
            newViewX = width * 0.5f;
            newViewY = height * 0.5f;
        } else {
            if (tab.viewX > width)
                newViewX = tab.viewX / main.slideLayout.getWidth() * width;
            // A Y beyond the pointer area is rescaled from the layout height to the pointer
            // height, e.g. 1000 with heights of 1200 and 900 gives 750.
            if (tab.viewY > height)
                newViewY = tab.viewY / main.slideLayout.getHeight() * height;
        }

        // The stored matrix moves by the same amount as the cursor so the content stays under it;
        // e.g. a stored X of 100 with width 800 in center mode gives 400 and a shift of 300.
        float deltaX = newViewX - tab.viewX;
        float deltaY = newViewY - tab.viewY;
        // The translation is applied to a copy, so the stored Tab keeps its original matrix for
        // later jumps.
        Matrix matrix = new Matrix(tab.matrix);
        matrix.postTranslate(deltaX, deltaY);

        ScreenDrawable.GetInstance().setMatrix(matrix);
        CursorDrawable.GetInstance().setPosition(newViewX, newViewY, false);
    }

    private void showEditDialog(final Button tabButton, String label) {
        LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the dialog_password layout for its EditText.
        final View view = factory.inflate(R.layout.dialog_password, new LinearLayout(getContext()));

        // Labels are capped at 12 characters of single-line, word-capitalised text, with the
        // cursor starting at the end of the current label.
        final InputFilter[] filters = {new InputFilter.LengthFilter(12)};
        final EditText editLabel = (EditText) view.findViewById(R.id.editText);
        editLabel.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editLabel.setSingleLine(true);
        editLabel.setFilters(filters);
        editLabel.setHint("label");
        editLabel.setText(label);
        editLabel.setSelection(label.length());
        editLabel.requestFocus();

        DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String label = editLabel.getText().toString();
                // An empty entry is ignored and the old label kept; a new label reaches
                // preferences only on the next savePref.
                if (!label.isEmpty()) {
                    Tab tab = (Tab) tabButton.getTag();
                    tab.label = label;
                    tabButton.setText(label);
                    dialog.dismiss();
                }
            }
        };

        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the tab from both listTab and the bar, then relabels the rest.
                deleteTab(tabButton);
                dialog.dismiss();
            }
        };

        new AlertDialog.Builder(getContext())
                .setView(view)
                .setTitle("\ud83d\udccc Screen tab")
                .setMessage(null)
                .setPositiveButton("OK", saveListener)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Delete", deleteListener)
                .show();
    }

    private void showClearDialog() {
        // nothing to clear with fewer than two tabs
        if (listTab.size() < 2)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("\u26d4\ufe0f Delete all tab");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only "+New" is put back; Center returns the next time the view becomes visible
                // with an empty list, and the cleared set is stored on the next savePref.
                layoutTab.removeAllViews();
                listTab.clear();
                addNewTab(null);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }
}
