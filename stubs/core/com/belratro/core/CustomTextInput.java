// A stand-in for the maker's core library class CustomTextInput: a view holding one single-line
// text field. Text, listeners, key events, enabled state, focus and click settings all act on the
// field inside.
package com.belratro.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomTextInput extends LinearLayout {
    // Null while the View constructor runs, which may already call the setters below.
    private EditText editText;

    public CustomTextInput(Context context) {
        this(context, null);
    }

    public CustomTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text == null ? "" : text);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        if (editText == null) super.setOnKeyListener(listener);
        else editText.setOnKeyListener(listener);
    }

    // The field gets the event even without focus, so Enter reaches its key and editor-action
    // listeners.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return editText.dispatchKeyEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (editText != null) editText.setEnabled(enabled);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        if (editText == null) super.setFocusableInTouchMode(focusableInTouchMode);
        else editText.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public void setFocusable(boolean focusable) {
        if (editText == null) super.setFocusable(focusable);
        else editText.setFocusable(focusable);
    }

    @Override
    public void setClickable(boolean clickable) {
        if (editText == null) super.setClickable(clickable);
        else editText.setClickable(clickable);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (editText == null) super.setOnClickListener(listener);
        else editText.setOnClickListener(listener);
    }
}
