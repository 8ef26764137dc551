/*
 * Edits the touch layout of one orientation on a canvas. onCreate reads the orientation from the
 * intent and loads the saved layout text and touch size. The Editor view asks
 * GameSettings.touchLayout to place the groups once it has a size, again after a pinch changes the
 * size and again after a resize. Drags move a group's centre inside the layout's area, and onPause
 * writes the edited text and size back. mLayout is refreshed from the editor before each new
 * placing, so moves survive it.
 */
package com.garvotor.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * The touch layout editor for one orientation: the game's picture and the five touch groups as
 * plain shapes, where the game puts them. Dragging a group moves it, a pinch resizes the
 * controls; leaving saves the layout and the size.
 */
public class Sa2LayoutActivity extends Activity {
    private GameSettings mS;
    private boolean mPortrait;
    /** The layout being edited, as saved text, and the touch size in percent. */
    private String mLayout;
    private int mSize;
    private Editor mEditor;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Any other value, or none, edits the landscape layout.
        mPortrait = GameSettings.PORTRAIT.equals(getIntent().getStringExtra("sa2.orientation"));
        setRequestedOrientation(mPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        mS = GameSettings.load(this);
        mLayout = mPortrait ? mS.layoutPortrait : mS.layoutLandscape;
        mSize = mS.touchSize;
        mEditor = new Editor(this);
        setContentView(mEditor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Settings are loaded again rather than reusing mS, so only the layout and size written
        // here replace what is stored.
        GameSettings s = GameSettings.load(this);
        // layout is null if the view never got a size; the text loaded at start is then saved
        // unchanged.
        if (mEditor.layout != null) mLayout = mEditor.layout.value();
        if (mPortrait) s.layoutPortrait = mLayout;
        else s.layoutLandscape = mLayout;
        s.touchSize = mSize;
        s.save(this);
    }

    private final class Editor extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector pinch;
        /**
         * Null until the view has a size.
         */
        GameSettings.TouchLayout layout;
        /** The game's picture size for this screen, as frame() gives it. */
        private int[] picture;
        /**
         * The index into GameSettings.GROUPS of the group under the finger, or -1 for none.
         */
        private int dragged = -1;
        /**
         * grabX and grabY are the offset from the finger to the group's centre; pinched is the
         * scale gathered since the size last changed.
         */
        private float grabX, grabY, pinched = 1f;

        Editor(Context context) {
            super(context);
            setBackgroundColor(0xFF000000);
            label.setColor(Ui.TEXT);
            label.setTextAlign(Paint.Align.CENTER);
            label.setTextSize(Ui.dp(context, 14));
            pinch = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            pinched *= detector.getScaleFactor();
                            // The Size slider's range, in its 10% steps.
                            int size = Math.max(50, Math.min(200,
                                    Math.round(mSize * pinched / 10f) * 10));
                            // From 100%, a gathered scale of 1.06 gives 106, which rounds to 110,
                            // a new size. A scale of 1.04 rounds back to 100, so the scale keeps
                            // gathering until it reaches a step.
                            if (size != mSize) {
                                // Reset, so the next step is measured from the new size.
                                pinched = 1f;
                                // The current places are kept as text before the groups are placed
                                // again at the new size.
                                mLayout = layout.value();
                                mSize = size;
                                place();
                            }
                            return true;
                        }
                    });
        }

        /** Lays the groups out as the game does for this screen, from the saved text. */
        private void place() {
            int w = getWidth(), h = getHeight();
            // Before the first layout pass the view has no size; onSizeChanged calls again once it
            // does.
            if (w == 0 || h == 0) return;
            // The long side goes first and the short side second, so the picture size is the same
            // whichever way the view is turned.
            picture = mS.frame(Math.max(w, h), Math.min(w, h));
            layout = GameSettings.touchLayout(w, h, picture[0], picture[1], mSize / 100f,
                    mS.pictureAnchor(), 0, mLayout, mLayout);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Moves made so far are kept across a resize.
            if (layout != null) mLayout = layout.value();
            place();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (layout == null) return;
            // The picture: full height between its top and bottom, centred where it is narrower.
            float ph = layout.pictureBottom - layout.pictureTop;
            // The width follows the picture's aspect, capped at the view's width: a 640 by 480
            // picture drawn 600 px high is 800 px wide.
            float pw = Math.min(getWidth(), ph * picture[0] / picture[1]);
            fill.setColor(0xFF2B4678);
            canvas.drawRect((getWidth() - pw) / 2, layout.pictureTop, (getWidth() + pw) / 2,
                    layout.pictureBottom, fill);
            for (int i = 0; i < GameSettings.GROUPS.length; i++) {
                // The dragged group is drawn in a different colour.
                fill.setColor(i == dragged ? 0xCCF2C14E : 0x99ADC6FF);
                float hw = layout.halfW(i), hh = layout.halfH(i);
                canvas.drawRoundRect(layout.x[i] - hw, layout.y[i] - hh, layout.x[i] + hw,
                        layout.y[i] + hh, hh / 3, hh / 3, fill);
                // Moving the baseline by half of ascent plus descent centres the text on the
                // group's y.
                canvas.drawText(GameSettings.GROUPS[i], layout.x[i],
                        layout.y[i] - (label.ascent() + label.descent()) / 2, label);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (layout == null) return false;
            // The pinch detector sees every event first, so it can follow both fingers.
            pinch.onTouchEvent(event);
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragged = -1;
                    // There is no break, so where groups overlap, the last one in GROUPS order is
                    // taken.
                    for (int i = 0; i < GameSettings.GROUPS.length; i++)
                        if (Math.abs(x - layout.x[i]) <= layout.halfW(i)
                                && Math.abs(y - layout.y[i]) <= layout.halfH(i)) {
                            dragged = i;
                            // Keeping the finger's offset from the centre stops the group jumping
                            // to the finger.
                            grabX = layout.x[i] - x;
                            grabY = layout.y[i] - y;
                        }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger drops the drag, so a pinch only resizes.
                    dragged = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragged < 0 || pinch.isInProgress()) break;
                    // Kept inside the area, as touchLayout keeps a saved place.
                    float hw = Math.min(layout.halfW(dragged), layout.aw / 2);
                    float hh = Math.min(layout.halfH(dragged), layout.ah / 2);
                    // Half sizes are capped at half the area, so the lower bound never passes the
                    // upper: in an area 100 wide from 0, a group 120 wide gets a half of 50 and
                    // its x stays at 50.
                    layout.x[dragged] = Math.max(layout.ax + hw,
                            Math.min(layout.ax + layout.aw - hw, x + grabX));
                    layout.y[dragged] = Math.max(layout.ay + hh,
                            Math.min(layout.ay + layout.ah - hh, y + grabY));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragged = -1;
                    break;
                default:
                    break;
            }
            invalidate();
            // Taking the event keeps the rest of the gesture coming to this view.
            return true;
        }
    }
}
