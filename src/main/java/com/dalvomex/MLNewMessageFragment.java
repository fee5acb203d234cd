/*
 * Collects what is needed to open a new issue: name, optional email, title and an optional image.
 * The image area starts hidden. updateImage loads cached bytes by file name, shows a preview and
 * remembers the name, and the delete button hides the preview and forgets the name. The send menu
 * item validates the form and passes its values to the host through SendMessageCallback, and the
 * album item asks the host to pick an image through AlbumClickCallback. The host must be an
 * MLActivity implementing both callbacks.
 */
package com.dalvomex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvomex.utils.BitmapUtils;
import com.dalvomex.utils.ResourcesUtils;

public class MLNewMessageFragment extends Fragment {

	private EditText nameEditText;

	private EditText emailEditText;

	private EditText titleEditText;

	private ImageView image;

	private View imageContainer;

	private ImageButton deleteImageButton;
	
	private MLInputToolsFragment.AlbumClickCallback albumClickCallback;

	private MLInputToolsFragment.SendMessageCallback sendMessageCallback;

	/**
	 * Cache name of the attached image, or null when there is none; it is passed unchanged to
	 * onNewIssueCreated.
	 */
	private String fileName;

	private MLActivity activity;
	
	private MLActionProvider actionProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity = (MLActivity) getActivity();
		
		// onCreateOptionsMenu builds the send and gallery items through this provider, so it must
		// be set before the menu is created.
		actionProvider = new MLActionProvider(activity);

		return inflater.inflate(ResourcesUtils.layout("ml_hc_fragment_new_message"), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		
		titleEditText = (EditText) ResourcesUtils.find(view, "ml_edTitle");
		
		nameEditText = (EditText) ResourcesUtils.find(view, "ml_input_edName");
		
		emailEditText = (EditText) ResourcesUtils.find(view, "ml_input_edEmail");

		image = (ImageView) ResourcesUtils.find(view, "ml_ivImage");

		imageContainer = ResourcesUtils.find(view, "ml_imageContainer");
		
		deleteImageButton = (ImageButton) ResourcesUtils.find(view, "ml_ivDelete");

		deleteImageButton.setVisibility(View.GONE);

		image.setVisibility(View.GONE);

		imageContainer.setVisibility(View.GONE);

		deleteImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				image.setImageResource(0);

				image.setVisibility(View.GONE);
				
				imageContainer.setVisibility(View.GONE);

				deleteImageButton.setVisibility(View.GONE);

				fileName = null;

			}
		});
	}

	/**
	 * Checks trimmed name and title in that order; the first empty one gets an error and focus,
	 * e.g. a name of only spaces fails before the title is looked at. Email is not checked.
	 */
	private boolean validate() {

		String name = nameEditText.getText().toString().trim();

		if (TextUtils.isEmpty(name)) {

			nameEditText.setError(ResourcesUtils.str("ml_hc_errMsg_empty_name"));
			
			nameEditText.requestFocus();

			return false;
		}

		String title = titleEditText.getText().toString().trim();

		if (TextUtils.isEmpty(title)) {

			titleEditText.setError(ResourcesUtils.str("ml_hc_errMsg_empty_title"));
			
			titleEditText.requestFocus();

			return false;
		}

		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		actionProvider.provideMenu(inflater, menu).provideSend().provideGallery();
	}

	public void updateImage(String fileName) {

		byte[] data = MLHelpCenter.loadCache(fileName);

		Bitmap bitmap = BitmapUtils.decodeByArray(activity, data);
		
		image.setImageBitmap(bitmap);

		image.setVisibility(View.VISIBLE);

		deleteImageButton.setVisibility(View.VISIBLE);

		imageContainer.setVisibility(View.VISIBLE);

		this.fileName = fileName;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == ResourcesUtils.id("ml_hc_action_album")) {
		
			albumClickCallback.onClickAlbum();

		} else if (item.getItemId() == ResourcesUtils.id("ml_action_send")) {
			
			if (!validate()) {
				return true;
			}

			// Validation only trims for its check; name and title are sent exactly as typed.
			String issuerName = nameEditText.getText().toString();

			String issuerEmail = null;
			
			String title = titleEditText.getText().toString();
			
			// An empty email field is sent as null.
			if (!TextUtils.isEmpty(emailEditText.getText())) {

				issuerEmail = emailEditText.getText().toString();
			}

			sendMessageCallback.onNewIssueCreated(issuerName, issuerEmail, title, fileName);
			
		} else if (item.getItemId() == android.R.id.home) {
			
			activity.finish();
		}

		// Returns true for every item, so no item is passed on to other handlers.
		return true;

	}

	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		// The host must implement both callbacks, or these casts throw ClassCastException.
		albumClickCallback = (MLInputToolsFragment.AlbumClickCallback) activity;
		
		sendMessageCallback = (MLInputToolsFragment.SendMessageCallback) activity;
	}

	@Override
	public void onDetach() {
	
		super.onDetach();
		
		albumClickCallback = null;
		
		sendMessageCallback = null;
	}

}
