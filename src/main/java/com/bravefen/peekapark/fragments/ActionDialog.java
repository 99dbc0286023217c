/*
 * Shows a small dialog with Edit and Delete buttons for one stored item and reports the tapped
 * choice to the host activity through OnActionListener. It passes back the item id and database
 * position taken from the fragment arguments. The host must implement that interface, as onAttach
 * casts to it. An item id of 0 hides Delete, so only Edit can be chosen, and each button closes
 * the dialog right after its callback.
 */
package com.bravefen.peekapark.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.bravefen.peekapark.R;

public class ActionDialog extends PeekerDialogFragment implements View.OnClickListener {

	public interface OnActionListener {
		public void onDelete(int id, long pos);

		public void onEdit(int id, long pos);
	}

	private long mPosInDB;

	/**
	 * Both values go into the arguments bundle under "id" and "position", so onCreateDialog reads
	 * them back and they survive re-creation of the fragment.
	 */
	public static ActionDialog newInstance(long posInDB, int id) {
		ActionDialog frag = new ActionDialog();
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putLong("position", posInDB);
		frag.setArguments(args);
		return frag;
	}

	private OnActionListener mCallBack;

	private Button mDeleteButton;

	private Button mEditButton;

	private View mView;

	private Dialog mDialog;

	private int mItemId;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mPosInDB = getArguments().getLong("position");
		mItemId = getArguments().getInt("id");

		mView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_action, null);

		mDeleteButton = (Button) mView.findViewById(R.id.delete_button);
		mEditButton = (Button) mView.findViewById(R.id.edit_button);

		mDeleteButton.setOnClickListener(this);
		// Only the button is hidden; its listener stays set, so onClick still has a delete case.
		if (mItemId == 0) {
			mDeleteButton.setVisibility(View.GONE);
		}
		mEditButton.setOnClickListener(this);

		mDialog = new Dialog(getActivity());
		mDialog.setTitle(R.string.choose_action);
		mDialog.setContentView(mView);
		return mDialog;
	}

	/**
	 * Fails fast with a ClassCastException naming the activity, since onClick calls mCallBack
	 * without a null check.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallBack = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnActionListener");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.edit_button:
			mCallBack.onEdit(mItemId, mPosInDB);
			mDialog.dismiss();
			break;
		case R.id.delete_button:
			mCallBack.onDelete(mItemId, mPosInDB);
			mDialog.dismiss();
			break;
		}
	}
}
