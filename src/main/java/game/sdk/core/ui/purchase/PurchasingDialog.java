/*
 * Shows a dialog of three stacked buttons, built in code, that pass the player's choice of
 * third-party pay, Google Play pay or closing to a listener. The dialog never dismisses itself, so
 * what happens after a tap is up to the listener.
 */
package game.sdk.core.ui.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

/**
 * Lets the player choose third-party pay or Google Play; closed only through its close button.
 */
public class PurchasingDialog extends DialogFragment {

    private PurchasingDialogListener listener;

    public PurchasingDialog() {
        // Back presses and taps outside do not dismiss it, so closing is left to the listener's
        // onClose.
        setCancelable(false);
    }

    public void setListener(PurchasingDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Each lambda reads listener when it is clicked, so setListener must run before the first
        // tap; buttons appear top to bottom in the order they are added.
        addButton(layout, "第三方支付", v -> listener.onFirstOption());
        addButton(layout, "Google Play 支付", v -> listener.onSecondOption());
        addButton(layout, "關閉", v -> listener.onClose());
        return layout;
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        layout.addView(button);
    }
}
