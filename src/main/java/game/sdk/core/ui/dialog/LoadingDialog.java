/*
 * A loading indicator that is a bare ProgressBar, with no layout inflated.
 */
package game.sdk.core.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

/**
 * A spinner the player cannot dismiss.
 */
public class LoadingDialog extends DialogFragment {

    public LoadingDialog() {
        // Neither back nor an outside touch closes the dialog, so the code that shows it must
        // dismiss it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ProgressBar(getContext());
    }
}
