/*
 * Overlays native Android text fields on an activity's content view so a host that draws its own
 * interface can get platform keyboard input, and sends the results back through one static
 * Listener. The flow starts with initialize. It stores the activity and listener, stops the window
 * from resizing or panning for the keyboard, adds a full-size transparent FrameLayout over the
 * content, and installs a keyboard-height watcher and a lifecycle hook that calls release when
 * that activity is destroyed. Each public call is posted to the UI thread and finds its field in
 * sEdits by id, so create must run before the per-field setters, and unknown ids are ignored.
 * Geometry, font size and keyboard height are all fractions of the content view's pixel size.
 */
package com.landaRen.HYG;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * All state is static, so only one activity is served at a time. A second initialize replaces the
 * stored activity and listener, but the container, the watcher and the lifecycle hook are each
 * added only once until release resets them.
 */
public class NativeKeyboardPlugin {

    /**
     * Every callback is raised on the UI thread, from the field's watchers or the keyboard
     * watcher, and editId is the id given to create.
     */
    public interface Listener {
        /// 内容改变
        void onTextChange(int editId, String text, boolean isInputting, int caretPosition);
        /// 编辑结束
        void onDidEnd(int editId, String text);
        /// 点击回车 / 完成
        void onReturn(int editId);
        /// 键盘高度回调
        void onKeyboardHeight(float heightNorm);
        /// 输入框上的光标位置改变
        void onCaretChange(int editId, int caretPosition);
    }

    /**
     * Keyboard heights below this fraction of the content height are reported as 0. For example,
     * with a content height of 2000 px the cut-off is 300 px, so 120 px gives 0 and 800 px gives
     * 0.4.
     */
    private static final float KEYBOARD_MIN_HEIGHT_RATIO = 0.15f;

    private static Listener sListener;
    /**
     * Volatile because runOnUi reads it on the calling thread, while initialize and release write
     * it.
     */
    private static volatile Activity sActivity;
    private static FrameLayout sContainer;
    /**
     * A non-null value doubles as the "registered" flag for the pre-API-30 watcher;
     * sInsetsListenerSet plays that role on API 30 and later.
     */
    private static ViewTreeObserver.OnGlobalLayoutListener sLayoutListener;
    private static boolean sInsetsListenerSet;
    private static Application.ActivityLifecycleCallbacks sLifecycleCallbacks;
    private static boolean sLifecycleRegistered;
    /**
     * The mode the window had before the plugin changed it, captured only once per
     * initialize/release cycle, so repeated applyAdjustNothing calls never overwrite it with
     * adjust-nothing.
     */
    private static int sOriginalSoftInputMode;
    private static boolean sSoftInputModeSaved;

    public static void initialize(Activity activity, Listener listener) {
        if (activity == null) return;
        // The activity is stored at once, so calls made right after this are posted instead of
        // dropped. The other static state is set and used on the UI thread, and every public
        // call posts there.
        sActivity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Assigned again on the UI thread because a release that was posted earlier may
                // have nulled the field in between. Without this, the setup below would find no
                // activity.
                sActivity = activity;
                sListener = listener;
                // The window mode is set first so the keyboard never shifts the container. The
                // container and watcher need the content view, and the lifecycle hook is
                // registered last.
                applyAdjustNothing();
                ensureContainer();
                registerKeyboardHeightWatcher();
                registerActivityLifecycle();
            }
        });
    }

    /**
     * With adjust-nothing, the layout keeps its size when the keyboard opens, so rects set by
     * setRect stay where they were put; the keyboard's size is reported through onKeyboardHeight
     * instead.
     */
    private static void applyAdjustNothing() {
        if (sActivity == null || sActivity.getWindow() == null) return;
        if (!sSoftInputModeSaved) {
            sOriginalSoftInputMode = sActivity.getWindow().getAttributes().softInputMode;
            sSoftInputModeSaved = true;
        }
        sActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Clearing the flag lets the next applyAdjustNothing capture the current mode again.
     */
    private static void restoreSoftInputMode() {
        if (!sSoftInputModeSaved) return;
        if (sActivity != null && sActivity.getWindow() != null) {
            sActivity.getWindow().setSoftInputMode(sOriginalSoftInputMode);
        }
        sSoftInputModeSaved = false;
    }

    /**
     * The hook is registered once on the application. It ignores every activity except the stored
     * one, whose destruction triggers a full release.
     */
    private static void registerActivityLifecycle() {
        if (sActivity == null || sLifecycleRegistered) return;
        sLifecycleRegistered = true;
        sLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {
                if (activity == sActivity) release();
            }
        };
        sActivity.getApplication().registerActivityLifecycleCallbacks(sLifecycleCallbacks);
    }

    /**
     * When no activity is stored (before initialize or after release), the runnable is dropped
     * silently. On the UI thread, runOnUiThread runs it immediately instead of posting.
     */
    private static void runOnUi(Runnable runnable) {
        if (sActivity == null) return;
        sActivity.runOnUiThread(runnable);
    }

    /**
     * Prefers the laid-out width of the content view and falls back to display metrics before the
     * first layout. Returns 0 when neither is known, and callers treat 0 as "skip".
     */
    private static int getScreenWidthPx() {
        if (sActivity == null) return 0;
        View decor = sActivity.findViewById(android.R.id.content);
        if (decor != null && decor.getWidth() > 0) {
            return decor.getWidth();
        }
        DisplayMetrics dm = sActivity.getResources().getDisplayMetrics();
        return dm != null && dm.widthPixels > 0 ? dm.widthPixels : 0;
    }

    /**
     * Same approach as the width: the content view's height, then display metrics, otherwise 0.
     * This height is the base for every normalized vertical value.
     */
    private static int getScreenHeightPx() {
        if (sActivity == null) return 0;
        View decor = sActivity.findViewById(android.R.id.content);
        if (decor != null && decor.getHeight() > 0) {
            return decor.getHeight();
        }
        DisplayMetrics dm = sActivity.getResources().getDisplayMetrics();
        return dm != null && dm.heightPixels > 0 ? dm.heightPixels : 0;
    }

    /**
     * The container is added last to the content view, so it draws above the host's views, and it
     * is made non-clickable and non-focusable so it does not take touches or focus itself. If the
     * content view does not exist yet, nothing is added, and create calls this again.
     */
    private static void ensureContainer() {
        if (sContainer != null || sActivity == null) return;
        ViewGroup decor = (ViewGroup) sActivity.findViewById(android.R.id.content);
        if (decor == null) return;
        sContainer = new FrameLayout(sActivity);
        sContainer.setClickable(false);
        sContainer.setFocusable(false);
        decor.addView(sContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * On API 30 and later, the keyboard inset is read directly; older versions measure the visible
     * window frame instead.
     */
    private static void registerKeyboardHeightWatcher() {
        if (sActivity == null) return;
        final View decor = sActivity.findViewById(android.R.id.content);
        if (decor == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            registerImeInsetsWatcher(decor);
            return;
        }
        registerVisibleFrameWatcher(decor);
    }

    private static void registerImeInsetsWatcher(final View decor) {
        if (sInsetsListenerSet) return;
        sInsetsListenerSet = true;
        decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            // Starting at -1 makes the first inset pass report even a closed keyboard (0).
            private int lastHeight = -1;
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Example: an IME bottom inset of 900 px on a 2000 px content view is above the
                // 300 px cut-off, so 0.45 is reported; a second pass with the same 900 px reports
                // nothing.
                int kb = insets.getInsets(WindowInsets.Type.ime()).bottom;
                int sh = getScreenHeightPx();
                if (sh > 0 && (float) kb < (float) sh * KEYBOARD_MIN_HEIGHT_RATIO) {
                    kb = 0;
                }
                if (kb != lastHeight) {
                    lastHeight = kb;
                    if (sListener != null) {
                        sListener.onKeyboardHeight(sh > 0 ? (float) kb / sh : 0f);
                    }
                }
                // Passing the insets on keeps the view's default inset handling.
                return v.onApplyWindowInsets(insets);
            }
        });
        // Forces an immediate inset pass so the current keyboard height is delivered right after
        // registration.
        decor.requestApplyInsets();
    }

    private static void registerVisibleFrameWatcher(final View decor) {
        if (sLayoutListener != null) return;
        sLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastHeight = -1;
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decor.getWindowVisibleDisplayFrame(r);
                int sh = getScreenHeightPx();
                if (sh <= 0) return;
                // The part of the content height below the visible frame's bottom counts as
                // keyboard. For example, 2000 - 1200 gives 800 px, reported as 0.4. This depends
                // on the window not resizing, as set by applyAdjustNothing.
                int kb = sh - r.bottom;
                if ((float) kb < (float) sh * KEYBOARD_MIN_HEIGHT_RATIO) kb = 0;
                if (kb == lastHeight) return;
                lastHeight = kb;
                if (sListener != null) {
                    sListener.onKeyboardHeight(sh > 0 ? (float) kb / sh : 0f);
                }
            }
        };
        decor.getViewTreeObserver().addOnGlobalLayoutListener(sLayoutListener);
    }

    /**
     * Runs on the UI thread and is also called from the lifecycle hook. Because runOnUi drops work
     * when no activity is stored, a second release does nothing.
     */
    public static void release() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The listeners are detached from the content view while sActivity is still set,
                // since finding the view needs it.
                if (sActivity != null) {
                    View decor = sActivity.findViewById(android.R.id.content);
                    if (decor != null) {
                        if (sLayoutListener != null) {
                            decor.getViewTreeObserver().removeOnGlobalLayoutListener(sLayoutListener);
                        }
                        if (sInsetsListenerSet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            decor.setOnApplyWindowInsetsListener(null);
                        }
                    }
                }
                sLayoutListener = null;
                sInsetsListenerSet = false;
                sListener = null;
                // Removing the container also detaches every field, so sEdits can simply be
                // cleared without the per-field teardown in removeLocked.
                if (sContainer != null) {
                    sContainer.removeAllViews();
                    ViewParent p = sContainer.getParent();
                    if (p instanceof ViewGroup) ((ViewGroup) p).removeView(sContainer);
                    sContainer = null;
                }
                sEdits.clear();
                // The window mode is restored and the lifecycle hook removed before sActivity is
                // nulled, because both steps go through the activity.
                restoreSoftInputMode();
                if (sActivity != null && sLifecycleCallbacks != null) {
                    sActivity.getApplication().unregisterActivityLifecycleCallbacks(sLifecycleCallbacks);
                }
                sLifecycleCallbacks = null;
                sActivity = null;
                sLifecycleRegistered = false;
            }
        });
    }

    /**
     * Per-id state. suppressWatcher mutes onTextChange while the plugin changes text or
     * configuration itself. captureMode makes the field invisible while it still takes input.
     * textColor is kept so the normal look can be rebuilt when capture mode ends.
     */
    private static class EditWrapper {
        CaretEditText edit;
        boolean multiline;
        boolean suppressWatcher;
        boolean captureMode;
        boolean hideCaret;
        int textColor = 0xFF000000;
    }

    /**
     * Merges bursts of selection changes into a single caret report per pass of the message loop.
     */
    private static class CaretEditText extends EditText {
        int editId;
        /**
         * Stays false until create has finished registering the field, and is set false again on
         * removal. During the EditText constructor this subclass's fields still hold defaults, so
         * the early return in onSelectionChanged comes before caretReporter, which is not yet
         * assigned.
         */
        boolean reportSelection;

        private boolean caretReportQueued;
        private final Runnable caretReporter = new Runnable() {
            @Override
            public void run() {
                // The flag is cleared first so that a selection change made inside the callback
                // can queue another report.
                caretReportQueued = false;
                if (!reportSelection || sListener == null) return;
                // The selection end is reported as the caret; -1, meaning no selection, is not
                // reported.
                int off = getSelectionEnd();
                if (off >= 0) {
                    sListener.onCaretChange(editId, off);
                }
            }
        };

        CaretEditText(Activity activity) {
            super(activity);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            // Reports are posted rather than sent at once, so several changes in one pass (as
            // during setText) give one report with the final position.
            if (!reportSelection || sListener == null) return;
            if (!caretReportQueued) {
                caretReportQueued = true;
                post(caretReporter);
            }
        }
    }

    private static final Map<Integer, EditWrapper> sEdits = new HashMap<>();

    /**
     * Creating an id that already exists replaces the old field. The field starts at 10x10 px with
     * a transparent background until setRect and setTextColor or setCaptureMode style it.
     */
    public static void create(final int id, final boolean multiline) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                ensureContainer();
                if (sActivity == null || sContainer == null) return;
                // Tearing down any earlier field with this id keeps sEdits at one field per id.
                removeLocked(id);

                EditWrapper wrapper = new EditWrapper();
                wrapper.multiline = multiline;

                final CaretEditText edit = new CaretEditText(sActivity);
                edit.editId = id;
                edit.setBackgroundColor(0x00000000);
                // 8 dp of horizontal padding, converted to pixels by the display density; for
                // example, density 2.75 gives 22 px.
                int pad = Math.round(8f * sActivity.getResources().getDisplayMetrics().density);
                edit.setPadding(pad, 0, pad, 0);
                edit.setGravity(multiline ? (Gravity.TOP | Gravity.START) : (Gravity.CENTER_VERTICAL | Gravity.START));
                if (multiline) {
                    edit.setHorizontallyScrolling(false);
                    edit.setMaxLines(Integer.MAX_VALUE);
                } else {
                    edit.setSingleLine(true);
                }

                edit.addTextChangedListener(new TextWatcher() {
                    private int pendingCaret = -1;

                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // start + count is the end of the inserted text. Typing "c" at index 2
                        // gives start 2 and count 1, so the caret is 3.
                        pendingCaret = start + count;
                    }
                    @Override public void afterTextChanged(Editable s) {
                        // The pending value is reset after each use, so an afterTextChanged with
                        // no matching onTextChanged reports -1.
                        int caret = pendingCaret;
                        pendingCaret = -1;
                        if (wrapper.suppressWatcher || sListener == null) return;
                        // A composing span means the keyboard is still building a word, such as
                        // during predictive or phonetic input, and is passed on as isInputting.
                        boolean composing = BaseInputConnection.getComposingSpanStart(s) >= 0;
                        sListener.onTextChange(id, s.toString(), composing, caret);
                    }
                });

                edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Any of these IME actions, or a hardware Enter key-down, counts as
                        // return. It is consumed and reported, and any other action falls through
                        // to default handling.
                        boolean handled = actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_NEXT
                                || actionId == EditorInfo.IME_ACTION_GO
                                || actionId == EditorInfo.IME_ACTION_SEARCH
                                || actionId == EditorInfo.IME_ACTION_SEND;
                        boolean hw = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_DOWN;
                        if (handled || hw) {
                            if (sListener != null) sListener.onReturn(id);
                            return true;
                        }
                        return false;
                    }
                });

                edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Only focus loss is reported, with the field's final text. removeLocked
                        // clears this listener first, so removing a field does not raise onDidEnd.
                        if (!hasFocus && sListener != null) {
                            sListener.onDidEnd(id, ((EditText) v).getText().toString());
                        }
                    }
                });

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(10, 10);
                wrapper.edit = edit;
                sContainer.addView(edit, lp);
                sEdits.put(id, wrapper);
                // Enabled last so no caret report goes out for a field that is not yet in sEdits.
                edit.reportSelection = true;
            }
        });
    }

    public static void remove(final int id) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                removeLocked(id);
            }
        });
    }

    /**
     * Must run on the UI thread. An unknown id does nothing, and the entry leaves sEdits before
     * the view is detached.
     */
    private static void removeLocked(int id) {
        EditWrapper wrapper = sEdits.remove(id);
        if (wrapper == null || wrapper.edit == null) return;
        // The focus listener and caret reports are switched off before the keyboard is hidden and
        // the view detached, so tearing down raises no onDidEnd or onCaretChange.
        wrapper.edit.setOnFocusChangeListener(null);
        wrapper.edit.reportSelection = false;
        if (wrapper.edit.hasFocus()) {
            hideKeyboard(wrapper.edit);
        }
        ViewParent p = wrapper.edit.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(wrapper.edit);
    }

    public static void configure(
            final int id,
            final int contentType,
            final int returnType,
            final int limit) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                EditWrapper wrapper = sEdits.get(id);
                if (wrapper == null) return;
                // Muted for the whole update, and restored in finally even if a setter throws, so
                // text events raised by changing input type or filters are not sent to the host.
                wrapper.suppressWatcher = true;
                try {
                    // The multi-line flag is added for multiline fields so the keyboard lets Enter
                    // insert newlines.
                    int type = inputTypeFor(contentType)
                            | (wrapper.multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0);
                    wrapper.edit.setInputType(type);
                    // Line mode is applied again after setInputType, which can change the field's
                    // single-line setting.
                    applyLineMode(wrapper);
                    wrapper.edit.setImeOptions(imeOptionFor(returnType) | 0x10000000);
                    // A positive limit installs a single length filter, replacing any earlier
                    // filters; zero or a negative value removes all filters.
                    if (limit > 0) {
                        wrapper.edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(limit) });
                    } else {
                        wrapper.edit.setFilters(new InputFilter[0]);
                    }
                } finally {
                    wrapper.suppressWatcher = false;
                }
            }
        });
    }

    /**
     * Single-line fields scroll sideways and show one line, while multiline fields wrap without a
     * line cap.
     */
    private static void applyLineMode(EditWrapper wrapper) {
        if (wrapper == null || wrapper.edit == null) return;
        if (wrapper.multiline) {
            wrapper.edit.setHorizontallyScrolling(false);
            wrapper.edit.setMaxLines(Integer.MAX_VALUE);
        } else {
            wrapper.edit.setHorizontallyScrolling(true);
            wrapper.edit.setMaxLines(1);
        }
    }

    public static void setText(final int id, final String text) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                EditWrapper wrapper = sEdits.get(id);
                if (wrapper == null) return;
                // The caret is kept only while the field has focus; an unfocused field puts it at
                // the end of the new text.
                boolean hadFocus = wrapper.edit.hasFocus();
                wrapper.suppressWatcher = true;
                try {
                    // Taking the lower of start and end collapses a selection to its start.
                    int sel = hadFocus ? Math.min(wrapper.edit.getSelectionStart(), wrapper.edit.getSelectionEnd()) : -1;
                    wrapper.edit.setText(text == null ? "" : text);
                    int len = wrapper.edit.getText().length();
                    // Example: focused with the caret at 5 and new text of 3 characters gives 3;
                    // unfocused gives 3, the length.
                    int caret = sel >= 0 ? Math.min(sel, len) : len;
                    wrapper.edit.setSelection(caret);
                } finally {
                    wrapper.suppressWatcher = false;
                }
            }
        });
    }

    /**
     * The hint is not stored, and capture mode clears it, so after leaving capture mode the
     * placeholder has to be sent again.
     */
    public static void setPlaceholder(final int id, final String text, final float r, final float g, final float b, final float a) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                EditWrapper wrapper = sEdits.get(id);
                if (wrapper == null || wrapper.captureMode) return;
                wrapper.edit.setHint(text == null ? "" : text);
                wrapper.edit.setHintTextColor(toColor(r, g, b, a));
            }
        });
    }

    /**
     * x, y, w and h are fractions of the content size. With 1080x2000 px, (0.1, 0.5, 0.8, 0.05)
     * gives margins 108 and 1000 and a size of 864x100 px.
     */
    public static void setRect(final int id, final float x, final float y, final float w, final float h) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                EditWrapper wrapper = sEdits.get(id);
                if (wrapper == null || sContainer == null) return;
                int sw = getScreenWidthPx();
                int sh = getScreenHeightPx();
                // Skipped until the size is known, because a zero size would collapse the field.
                if (sw <= 0 || sh <= 0) return;

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) wrapper.edit.getLayoutParams();
                lp.width = Math.max(1, Math.round(w * sw));
                lp.height = Math.max(1, Math.round(h * sh));
                lp.leftMargin = Math.round(x * sw);
                lp.topMargin = Math.round(y * sh);
                // Top-start gravity makes the margins count from the container's top-left corner.
                lp.gravity = Gravity.TOP | Gravity.START;
                wrapper.edit.setLayoutParams(lp);
            }
        });
    }

    /**
     * normH is a fraction of the content height; 0.03 on 2000 px gives 60 px, never less than 1
     * px.
     */
    public static void setFontSize(final int id, final float normH) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                EditWrapper wrapper = sEdits.get(id);
                if (wrapper == null) return;
                int sh = getScreenHeightPx();
                if (sh <= 0) return;
                float px = normH * sh;
                if (px < 1f) px = 1f;
                wrapper.edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
            }
        });
    }

    public static void setTextColor(final int id, final float r, final float g, final float b, final float a) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                EditWrapper wrapper = sEdits.get(id);
                if (wrapper == null) return;
                wrapper.textColor = toColor(r, g, b, a);
                applyAppearance(wrapper);
            }
        });
    }

    public static void setCaptureMode(final int id, final boolean captureMode, final boolean hideCaret) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                EditWrapper wrapper = sEdits.get(id);
                if (wrapper == null) return;
                wrapper.captureMode = captureMode;
                wrapper.hideCaret = hideCaret;
                applyAppearance(wrapper);
            }
        });
    }

    /**
     * Capture mode makes text, background, padding and hint invisible but keeps the field
     * focusable and editable. Otherwise the stored color and a rounded contrasting background are
     * applied.
     */
    private static void applyAppearance(EditWrapper wrapper) {
        if (wrapper == null || wrapper.edit == null) return;
        if (wrapper.captureMode) {
            wrapper.edit.setTextColor(0x00000000);
            wrapper.edit.setBackgroundColor(0x00000000);
            wrapper.edit.setPadding(0, 0, 0, 0);
            wrapper.edit.setHint(null);
            applyCursorColor(wrapper);
            return;
        }
        wrapper.edit.setTextColor(wrapper.textColor);
        // Weighted luminance of the text color in 0..1. White text gives 1.0, so it gets the
        // almost-opaque dark background; black text gives 0, so it gets the light one.
        double lum = (Color.red(wrapper.textColor) * 0.299
                + Color.green(wrapper.textColor) * 0.587
                + Color.blue(wrapper.textColor) * 0.114) / 255.0;
        int bg = lum > 0.5 ? Color.argb(0xF5, 0x1A, 0x1A, 0x1A) : Color.argb(0xFA, 0xF5, 0xF5, 0xF5);
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(bg);
        // The radius is 40% of the text size at this moment, with a minimum of 8 px. setFontSize
        // does not call this method, so the radius follows the size in effect at the last
        // appearance change.
        bgDrawable.setCornerRadius(Math.max(8f, wrapper.edit.getTextSize() * 0.4f));
        wrapper.edit.setBackground(bgDrawable);
        if (sActivity != null) {
            int pad = Math.round(8f * sActivity.getResources().getDisplayMetrics().density);
            // Restores the padding that capture mode set to zero.
            wrapper.edit.setPadding(pad, 0, pad, 0);
        }
        applyCursorColor(wrapper);
    }

    private static void applyCursorColor(EditWrapper wrapper) {
        if (wrapper == null || wrapper.edit == null) return;
        wrapper.edit.setCursorVisible(!wrapper.hideCaret);
        // Cursor drawables can be set only on API 29 and later; older versions keep the default
        // cursor.
        if (wrapper.hideCaret || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        try {
            float density = sActivity != null ? sActivity.getResources().getDisplayMetrics().density : 1f;
            // The cursor is 2 dp wide, at least 1 px, and drawn in the stored text color. In
            // capture mode it stays visible in that color unless hideCaret is set.
            int width = Math.max(1, Math.round(2f * density));
            GradientDrawable cursor = new GradientDrawable();
            cursor.setShape(GradientDrawable.RECTANGLE);
            cursor.setColor(wrapper.textColor);
            cursor.setSize(width, ViewGroup.LayoutParams.MATCH_PARENT);
            // Any failure while building or setting the drawable is ignored, so the rest of the
            // appearance still applies.
            wrapper.edit.setTextCursorDrawable(cursor);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns 0..1 float channels into a packed ARGB int.
     */
    private static int toColor(float r, float g, float b, float a) {
        return Color.argb(to255(a), to255(r), to255(g), to255(b));
    }

    /**
     * Scales and rounds, then clamps to 0..255. For example, 0.5 gives 128 (127.5 rounded up), and
     * -0.2 gives 0.
     */
    private static int to255(float c) {
        int v = Math.round(c * 255f);
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }

    public static void setFocus(final int id, final boolean focus) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                final EditWrapper wrapper = sEdits.get(id);
                if (wrapper == null) return;
                if (focus) {
                    applyAdjustNothing();
                    // Allows requestFocus to succeed when the device is in touch mode.
                    wrapper.edit.setFocusableInTouchMode(true);
                    wrapper.edit.requestFocus();
                    // The keyboard is shown on a later pass of the message loop, after the focus
                    // request has taken effect, and adjust-nothing is applied again just before.
                    wrapper.edit.post(new Runnable() {
                        @Override
                        public void run() {
                            applyAdjustNothing();
                            showKeyboard(wrapper.edit);
                        }
                    });
                } else {
                    // Hiding comes before clearFocus, which then raises onDidEnd through the focus
                    // listener.
                    hideKeyboard(wrapper.edit);
                    wrapper.edit.clearFocus();
                }
            }
        });
    }

    public static void setVisible(final int id, final boolean visible) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                EditWrapper wrapper = sEdits.get(id);
                if (wrapper == null) return;
                // GONE takes the field out of layout entirely, and alpha is reset to fully opaque
                // on every call.
                wrapper.edit.setVisibility(visible ? View.VISIBLE : View.GONE);
                wrapper.edit.setAlpha(1f);
            }
        });
    }

    private static void showKeyboard(EditText edit) {
        if (sActivity == null) return;
        InputMethodManager imm = (InputMethodManager) sActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Implicit show: a request that did not come from the user.
        if (imm != null) imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    }

    private static void hideKeyboard(EditText edit) {
        if (sActivity == null) return;
        InputMethodManager imm = (InputMethodManager) sActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token; a field that is not attached has no token to close with.
        if (imm != null) imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * Host return codes 2 to 5 map to next, send, go and search; any other value, including 0 and
     * 1, gives done.
     */
    private static int imeOptionFor(int returnType) {
        switch (returnType) {
            case 2: return EditorInfo.IME_ACTION_NEXT;
            case 3: return EditorInfo.IME_ACTION_SEND;
            case 4: return EditorInfo.IME_ACTION_GO;
            case 5: return EditorInfo.IME_ACTION_SEARCH;
            default:
                return EditorInfo.IME_ACTION_DONE;
        }
    }

    /**
     * Codes 1 to 8 pick the keyboard layout. Code 7 and any unknown value, including 0, give plain
     * text.
     */
    private static int inputTypeFor(int contentType) {
        switch (contentType) {
            case 1: return InputType.TYPE_CLASS_NUMBER;
            case 2: return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case 3: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case 4: return InputType.TYPE_CLASS_PHONE;
            case 5: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            case 6: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            case 7: return InputType.TYPE_CLASS_TEXT;
            case 8: return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }
}
