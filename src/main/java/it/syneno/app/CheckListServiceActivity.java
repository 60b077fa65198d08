/*
 * Lets the user pick a checklist photo from the camera or the gallery, keeps a local copy,
 * previews it, then either uploads it or returns it to the caller. When started for a result, the
 * action button sends the saved file's absolute path back under EXTRA_KEY_FILE_PATH and finishes.
 * Otherwise it calls the upload API and reports the outcome in a toast. The button stays disabled
 * until loadPhoto runs after a successful pick.
 */
package it.syneno.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import backend.ApiRequest;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.github.dhaval2404.imagepicker.constant.ImageProvider;

import entities.SendReportManager;

import java.io.File;

import supportUI.MyDialog;

import tools.intents.IntentsParameters;
import tools.manager.BleManager;
import tools.manager.SessionManager;
import tools.manager.StoreLocalManager;

public class CheckListServiceActivity extends ListenerBleEventActivity {

    private View btnImgCamera;
    private View btnUpload;
    private Uri fileUri;
    private ImageView mImgPreview;
    private TextView mTvWorkingHours;
    private TextView mTvBtnChkListText;
    private File mSavedFilePath;
    SessionManager sessionManager;
    BleManager bleManager;
    MyDialog dialogChangeNameTechAir;

    private SendReportManager.State currentState = SendReportManager.State.init;
    private String TAG = "CheckListServiceActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_service);
        View imgBack = findViewById(R.id.imageLeft);
        imgBack.setOnClickListener(this::onBackClick);
        mImgPreview = findViewById(R.id.img_preview);
        mImgPreview.setOnClickListener(this::onImageClick);
        btnImgCamera = findViewById(R.id.img_pic_select);
        mTvBtnChkListText = findViewById(R.id.tv_btn_chk_list);
        btnUpload = findViewById(R.id.view_action_send_photo);
        btnUpload.setOnClickListener(this::onSendPhotoClick);

        // Start with the button disabled and the camera icon showing, since no photo has been
        // picked yet.
        enableDisableUploadBtn(false);

        // Opened for a result, the button reads Save and onSendPhotoClick returns the path instead
        // of uploading.
        if (getCallingActivity() != null){
            mTvBtnChkListText.setText(getString(R.string.Save));
        }else{
            mTvBtnChkListText.setText(getString(R.string.Upload_Button));
        }

        sessionManager = SessionManager.getInstance(this);
        bleManager = BleManager.getInstace(this);

    }

    /**
     * Enabled hides the camera icon with INVISIBLE, so its layout space is kept, and shows the
     * button at full opacity. Disabled shows the icon and dims the button to 0.3.
     */
    private void enableDisableUploadBtn(boolean isEnabled){
        btnImgCamera.setVisibility(isEnabled ? View.INVISIBLE : View.VISIBLE);
        btnUpload.setAlpha(isEnabled ? 1.0f : 0.3f);
        btnUpload.setEnabled(isEnabled);
    }


    private void onSendPhotoClick(View view) {
        // Nothing has been picked yet, so there is no file to return or upload.
        if(fileUri == null){
            return;
        }
        if (getCallingActivity() != null){
            Intent returnIntent = new Intent();
            returnIntent.putExtra(IntentsParameters.Extra.EXTRA_KEY_FILE_PATH, mSavedFilePath.getAbsolutePath());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }else{
            uploadImage();
        }
    }

    private void onImageClick(View view) {
        // compress(1024) asks the picker to keep the image at about 1024 KB or less. The picked
        // image comes back through onActivityResult below.
        ImagePicker.Companion.with(this)
                .provider(ImageProvider.BOTH)
                .compress(1024)
                .start();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK is treated as a picked image, and the picker's Uri is copied to local
        // storage before the preview loads.
        if (resultCode == Activity.RESULT_OK) {
            fileUri = data.getData();
            mSavedFilePath = StoreLocalManager.saveImageCheckList(fileUri);
            loadPhoto(mSavedFilePath);
        }
    }

    // API
    private void uploadImage() {
        // Only the context, a flag and a callback are passed; the file to send is not given here.
        // Either outcome is shown only as a short toast, and the screen stays open.
        ApiRequest.uploadFileImageCheckList(CheckListServiceActivity.this, true, new ApiRequest.ApiResponse() {
            @Override
            public void onApiResponseSuccess(Object value) {
                Toast.makeText(CheckListServiceActivity.this, getString(R.string.Successful_Upload_Popup), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApiResponseFailed(Object value) {
                Toast.makeText(CheckListServiceActivity.this, getString(R.string.Unsuccessful_Upload_Popup), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadPhoto(File file){
        // Enabling comes first, so the button is usable as soon as a file exists, even while Glide
        // is still loading the preview.
        enableDisableUploadBtn(true);
        // Memory and disk caches are bypassed, so each load reads the file again instead of
        // showing an earlier cached image from the same path. It is cropped to fill the view and
        // drawn with 20-pixel rounded corners.
        Glide.with(this)
                .load(file.getPath())
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .transforms(
                        new CenterCrop(),
                        new RoundedCorners(20)
                ).into(mImgPreview);
    }
}
