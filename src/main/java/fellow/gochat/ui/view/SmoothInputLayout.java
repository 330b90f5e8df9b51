package fellow.gochat.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import fellow.gochat.R;

/**
 * Chat input area that keeps the soft keyboard and an input pane (emoji or more, the child
 * sil_lyt_pane) from showing at once. The text field is the child sil_edt_input. The listener
 * hears every change of the pane's visibility.
 */
public class SmoothInputLayout extends LinearLayout {

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(int visibility);
    }

    private OnVisibilityChangeListener listener;

    public SmoothInputLayout(Context context) {
        super(context);
    }

    public SmoothInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.listener = listener;
    }

    private View pane() {
        return findViewById(R.id.sil_lyt_pane);
    }

    private View input() {
        return findViewById(R.id.sil_edt_input);
    }

    private InputMethodManager imm() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void setPaneVisibility(int visibility) {
        if (pane().getVisibility() != visibility) {
            pane().setVisibility(visibility);
            if (listener != null) {
                listener.onVisibilityChange(visibility);
            }
        }
    }

    public boolean isInputPaneOpen() {
        return pane().getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the keyboard and shows the pane; with focus the text field keeps or takes the focus.
     */
    public void showInputPane(boolean focus) {
        closeKeyboard(!focus);
        if (focus) {
            input().requestFocus();
        }
        setPaneVisibility(View.VISIBLE);
    }

    public void closeInputPane() {
        setPaneVisibility(View.GONE);
    }

    /**
     * Closes the pane, focuses the text field and opens the keyboard.
     */
    public void showKeyboard() {
        closeInputPane();
        input().requestFocus();
        imm().showSoftInput(input(), InputMethodManager.SHOW_IMPLICIT);
    }

    public void closeKeyboard(boolean clearFocus) {
        imm().hideSoftInputFromWindow(input().getWindowToken(), 0);
        if (clearFocus) {
            input().clearFocus();
        }
    }

    /**
     * A touch on the text field brings up the keyboard, so the pane closes; the touch itself goes
     * on to the field.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isInputPaneOpen()) {
            int[] at = new int[2];
            input().getLocationOnScreen(at);
            float x = ev.getRawX() - at[0], y = ev.getRawY() - at[1];
            if (input().isShown() && x >= 0 && y >= 0 && x < input().getWidth() && y < input().getHeight()) {
                closeInputPane();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
