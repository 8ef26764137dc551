/*
 * Builds every screen of the app in code from static pieces that share one dark scheme and one set
 * of text types. Screens are Column contents holding Group cards of ListRow and SliderRow rows,
 * put on screen by screen(), or by Pages.start() when there are sub-pages. start() links the Pages
 * to the Root that screen() made, so Root hands Back to Pages.home() while a page is open and lets
 * it reach the activity at home. Group keeps one divider per row after the first and shows only
 * those between two visible rows.
 */
package com.garvotor.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's view kit: every screen is built in code from these pieces, in one dark colour
 * scheme. Cards are 0xFF1D2024, text 0xFFE2E2E9 and muted text 0xFFC4C6D0.
 */
final class Ui {
    private Ui() {}

    static final int BACKGROUND = 0xFF111318;
    static final int CARD = 0xFF1D2024;
    static final int TEXT = 0xFFE2E2E9;
    static final int MUTED = 0xFFC4C6D0;
    static final int PRIMARY = 0xFFADC6FF;
    static final int ON_PRIMARY = 0xFF102F60;
    /**
     * Disabled text is the text colour at alpha 0x61 of 0xFF, about 38%, and the disabled fill is
     * at 0x1F, about 12%.
     */
    static final int DISABLED_TEXT = 0x61E2E2E9;
    static final int DISABLED_FILL = 0x1FE2E2E9;

    /** Text sizes in sp by type: 0 the screen title, 2 a card's headline, 5 body, 6 small. */
    private static final float[] SIZES = {30, 24, 20, 16, 16, 14, 12};

    /**
     * A colour list takes the first state set that matches, so the disabled set comes first and
     * the empty set catches every other state. Colours pair with these sets by position.
     */
    private static final int[][] ENABLED_STATES = {
            {-android.R.attr.state_enabled}, {}};
    /**
     * Disabled comes first, then checked, and the empty set is left for off.
     */
    private static final int[][] CHECKED_STATES = {
            {-android.R.attr.state_enabled}, {android.R.attr.state_checked}, {}};

    static int dp(Context context, float v) {
        // Rounds to whole pixels: 16 dp at a density of 2.75 gives 44.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                context.getResources().getDisplayMetrics()));
    }

    /** Full width, its own height, below a top margin. */
    static LinearLayout.LayoutParams full(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    static TextView text(Context context, CharSequence text, int type, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        type(view, type);
        view.setTextColor(color);
        return view;
    }

    static void type(TextView view, int type) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, SIZES[type]);
        // Types 0, 1, 2 and 4 are medium, and 3, 5 and 6 are regular.
        view.setTypeface(type <= 2 || type == 4 ? Typeface.create("sans-serif-medium", Typeface.NORMAL)
                : Typeface.DEFAULT);
    }

    /** A section title above a group. */
    static TextView heading(Context context, String text) {
        TextView view = text(context, text, 4, PRIMARY);
        // The 16 dp inset matches the one ListRow and SliderRow give their text, so the title
        // lines up with the rows.
        view.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        view.setAccessibilityHeading(true);
        return view;
    }

    /** Muted small text under a group. */
    static TextView footnote(Context context, String text) {
        TextView view = text(context, text, 6, MUTED);
        view.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        return view;
    }

    static GradientDrawable rounded(Context context, int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radius));
        return shape;
    }

    /** A rounded card of text in the given colours. */
    static TextView noteCard(Context context, int bg, int fg) {
        TextView view = text(context, "", 5, fg);
        view.setBackground(rounded(context, bg, 16));
        int pad = dp(context, 16);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    static Button button(Context context, String label, View.OnClickListener click) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        // Without the state list animator, the button keeps no default elevation change on press.
        button.setStateListAnimator(null);
        button.setMinHeight(dp(context, 48));
        type(button, 4);
        button.setOnClickListener(click);
        // Every button starts filled; style() is called again for other variants.
        style(button, 0);
        return button;
    }

    /** 0 filled, 1 tonal, 2 outlined, 4 text; a disabled button goes grey in each. */
    static void style(Button button, int variant) {
        Context context = button.getContext();
        // Any variant other than 0 or 1 is transparent with primary ink, so 2 differs from 4 only
        // by its stroke, and 3 looks the same as 4.
        int fill = variant == 0 ? PRIMARY : variant == 1 ? 0xFF3E4759 : Color.TRANSPARENT;
        int ink = variant == 0 ? ON_PRIMARY : variant == 1 ? 0xFFDAE2F9 : PRIMARY;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(context, 24));
        shape.setColor(new ColorStateList(ENABLED_STATES, new int[] {
                fill == Color.TRANSPARENT ? fill : DISABLED_FILL, fill}));
        if (variant == 2)
            shape.setStroke(dp(context, 1), new ColorStateList(ENABLED_STATES,
                    new int[] {DISABLED_FILL, 0xFF8E9099}));
        // With no mask, the ripple keeps to the shape's rounded bounds.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), shape, null));
        button.setTextColor(new ColorStateList(ENABLED_STATES, new int[] {DISABLED_TEXT, ink}));
    }

    /** A switch whose on and off read apart: a bright thumb on a blue track when on. */
    static Switch switchStyle(Context context, String label) {
        Switch view = new Switch(context);
        view.setText(label);
        // Colours pair with CHECKED_STATES: disabled, then on, then off.
        view.setThumbTintList(new ColorStateList(CHECKED_STATES,
                new int[] {0xFF5A5D66, ON_PRIMARY, 0xFF8E9099}));
        view.setTrackTintList(new ColorStateList(CHECKED_STATES,
                new int[] {DISABLED_FILL, PRIMARY, 0xFF33353A}));
        return view;
    }

    /** A row's icon: a solid circle whose colour follows its number, so badges tell apart. */
    static View badge(Context context, int n) {
        // The hue moves 137.5 degrees per number, so nearby numbers differ widely: 0, 1, 2 and 3
        // give 0, 137.5, 275 and 52.5 degrees. The ring is drawn in the card colour.
        return badge(context, n, Color.HSVToColor(new float[] {(n * 137.5f) % 360, 0.45f, 0.85f}),
                0xFF1D2024);
    }

    static View badge(Context context, int n, int bg, int fg) {
        View view = new View(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(bg);
        circle.setStroke(dp(context, 3), fg);
        view.setBackground(circle);
        int size = dp(context, 36);
        // ListRow adds a badge with its own 36 dp params, which replace these.
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return view;
    }

    /** The mark of a row that opens something. */
    static View chevron(Context context) {
        TextView view = text(context, "\u203A", 1, MUTED);
        // Accessibility services skip the chevron, so only the row's texts describe the row.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    static void detach(View view) {
        // A view can have only one parent, so it is taken off its old one before it is added
        // elsewhere; a view without a parent is left as it is.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Puts the content on the activity's screen, scrollable, over the dark background, under
     * the bar when there is one. Returns the scroll view that holds the content.
     */
    static ScrollView screen(Activity activity, View bar, View content) {
        Root root = new Root(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BACKGROUND);
        // The bar sits above the scroll view and does not scroll.
        if (bar != null) root.addView(bar, full(0));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        // Zero height with weight 1 lets the scroll view fill the height left under the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        activity.setContentView(root);
        // The root holds the focus, so the Back key passes through it before the activity.
        root.setFocusableInTouchMode(true);
        // The root takes focus only to see keys, so no focus highlight is drawn for it.
        root.setDefaultFocusHighlightEnabled(false);
        root.requestFocus();
        return scroll;
    }

    /** A screen's root, which lets the open sub-page take the Back key. */
    private static final class Root extends LinearLayout {
        /**
         * Set by Pages.start(); null on screens without pages.
         */
        Pages pages;

        Root(Context context) { super(context); }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Down and up are both taken, so the activity never sees this Back; acting on up alone
            // makes one press go home once.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && pages != null && pages.shown != null) {
                if (event.getAction() == KeyEvent.ACTION_UP) pages.home();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /** A vertical column no wider than its maximum, centred in a wider parent. */
    static class Column extends LinearLayout {
        private final int maxWidth;

        Column(Context context, int maxWidth) {
            super(context);
            this.maxWidth = maxWidth;
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Only a wider limit is narrowed, and its mode is kept; a narrower one passes
            // unchanged, and the parent's gravity centres the column.
            if (MeasureSpec.getSize(widthSpec) > maxWidth)
                widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthSpec));
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /** A rounded card of rows with a divider between each two that show. */
    static final class Group {
        final LinearLayout view;
        private final boolean icons;
        private final List<View> rows = new ArrayList<>();
        /**
         * Maps a row to the divider above it; the first row added has none.
         */
        private final Map<View, View> dividers = new HashMap<>();

        /** {@code icons}: the rows carry badges, so the dividers start after them. */
        Group(Context context, boolean icons) {
            this.icons = icons;
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setBackground(rounded(context, CARD, 24));
            view.setClipToOutline(true);
        }

        void add(View row) {
            Context context = view.getContext();
            if (!rows.isEmpty()) {
                View divider = new View(context);
                divider.setBackgroundColor(0xFF2E3036);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, 1)));
                // With badges, dividers start where the text does: 16 dp of padding, a 36 dp badge
                // and a 16 dp margin make 68.
                params.setMarginStart(dp(context, icons ? 68 : 16));
                view.addView(divider, params);
                dividers.put(row, divider);
            }
            rows.add(row);
            view.addView(row, full(0));
            // The row keeps its own visibility, and every divider is worked out again.
            show(row, row.getVisibility() == View.VISIBLE);
        }

        void show(View row, boolean visible) {
            row.setVisibility(visible ? View.VISIBLE : View.GONE);
            boolean above = false;
            for (View r : rows) {
                boolean shows = r.getVisibility() == View.VISIBLE;
                View divider = dividers.get(r);
                // A divider shows only when its row shows and some row above it shows. With A
                // hidden and B and C shown, B's divider hides and C's shows, so no line tops the
                // card.
                if (divider != null) divider.setVisibility(shows && above ? View.VISIBLE : View.GONE);
                above |= shows;
            }
        }
    }

    /** A clickable row: badge, headline, supporting line (hidden while empty) and trailing view. */
    static final class ListRow {
        final LinearLayout view;
        final TextView headline;
        final TextView supporting;

        ListRow(Context context, String headline, String supporting, View trailing,
                View.OnClickListener click) {
            this(context, null, headline, supporting, trailing, click);
        }

        ListRow(Context context, View badge, String headline, String supporting, View trailing,
                View.OnClickListener click) {
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setMinimumHeight(dp(context, 56));
            view.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
            // With no content layer and a white mask, the ripple is bounded by the row and the
            // mask itself is not drawn.
            view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1FFFFFFF), null,
                    new android.graphics.drawable.ColorDrawable(Color.WHITE)));
            if (badge != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        dp(context, 36), dp(context, 36));
                params.setMarginEnd(dp(context, 16));
                view.addView(badge, params);
            }
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            this.headline = text(context, headline, 4, TEXT);
            this.supporting = text(context, supporting, 6, MUTED);
            // Visibility is set only here: text set later does not unhide the line, so callers
            // show it themselves.
            this.supporting.setVisibility(supporting == null || supporting.isEmpty()
                    ? View.GONE : View.VISIBLE);
            texts.addView(this.headline);
            texts.addView(this.supporting, full(dp(context, 2)));
            // Weight 1 gives the texts the width left over, pushing the trailing view to the end.
            view.addView(texts, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (trailing != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMarginStart(dp(context, 12));
                view.addView(trailing, params);
            }
            if (click != null) view.setOnClickListener(click);
        }

        /** Greys the row and stops its clicks, its switch's included. */
        void setEnabled(boolean enabled) {
            // The same 38% as the disabled text colour.
            view.setAlpha(enabled ? 1f : 0.38f);
            enable(view, enabled);
        }

        /**
         * Children are reached one by one, since disabling a ViewGroup does not disable its
         * children.
         */
        private static void enable(View v, boolean enabled) {
            v.setEnabled(enabled);
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    enable(((ViewGroup) v).getChildAt(i), enabled);
        }
    }

    /** A titled slider with its value beside the title. */
    static final class SliderRow {
        final LinearLayout view;
        final TextView title;
        final TextView value;
        final SeekBar bar;

        SliderRow(Context context, String title) {
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 8));
            LinearLayout top = new LinearLayout(context);
            this.title = text(context, title, 4, TEXT);
            value = text(context, "", 5, PRIMARY);
            top.addView(this.title, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            top.addView(value);
            view.addView(top, full(0));
            bar = new SeekBar(context);
            bar.setProgressTintList(ColorStateList.valueOf(PRIMARY));
            bar.setThumbTintList(ColorStateList.valueOf(PRIMARY));
            // The bar keeps the SeekBar's own range and progress until a caller sets them.
            view.addView(bar, full(dp(context, 8)));
        }
    }

    /** A rounded text field with a hint. */
    static final class SearchField {
        final LinearLayout view;
        final EditText edit;

        SearchField(Context context, String hint) {
            view = new LinearLayout(context);
            view.setBackground(rounded(context, CARD, 28));
            view.setPadding(dp(context, 20), dp(context, 4), dp(context, 20), dp(context, 4));
            edit = new EditText(context);
            edit.setHint(hint);
            edit.setSingleLine(true);
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            edit.setTextColor(TEXT);
            edit.setHintTextColor(MUTED);
            // The field draws no background of its own, so the rounded card around it is its only
            // frame.
            edit.setBackground(null);
            type(edit, 3);
            view.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(context, 48)));
        }
    }

    /**
     * A screen of a home column and sub-pages added by title, under a top bar of back arrow,
     * title and the trailing view. Back, from the arrow or the key, returns from a page to home
     * and from home leaves the screen.
     */
    static final class Pages {
        private final Activity activity;
        private final String title;
        private final Column home;
        /**
         * Pages are kept in the order added; adding a title again replaces its earlier page.
         */
        private final Map<String, Column> pages = new LinkedHashMap<>();
        private final LinearLayout bar;
        private final TextView titleView;
        private ScrollView scroll;
        /**
         * Home's scroll position when a page was opened, restored by home().
         */
        private int homeScroll;
        /** The open page's title; null at home. */
        String shown;

        Pages(Activity activity, String title, Column home, View trailing) {
            this.activity = activity;
            this.title = title;
            this.home = home;
            bar = new LinearLayout(activity);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setMinimumHeight(dp(activity, 64));
            bar.setPadding(dp(activity, 4), 0, dp(activity, 12), 0);
            TextView back = text(activity, "\u2190", 1, TEXT);
            back.setContentDescription("Back");
            back.setGravity(Gravity.CENTER);
            back.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), null, null));
            back.setOnClickListener(v -> {
                if (shown != null) home();
                else activity.finish();
            });
            bar.addView(back, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
            titleView = text(activity, title, 1, TEXT);
            titleView.setAccessibilityHeading(true);
            titleView.setSingleLine(true);
            titleView.setPadding(dp(activity, 8), 0, 0, 0);
            bar.addView(titleView, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (trailing != null) bar.addView(trailing);
        }

        /** A new, empty page, padded like home. */
        Column add(String pageTitle) {
            // Home's padding is copied now, so later changes to it are not.
            Column page = new Column(activity, dp(activity, 640));
            page.setPadding(home.getPaddingLeft(), home.getPaddingTop(), home.getPaddingRight(),
                    home.getPaddingBottom());
            pages.put(pageTitle, page);
            return page;
        }

        void open(String pageTitle) {
            // Needs start() first, as scroll is set there; an unknown title does nothing.
            Column page = pages.get(pageTitle);
            if (page == null) return;
            // Saved only when leaving home, so going from page to page keeps home's position.
            if (shown == null) homeScroll = scroll.getScrollY();
            shown = pageTitle;
            show(page, pageTitle, 0);
        }

        void home() {
            shown = null;
            show(home, title, homeScroll);
        }

        void start() {
            // screen() puts the scroll view straight into a Root, which is then given these pages
            // so Back reaches them.
            scroll = screen(activity, bar, home);
            ((Root) scroll.getParent()).pages = this;
            shown = null;
        }

        private void show(Column page, String heading, int y) {
            // A ScrollView holds one child, so the old page comes out first.
            scroll.removeAllViews();
            scroll.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
            titleView.setText(heading);
            // The scroll is posted so it runs after the new page is laid out; done at once, it
            // would be clamped to a page not yet measured. Focus then returns to the root, so Back
            // keeps passing through it.
            scroll.post(() -> scroll.scrollTo(0, y));
            ((View) scroll.getParent()).requestFocus();
        }
    }
}
