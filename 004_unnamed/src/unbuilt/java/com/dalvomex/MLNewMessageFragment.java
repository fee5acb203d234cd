/*
 * Form for opening a new issue with a name, an optional email, a title and an optional attached
 * image. The gallery menu item asks the host to pick an image through AlbumClickCallback. The host
 * then calls updateImage, which shows a preview and remembers the path. The send item checks the
 * input and passes the values to SendMessageCallback.onNewIssueCreated. The host is cast to
 * MLActivity and to both callback interfaces, so it must implement all of them.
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

/**
 * 新消息fragment
 */
public class MLNewMessageFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; menu clicks use them.
     */
    private MLInputToolsFragment.AlbumClickCallback albumCallback;
    private MLInputToolsFragment.SendMessageCallback sendCallback;
    private EditText  titleEdit;
    private EditText  nameEdit;
    private EditText  emailEdit;
    private ImageView imagePreview;
    private View imageContainer;
    private ImageButton deleteImageButton;
    /**
     * Null means no image is attached; it is set by updateImage and cleared by the delete button.
     */
    private String imagePath;
    private MLActionProvider actionProvider;
    private MLActivity    activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MLActivity) getActivity();
        // Created with the view because onCreateOptionsMenu uses it to build the menu.
        actionProvider = new MLActionProvider(activity);
        return inflater.inflate(ResourcesUtils.layout("ml_hc_fragment_new_message"), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleEdit = (EditText) ResourcesUtils.find(view, "ml_edTitle");
        nameEdit = (EditText) ResourcesUtils.find(view, "ml_input_edName");
        emailEdit = (EditText) ResourcesUtils.find(view, "ml_input_edEmail");
        imagePreview = (ImageView) ResourcesUtils.find(view, "ml_ivImage");
        imageContainer = ResourcesUtils.find(view, "ml_imageContainer");
        deleteImageButton = (ImageButton) ResourcesUtils.find(view, "ml_ivDelete");

        // The preview area stays hidden until updateImage shows it.
        deleteImageButton.setVisibility(View.GONE);
        imagePreview.setVisibility(View.GONE);
        imageContainer.setVisibility(View.GONE);
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the bitmap and the path, so a later send passes a null image path.
                imagePreview.setImageResource(0);
                imagePreview.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
                deleteImageButton.setVisibility(View.GONE);
                imagePath = null;
            }
        });
    }

    /***
     * 校验输入
     *
     * @return true 如果通过校验
     */
    private boolean validateInput() {
        // Checks the name first, then the title; only the first empty field gets an error and
        // focus. Whitespace-only counts as empty, and the email is not checked.
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name.trim())) {
            nameEdit.setError(ResourcesUtils.str("ml_hc_errMsg_empty_name"));
            nameEdit.requestFocus();
            return false;
        }

        //要聚焦到当前的view上来就需要调用view的requestFocus方法
        String topic = titleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(topic.trim())) {
            titleEdit.setError(ResourcesUtils.str("ml_hc_errMsg_empty_title"));
            titleEdit.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
       // Adds the send and gallery items to the menu.
       actionProvider.provideMenu(inflater,menu).provideSend().provideGallery();
    }

    public void updateImage(String imagePath) {
        // Reads and decodes the file synchronously on the main thread.
        byte[] imgData = MLHelpCenter.readFile(imagePath);
        Bitmap bitmap = BitmapUtils.decodeByArray(activity, imgData);
        imagePreview.setImageBitmap(bitmap);
        imagePreview.setVisibility(View.VISIBLE);
        deleteImageButton.setVisibility(View.VISIBLE);
        imageContainer.setVisibility(View.VISIBLE);
        this.imagePath = imagePath;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ResourcesUtils.id("ml_hc_action_album")) {
            //截取照片
            albumCallback.onClickAlbum();
        } else if (item.getItemId() == ResourcesUtils.id("ml_action_send")) {
            // Returns true even when the input is invalid, so the click is handled and nothing is
            // sent.
            if (!validateInput()) {
                return true;
            }
            String name = nameEdit.getText().toString();
            // An empty email field is sent as null; a whitespace-only email is not empty and is
            // sent as typed.
            String email = null;
            String title = titleEdit.getText().toString();
            if (!TextUtils.isEmpty(emailEdit.getText())) {
                email = emailEdit.getText().toString();
            }
            sendCallback.onNewIssueCreated(name, email, title, imagePath);
        }else if(item.getItemId()==android.R.id.home){
            activity.finish();
        }
        // Every item, including ones not matched above, is reported as handled.
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement both interfaces, or these casts throw ClassCastException.
        albumCallback = (MLInputToolsFragment.AlbumClickCallback) activity;
        sendCallback= (MLInputToolsFragment.SendMessageCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        albumCallback=null;
        sendCallback=null;
    }
}
