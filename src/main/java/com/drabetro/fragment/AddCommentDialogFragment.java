/*
 * Shows a dialog holding a text field and a send button, and hands the typed text to the host
 * activity. onAttach casts the activity to Utils.OnPickerInteractionListener, onCreateDialog
 * inflates the layout and wires the button, and onClick puts the text in a Bundle under
 * "bundle_comment", passes it to the listener and closes the dialog. onDetach clears the listener.
 */
package com.drabetro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drabetro.R;
import com.drabetro.misc.Utils;

import dev.seltadex.libs.actionbarplus.app.ActionBarDialogFragment;

public class AddCommentDialogFragment extends ActionBarDialogFragment implements View.OnClickListener {

    private Utils.OnPickerInteractionListener mListener;
    /**
     * One Bundle lives for the fragment's life; a send overwrites the comment key before the
     * Bundle is passed on.
     */
    private Bundle bundle = new Bundle();
    private TextView commentText;
    private ImageButton sendComment;
    private View root;
    private AlertDialog alertDialog;

    public AddCommentDialogFragment() {
    }

    public static AddCommentDialogFragment newInstance(Bundle args) {
        AddCommentDialogFragment fragment = new AddCommentDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Add Message");
        root = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_comment, null);
        builder.setView(root);
        // Must run after root is inflated, because initControls looks its views up inside root;
        // called earlier, root would be null and the lookup would throw.
        initControls();
        alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    private void initControls() {
        commentText = (TextView) root.findViewById(R.id.commentText);
        sendComment = (ImageButton) root.findViewById(R.id.sendComment);
        sendComment.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here, when the fragment attaches,
            // with a message naming the activity, instead of failing at the first click.
            mListener = (Utils.OnPickerInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPickerInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendComment:
                // An untouched field gives an empty string, so an empty comment is still sent to
                // the listener.
                bundle.putString("bundle_comment", commentText.getText().toString());
                mListener.onPickerInteraction(bundle);
                // dismissAllowingStateLoss lets the dialog close even after the activity has saved
                // its state.
                dismissAllowingStateLoss();
                break;
        }
    }
}
