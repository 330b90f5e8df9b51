package fellow.gochat.ui.view;

import android.content.Context;
import android.util.AttributeSet;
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
}
