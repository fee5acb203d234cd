/*
 * Shows a two-button message dialog whose texts travel through fragment arguments and whose clicks
 * are forwarded to the host activity. newInstance packs the message and button labels into a
 * Bundle, and onCreate copies them into fields. onViewCreated then looks up the views by resource
 * name, fills them in and wires the click listeners. The callback reference is set in onAttach and
 * cleared in onDetach, so clicks reach the host only while the fragment is attached.
 */
package com.dalvomex;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvomex.utils.ResourcesUtils;

/**
 * Two-button message dialog. Clicks go to the host activity only when it implements
 * DialogActionCallback; otherwise they do nothing.
 */
public class MLDialogFragment extends DialogFragment {
    /**
     * These hold the argument texts between onCreate and onViewCreated; they stay null if no
     * arguments were set.
     */
    private String leftButtonText;
    private String rightButtonText;
    private String message;

    /**
     * These stay null until onViewCreated looks them up in the inflated layout.
     */
    private Button btnLeft;
    private Button btnRight;
    private TextView tvMessage;

    public MLDialogFragment() {

    }

    /**
     * This stays null unless the host activity implements DialogActionCallback, which is why each
     * click handler checks it first.
     */
    private DialogActionCallback dialogActionCallback;

    /**
     * Texts are held in arguments, so a fragment the system recreates through the
     * empty constructor keeps them.
     */
    public static MLDialogFragment newInstance(String message, String leftButtonText, String rightButtonText) {
        MLDialogFragment fragment = new MLDialogFragment();
        Bundle args = new Bundle();
        args.putString("leftButtonText", leftButtonText);
        args.putString("rightButtonText", rightButtonText);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the empty constructor instead of
        // newInstance.
        Bundle args = getArguments();
        if (args != null) {
            leftButtonText = args.getString("leftButtonText");
            rightButtonText = args.getString("rightButtonText");
            message = args.getString("message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title must be dropped before the dialog gets its content view, which happens after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout id is looked up by name, and attachToRoot is false because the dialog
        // fragment attaches the returned view itself.
        return inflater.inflate(ResourcesUtils.layout("ml_hc_fragment_dialog"), container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This only delegates, so the dialog keeps the default DialogFragment setup.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The casts assume the named views are a Button and a TextView, otherwise a
        // ClassCastException is thrown here.
        btnLeft = (Button) ResourcesUtils.find(view, "ml_dialog_btnLeft");
        btnRight = (Button) ResourcesUtils.find(view, "ml_dialog_btnRight");
        tvMessage = (TextView) ResourcesUtils.find(view, "ml_dialog_msg");

        btnLeft.setText(leftButtonText);
        btnRight.setText(rightButtonText);
        tvMessage.setText(message);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is passed so the host can dismiss it.
                if (dialogActionCallback != null) {
                    dialogActionCallback.onDialogLeftButtonClicked(getDialog());
                }
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogActionCallback != null) {
                    // This mirrors the left button but calls the right-button method.
                    dialogActionCallback.onDialogRightButtonClicked(getDialog());
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the activity is checked, so a parent fragment implementing the interface is never
        // picked up.
        if (activity instanceof DialogActionCallback) {
            dialogActionCallback = (DialogActionCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached dialog keeps no reference to the activity.
        dialogActionCallback = null;
    }

    public interface ClickScoreCallback {
        public void onScoreClicked();
    }

    /**
     * The host implements this interface, and each method receives the dialog that was clicked.
     */
    public interface DialogActionCallback {
        public void onDialogLeftButtonClicked(Dialog dialog);

        public void onDialogRightButtonClicked(Dialog dialog);
    }
}
