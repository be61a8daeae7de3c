/*
 * Numeric input widget made of an EditText between add and minus buttons, bounded by minVal and
 * maxVal, which can come from unprefixed XML attributes. A tap steps the value by one and wraps at
 * the bounds. A long press starts a thread that posts a step message to mHandler every 200 ms
 * until the touch listener sees the finger lift. Typed text goes through textWatcher, which trims
 * it to the padding width, clamps it, reformats it and reports changes to the
 * NumPickerChangeInterface set by setOnTextChanged. setCurrent writes a value without passing
 * through the watcher.
 */
package com.ralveto.vel.appwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.interfaces.NumPickerChangeInterface;

public class NumberPicker extends LinearLayout {
    ImageButton imbAdd, imbMinus;
    //按住加加減減的Thread
    Thread thread;
    /**
     * Set by a long press and cleared by the touch listener on ACTION_UP or ACTION_CANCEL; the
     * repeat thread loops while it is true.
     */
    boolean isStart;
    View mView;
    /**
     * Receives the formatted text whenever the watcher sees a new value; while it is null, no one
     * is told.
     */
    NumPickerChangeInterface icallBack = null;

    final int HANDELER_MSG = 1;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == HANDELER_MSG) {
                // msg.obj carries the pressed button, so changeText can tell add from minus by its
                // id.
                View v = (View) msg.obj;
                changeText(v);
            }
        }
    };
    EditText txtInput;
    /**
     * These are the defaults when no XML attribute overrides them; padding 0 means plain numbers
     * with no fixed width.
     */
    int maxVal = 999999, minVal = 0, defaultVal = 0, padding;

    public static final String ATTR_START_VALUE = "start_value";
    public static final String ATTR_END_VALUE = "end_value";
    public static final String ATTR_NUMBER_PADDING = "number_padding";

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A null namespace reads attributes written without a prefix; any attribute that is
        // missing keeps the field default above.
        minVal = attrs.getAttributeIntValue(null, ATTR_START_VALUE, minVal);
        maxVal = attrs.getAttributeIntValue(null, ATTR_END_VALUE, maxVal);
        padding = attrs.getAttributeIntValue(null, ATTR_NUMBER_PADDING, 0);
        // init runs after the attributes are read, so the starting value below already respects
        // minVal.
        init(context);
    }

    public NumberPicker(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater linflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout's children to the picker, so mView
        // is the picker itself.
        mView = linflater.inflate(R.layout.widget_numberpicker, this);

        imbAdd = (ImageButton) mView.findViewById(R.id.ib_widget_numberpicker_add);
        imbMinus = (ImageButton) mView.findViewById(R.id.ib_widget_numberpicker_minus);

        txtInput = (EditText) mView.findViewById(R.id.txt_widget_numberpicker);
        // Only an empty field gets a starting value: with defaultVal 0 and start_value 5, the
        // field shows 5.
        if (StringUtils.isEmpty(txtInput.getText())) {
            setValue(Math.max(defaultVal, minVal));
        }

        // One listener class serves both buttons; the handlers tell them apart by view id.
        imbAdd.setOnClickListener(new imbOnClickListener());
        imbMinus.setOnClickListener(new imbOnClickListener());
        imbAdd.setOnLongClickListener(new imbOnLongClickListener());
        imbMinus.setOnLongClickListener(new imbOnLongClickListener());
        // The touch listeners only watch for the release that ends a long-press repeat.
        imbAdd.setOnTouchListener(new imbOnTouchListener());
        imbMinus.setOnTouchListener(new imbOnTouchListener());

        txtInput.setSelectAllOnFocus(true);

        // The watcher is attached last, so the starting value set above does not pass through it.
        txtInput.addTextChangedListener(textWatcher);
        isStart = false;
    }

    class imbOnClickListener implements OnClickListener {
        public void onClick(View v) {
            changeText(v);
        }
    }

    class txtOnFocusChangeListener implements OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                if (StringUtils.isEmpty(txtInput.getText().toString())) {
                    setValue(defaultVal);
                }
                if (icallBack != null) {
                    icallBack.onTextChanged(txtInput.getText().toString());
                }
            }
        }
    }

    /**
     * Steps the current text by one for the button v, wraps at the bounds and writes the result
     * through setValue, which also fires the watcher. With min 0 and max 999999, add at 999999
     * gives 1000000, which wraps to 0; minus at 0 gives -1, which wraps to 999999.
     */
    private void changeText(View v) {
        Editable edtxtStr = txtInput.getText();
        // 0 is passed as the fallback for text that does not parse.
        int ModifyNum = NumberUtils.toInt(edtxtStr, 0);
        switch (v.getId()) {
            case R.id.ib_widget_numberpicker_add:
                ModifyNum++;
                if (ModifyNum > maxVal) {
                    ModifyNum = minVal;
                }
                break;
            case R.id.ib_widget_numberpicker_minus:
                ModifyNum--;
                if (ModifyNum < minVal) {
                    ModifyNum = maxVal;
                }
                break;
            // Any other view resets the value to 0.
            default:
                ModifyNum = 0;
                break;
        }
        setValue(ModifyNum);
    }

    public void setOnTextChanged(NumPickerChangeInterface changInterface) {
        this.icallBack = changInterface;
    }

    /**
     * setValue changes the text and so re-enters this watcher; the chain ends once a pass finds
     * the value unchanged and the text already formatted.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // Records the value before every edit, including edits made by setValue, so that
            // afterTextChanged has something to compare against; minVal is the fallback for text
            // that does not parse.
            oldValue = NumberUtils.toInt(s, minVal);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            // Keep only the last "padding" digits when padding is used
            if (padding > 0 && str.length() > padding) {
                // For example, with padding 2 and text "123", the index is 3 minus 2, which is 1,
                // so str becomes "23".
                str = str.substring(str.length() - padding);
            }
            int newValue = NumberUtils.toInt(str, minVal);

            // Values above maxVal clamp to it: with max 99, typing 150 becomes 99.
            if (newValue > maxVal) {
                newValue = maxVal;
            } else if (newValue < minVal) {
                newValue = maxVal;
            }
            // A different value is reported once as formatted text, then written back so the field
            // shows its trimmed and clamped form.
            if (newValue != oldValue) {
                str = formatNumber(newValue);
                if (icallBack != null) {
                    icallBack.onTextChanged(str);
                }
                oldValue = newValue;
                setValue(str);
            } else if (!formatNumber(newValue).equals(s.toString())) {
                setValue(formatNumber(newValue));
            }
        }
    };

    public void setCurrent(int current) {
        // Set the value without triggering the text watcher
        txtInput.removeTextChangedListener(textWatcher);
        // Callers pass a value within minVal and maxVal; it is written as given, only formatted,
        // and the next edit's beforeTextChanged refreshes oldValue.
        setValue(current);
        txtInput.addTextChangedListener(textWatcher);
    }

    public int getCurrent() {
        // Parses the field as shown, with defaultVal as the fallback for text that does not parse.
        return NumberUtils.toInt(txtInput.getText(), defaultVal);
    }

    private String formatNumber(int value) {
        // With padding 0 the result is plain decimal text; otherwise NumberUtils.toString formats
        // it to the padding width.
        if (padding != 0) {
            return NumberUtils.toString(value, padding);
        }
        return String.valueOf(value);
    }

    private void setValue(int num) {
        setValue(formatNumber(num));
    }

    private void setValue(String str) {
        // An empty string becomes "0", and the cursor moves to the end after each write.
        if (StringUtils.isEmpty(str)) {
            str = "0";
        }
        txtInput.setText(str);
        txtInput.setSelection(str.length());
    }

    class imbOnLongClickListener implements OnLongClickListener {
        /**
         * The thread sends one step message for this button and then sleeps 200 ms, repeating
         * until isStart turns false, so the first step comes right away. Returning true consumes
         * the long click, so no extra click step fires when the finger lifts.
         */
        public boolean onLongClick(final View view) {

            isStart = true;
            thread = new Thread(new Runnable() {
                public void run() {
                    while (isStart) {
                        Message msg = new Message();
                        msg.obj = view;
                        msg.what = HANDELER_MSG;
                        mHandler.sendMessage(msg);
                        try {
                            // An interrupt only cuts this sleep short; the loop still runs while
                            // isStart holds.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
            return true;
        }
    }

    class imbOnTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_UP or ACTION_CANCEL stops the repetition. Returning false lets the button
            // still handle the touch, so click and long click keep working.
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                isStart = false;
            }
            return false;
        }
    }

    /**
     * Last value seen by the watcher; beforeTextChanged overwrites it before each edit.
     */
    public int oldValue;

    public interface Formatter {
        public String toString(int value);
    }
}
