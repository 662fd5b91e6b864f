package game.sdk.core.ui.purchase;

public interface PurchasingDialogListener {
    /** Third-party pay. */
    void onFirstOption();

    /** Google Play pay. */
    void onSecondOption();

    void onClose();
}
