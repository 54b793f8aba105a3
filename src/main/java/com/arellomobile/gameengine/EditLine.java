/*
 * Wraps one single-line EditText that sits at absolute coordinates in a layout and starts out
 * invisible. The setters may be called from any thread: most keep their value in a field and post
 * the widget change to the UI thread with runOnUiThread. The widget has a two-slot filter array,
 * with slot 0 for length and slot 1 for a regex, each holding a NullFilter until set. When the
 * user ends editing, EnterListener calls onEditFinished. That method tells native code through
 * nativeOnEnter, then hides the keyboard, clears the text and hides the widget.
 */
package com.arellomobile.gameengine;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;

public class EditLine {

    public static final int IF_MAX_LENGTH = 0;
    public static final int IF_REGEX = 1;

    private Activity activity = null;
    private MyEditText editTextWidget = null;
    /**
     * Shared with the widget by addToGroup, so later changes to x, y, width and height take effect
     * on the next requestLayout.
     */
    private AbsoluteLayout.LayoutParams layoutParams = null;
    private ViewGroup viewGroup = null;
    /**
     * Always has two entries, indexed by IF_MAX_LENGTH and IF_REGEX.
     */
    private InputFilter[] filters = null;
    private boolean forceUppercase = false;
    private boolean autoTextSize = false;
    /**
     * Remembered even while autoTextSize is on, so turning it off restores this size.
     */
    private float textSize = 12.0f;

    EditLine(Activity activity) {
        this.activity = activity;
        editTextWidget = new MyEditText(activity);
        layoutParams = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
        editTextWidget.setVisibility(View.INVISIBLE);
        editTextWidget.setSingleLine(true);
        editTextWidget.setPadding(0, 0, 0, 0);
        editTextWidget.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        filters = new InputFilter[2];
        filters[IF_MAX_LENGTH] = new NullFilter();
        filters[IF_REGEX] = new NullFilter();
        editTextWidget.setFilters(filters);
        editTextWidget.setOnEditorActionListener(new EnterListener(this));
        // Sets the initial input type: text without suggestions or forced capitals.
        forceUpperCase(false);
    }

    private static native void nativeOnEnter();

    public static native void nativeOnTextFiltered();

    void setTextSize(float size) {
        textSize = size;
        // While autoTextSize is on, the size is only stored; setSize derives the shown size from
        // the height instead.
        if (!autoTextSize) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editTextWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            });
        }
    }

    void setVisibility(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editTextWidget.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    void addToGroup(ViewGroup viewGroup) {
        viewGroup.addView(editTextWidget, layoutParams);
        this.viewGroup = viewGroup;
    }

    /**
     * Does nothing if the widget was never added, and clearing viewGroup makes a second call a
     * no-op.
     */
    void removeFromGroup() {
        if (viewGroup != null) {
            viewGroup.removeView(editTextWidget);
            viewGroup = null;
        }
    }

    void activate() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editTextWidget.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editTextWidget, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    void deactivate() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editTextWidget.clearFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextWidget.getWindowToken(), 0);
            }
        });

    }

    void setBackgroundColor(final int color) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editTextWidget.setBackgroundColor(color);
            }
        });

    }

    void setTextColor(final int color) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editTextWidget.setTextColor(color);
            }
        });
    }

    void setPosition(int x, int y) {
        layoutParams.x = x;
        // y counts up from the bottom of the display; with a display height of 1280 and y = 200,
        // layoutParams.y becomes 1080.
        layoutParams.y = activity.getWindowManager().getDefaultDisplay().getHeight() - y;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                editTextWidget.requestLayout();
            }
        });
    }

    void setSize(final int width, final int height) {
        layoutParams.width = width;
        layoutParams.height = height;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (autoTextSize) {
                    // The text fills 80% of the box height, so a height of 50 px gives 40 px text.
                    editTextWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutParams.height * 0.8f);
                }
                editTextWidget.requestLayout();
            }
        });
    }

    void setMaxLength(final int maxLength) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces only slot 0 of the shared array, leaving the regex filter in slot 1
                // untouched. The widget copies the array, so it is handed over again.
                filters[IF_MAX_LENGTH] = new InputFilter.LengthFilter(maxLength);
                editTextWidget.setFilters(filters);
            }
        });
    }

    void setFilter(final String regex) {
        // Captured because this inside the Runnable would be the Runnable, not the EditLine.
        final EditLine currentLine = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                filters[IF_REGEX] = new RegexFilter(currentLine, regex);
                editTextWidget.setFilters(filters);
            }
        });
    }

    void forceUpperCase(boolean force) {
        forceUppercase = force;
        if (forceUppercase) {
            editTextWidget.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        } else {
            editTextWidget.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    void setAutoTextSize(boolean enabled) {
        autoTextSize = enabled;
        if (autoTextSize) {
            // Reapplies the current size so the derived text size is shown at once.
            setSize(layoutParams.width, layoutParams.height);
        } else {
            setTextSize(textSize);
        }
    }

    String getText() {
        String text = editTextWidget.getText().toString();
        // The input type only asks the keyboard for capitals, so text entered another way is
        // uppercased here as well.
        return forceUppercase ? text.toUpperCase() : text;
    }

    void onEditFinished() {
        // Native code is told first, while the widget still holds the entered text; the text is
        // cleared only afterwards.
        nativeOnEnter();
        deactivate();
        editTextWidget.setText("");
        setVisibility(false);
    }
}
