/*
 * Shows a code as a row of single-character cells backed by one hidden EditText that receives all
 * typing. Each text change goes first to externalWatcher; updateWords then copies the characters
 * into the cells and marks the cell where the next character goes. Gaining focus redraws the cells
 * from the trimmed text, and losing focus clears the marks. drawChild keeps the EditText from
 * being drawn, while it still takes focus and input.
 */
package com.mirito.shopmall.user.login.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirito.shopmall.user.login.R;

/**
 * 验证码编辑框
 */

public class VerificationCodeEditView extends FrameLayout {

    /**
     * One entry per child of words_container, in layout order; the layout decides how many
     * characters can be shown.
     */
    private TextView[] wordViews;
    private EditText inputHandler;

    /**
     * Only its afterTextChanged is called, and that happens before the cells are updated.
     */
    public TextWatcher externalWatcher; // 输入内容变化后的外部回调

    public VerificationCodeEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VerificationCodeEditView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.login_widget_verification_code_view, this);
        LinearLayout wordsContainer = findViewById(R.id.words_container);
        inputHandler = findViewById(R.id.input_handler);

        int count = wordsContainer.getChildCount();
        wordViews = new TextView[count];
        // Each child is cast to TextView, so the container must hold only TextViews.
        for (int i = 0; i < count; i++) {
            wordViews[i] = (TextView) wordsContainer.getChildAt(i);
        }

        inputHandler.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (externalWatcher != null) {
                    externalWatcher.afterTextChanged(s);
                }
                updateWords(s);
            }
        });
        inputHandler.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The text is trimmed here, whereas afterTextChanged passes the raw Editable.
                    updateWords(inputHandler.getText().toString().trim());
                } else {
                    resetBackgrounds();
                }
            }
        });
    }

    private void resetBackgrounds() {
        for (TextView view : wordViews) {
            view.setBackgroundResource(R.drawable.login_edit_view_bg_line);
        }
    }

    /**
     * 聚焦输入框
     */
    public void focusInput() {
        inputHandler.setFocusable(true);
        inputHandler.setFocusableInTouchMode(true);
        inputHandler.requestFocus();
        // The keyboard request is posted to run 500 ms after the focus request.
        inputHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(inputHandler, 0);
                }
            }
        }, 500);
    }

    public void setText(CharSequence text) {
        inputHandler.setText(text);
    }

    public CharSequence getText() {
        return inputHandler.getText();
    }

    /**
     * 根据输入内容，更新各个字符框的显示
     */
    private void updateWords(CharSequence text) {
        // Every cell is cleared first, so shorter text leaves no stale characters behind.
        for (TextView view : wordViews) {
            view.setText("");
            view.setBackgroundResource(R.drawable.login_edit_view_bg_line);
        }
        if (text != null) {
            String s = text.toString();
            int len = s.length();
            // Expects no more characters than cells; a longer text would index past the array.
            for (int i = 0; i < len; i++) {
                wordViews[i].setText(String.valueOf(s.charAt(i)));
            }
            if (wordViews.length >= len) {
                // Example with 6 cells: text 123 fills cells 0-2 and marks cell 3, text 123456
                // fills every cell and marks cell 5, and empty text marks cell 0.
                wordViews[wordViews.length == len ? len - 1 : len].setBackgroundResource(
                        R.drawable.login_edit_view_red_bg_line);
            }
        }
    }

    /**
     * Returning true for the input reports it as drawn without drawing it; every other child is
     * drawn normally.
     */
    @Override
    protected boolean drawChild(@NonNull Canvas canvas, @NonNull View child, long drawingTime) {
        // 不绘制隐藏的输入框本身
        return child == inputHandler || super.drawChild(canvas, child, drawingTime);
    }

}
