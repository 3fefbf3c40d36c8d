/*
 * Keeps a hidden single-line EditText on the activity's content view and shows it, with the soft
 * keyboard, at the position the engine asks for. Each user edit sends the whole text and cursor to
 * the engine on the game thread. Text set by the engine is applied quietly, so it is not echoed
 * back. Any editor action submits the text and, if requested, hides the keyboard. All view work is
 * posted to the UI thread.
 */
package com.king.core;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Shows the soft keyboard over a native text box placed on the content view. Whatever the text
 * box holds after each edit, and its text on submit, is sent to the engine on the game thread.
 */
public class KeyboardManager {
    private final Activity mActivity;
    private final IEngineActivity mEngineActivity;
    private final EditText mTextBox;
    private boolean mHideOnSubmit = false;
    /**
     * True only while the engine's own text is being set, so that change is not sent back to the
     * engine.
     */
    private boolean mSettingText = false;

    /**
     * The activity must implement IEngineActivity, or the cast throws ClassCastException. Its game
     * view must already exist, since the text box is attached to it here.
     */
    public KeyboardManager(Activity activity) {
        mActivity = activity;
        mEngineActivity = (IEngineActivity) activity;
        mTextBox = new EditText(activity);
        mTextBox.setSingleLine(true);
        // GONE until show or forceShowKeyboard makes the box visible.
        mTextBox.setVisibility(View.GONE);
        mTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mSettingText) {
                    // The cursor sent is the end of the selection after the edit.
                    sendText(s.toString(), mTextBox.getSelectionEnd());
                }
            }
        });
        // Every editor action, Done or any other, submits the text and is reported as handled.
        mTextBox.setOnEditorActionListener((view, actionId, event) -> {
            submit();
            return true;
        });
        mEngineActivity.getGameView().attachTextBox(mTextBox);
        addNativeTextBoxToContentView();
    }

    /**
     * The cursor is cached even when there is no native application, but in that case the text
     * itself is dropped.
     */
    private void sendText(final String text, final int cursorPosition) {
        mEngineActivity.getGameView().cacheCursorPosition(cursorPosition);
        final NativeApplication nativeApplication = mEngineActivity.getNativeApplication();
        if (nativeApplication != null) {
            mEngineActivity.runOnGameThread(() -> nativeApplication.onTextChanged(text, cursorPosition));
        }
    }

    private void submit() {
        // The text is read on the calling thread before posting, so the engine gets the text as it
        // was at submit time.
        final String text = mTextBox.getText().toString();
        final NativeApplication nativeApplication = mEngineActivity.getNativeApplication();
        if (nativeApplication != null) {
            mEngineActivity.runOnGameThread(() -> nativeApplication.onTextSubmit(text));
        }
        if (mHideOnSubmit) {
            hide();
        }
    }

    /**
     * Null is shown as an empty box.
     */
    private void setTextQuietly(String text) {
        mSettingText = true;
        mTextBox.setText(text != null ? text : "");
        mSettingText = false;
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * The box is made visible before it requests focus, because a GONE view cannot take focus.
     */
    private void showTextBox(int flags) {
        mTextBox.setVisibility(View.VISIBLE);
        mTextBox.requestFocus();
        getInputMethodManager().showSoftInput(mTextBox, flags);
        mEngineActivity.getGameView().setKeyboardShowing(true);
    }

    public void show(final String text, final int maxLength, final int cursorPosition, final int x, final int y, final boolean addDoneAction, final long x1, final int maxVisibleLength, final boolean autoHideOnSubmit) {
        mActivity.runOnUiThread(() -> {
            mHideOnSubmit = autoHideOnSubmit;
            // A maximum length of 0 or less clears all filters. setFilters replaces the earlier
            // filters rather than adding to them.
            mTextBox.setFilters(maxLength > 0 ? new InputFilter[]{new InputFilter.LengthFilter(maxLength)} : new InputFilter[0]);
            if (maxVisibleLength > 0) {
                mTextBox.setMaxEms(maxVisibleLength);
            }
            mTextBox.setImeOptions(addDoneAction ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NONE);
            // The filter is set first, so the engine's text is cut to maxLength as it is set.
            setTextQuietly(text);
            // The cursor is clamped to the text: "hi" with 5 gives 2, and -1 gives 0.
            final int cursor = Math.max(0, Math.min(cursorPosition, mTextBox.length()));
            mTextBox.setSelection(cursor);
            mEngineActivity.getGameView().cacheCursorPosition(cursor);

            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The margins place the box's top-left corner at x,y within the content view.
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            mTextBox.setLayoutParams(layoutParams);
            showTextBox(InputMethodManager.SHOW_IMPLICIT);
        });
    }

    public void forceShowKeyboard() {
        mActivity.runOnUiThread(() -> showTextBox(InputMethodManager.SHOW_FORCED));
    }

    /**
     * The keyboard is hidden through the box's window token before the box is hidden.
     */
    public void hide() {
        mActivity.runOnUiThread(() -> {
            getInputMethodManager().hideSoftInputFromWindow(mTextBox.getWindowToken(), 0);
            mTextBox.setVisibility(View.GONE);
            mEngineActivity.getGameView().setKeyboardShowing(false);
        });
    }

    public boolean shouldHideOnSubmit() {
        return mHideOnSubmit;
    }

    /**
     * Keeps the cursor where it was, clamped to the new text: at 5 in "hello", setting "hi" leaves
     * it at 2. The engine is not told of this change.
     */
    public void setText(final String text) {
        mActivity.runOnUiThread(() -> {
            final int cursor = mTextBox.getSelectionEnd();
            setTextQuietly(text);
            mTextBox.setSelection(Math.max(0, Math.min(cursor, mTextBox.length())));
        });
    }

    /** Puts the text box back on top of the content view after the content view was replaced. */
    public void addNativeTextBoxToContentView() {
        // A view that already has a parent cannot be added again, so it is removed from its old
        // parent first.
        final ViewGroup parent = (ViewGroup) mTextBox.getParent();
        if (parent != null) {
            parent.removeView(mTextBox);
        }
        mActivity.addContentView(mTextBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }
}
