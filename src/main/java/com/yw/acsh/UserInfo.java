/*
 * Shows the logged-in user's profile and lets the user edit its text fields and head photo through
 * a web service. onCreate first fills the views from the local UserCache entry for "SelectUserID".
 * Each onResume then calls GetUserInfo, and onResult copies the reply into userProfile, the cache
 * and the notification preferences before redrawing. Each text edit goes from an EditDialog to
 * updateUserField, which sends the whole profile with one field replaced; its own listener updates
 * the view and the cache when the reply carries Code 1. A new photo passes through camera (request
 * 0) or album (request 1), then crop (request 2), then hex encoding and upload, and a successful
 * upload clears the old image from the image caches.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.acsh2.R;

import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import dao.UserCache;

import org.json.JSONException;
import org.json.JSONObject;

import model.User;

import app.common.AppPreferences;
import app.common.ImageDisplayListener;
import app.common.PhotoCompressor;
import app.common.WebServiceClient;

import widget.EditDialog;
import widget.MessageDialog;
import widget.ToastUtils;

/**
 * 显示和修改用户信息
 */
public class UserInfo extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener {

    private Activity activity;
    private ImageView headView;
    private TextView nameView, loginNameView, contactsView, phoneView, emailView, addressView;
    private UserCache userInfoDao;
    private User userProfile;
    /**
     * photoName is the file name of the camera shot in the external storage root. headPhotoHex is
     * the hex text of the cropped image that is uploaded, and it is cleared after a successful
     * upload.
     */
    private String photoName, headPhotoHex;

    /**
     * These values are passed to the WebServiceClient constructor. onResult compares the requestId
     * it receives against the result constants below, which share the same values 0, 1 and 2.
     */
    private final int typeGetInfo = 0, typeUpdatePhoto = 1, typeUpdateInfo = 2;
    private final int resultGetInfo = 0, resultUpdatePhoto = 1, resultUpdateInfo = 2;

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        WebServiceClient client = new WebServiceClient(activity, typeGetInfo, false, "GetUserInfo");
        HashMap<String, Object> args = new HashMap<String, Object>();
        // Each call authenticates with the login name and password stored in preferences.
        args.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        args.put("password", AppPreferences.getInstance().getString("LoginPwd"));
        args.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
        client.addListener(this);
        client.execute(args);
    }

    /**
     * 上传用户头像
     */
    private void uploadHeadPhoto() {
        WebServiceClient client = new WebServiceClient(activity, typeUpdatePhoto, true, "UpdateUserHeadPhoto");
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        args.put("password", AppPreferences.getInstance().getString("LoginPwd"));
        args.put("photo", headPhotoHex);
        client.addListener(this);
        client.execute(args);
    }

    /**
     * 保存用户信息
     *
     * @param fieldId  信息项名称
     * @param value    新值
     * @param oldValue 原值
     */
    private void updateUserField(final int fieldId, final String value, final String oldValue) {
        // An unchanged value sends no request. Callers have already rejected empty text.
        if (value.equals(oldValue)) {
            return;
        }
        WebServiceClient client = new WebServiceClient(activity, typeUpdateInfo, true, "UpdateUserInfo");
        final HashMap<String, Object> args = new HashMap<String, Object>();
        //指定的用户
        args.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        args.put("password", AppPreferences.getInstance().getString("LoginPwd"));
        args.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));

        // The call always carries all five fields. The field being edited gets the new value and
        // the rest get the current userProfile values. For example, editing the phone to "123"
        // sends cellPhone "123" together with the current userName, contact, primaryEmail and
        // address1.
        if (fieldId == R.string.user_name) {
            args.put("userName", value);
        } else {
            args.put("userName", userProfile.getUserName());
        }

        if (fieldId == R.string.Contacts) {
            args.put("contact", value);
        } else {
            // The server's "contact" field maps to the profile's FirstName.
            args.put("contact", userProfile.getFirstName());
        }

        if (fieldId == R.string.PhoneNumber) {
            args.put("cellPhone", value);
        } else {
            args.put("cellPhone", userProfile.getCellPhone());
        }

        if (fieldId == R.string.email) {
            args.put("primaryEmail", value);
        } else {
            args.put("primaryEmail", userProfile.getPrimaryEmail());
        }

        if (fieldId == R.string.address) {
            args.put("address1", value);
        } else {
            args.put("address1", userProfile.getAddress());
        }

        // The reply goes to this dedicated listener rather than to the activity's onResult, so
        // that the captured fieldId and value are known when the reply arrives.
        client.addListener(new WebServiceClient.ResultListener() {

            @Override
            public void onResult(String methodName, int requestId,String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Only the update-info reply, with id 2, is handled. The local profile changes
                    // only after the server returns Code 1.
                    if (requestId == resultUpdateInfo) {
                        if (object.getInt("Code") == 1) {
                            // The keys are column names in the local cache. Only the edited column
                            // is written, for the user with userProfile's id.
                            ContentValues values = new ContentValues();
                            if (fieldId == R.string.user_name) {
                                values.put("UserName", value);
                                userProfile.setUserName(value);
                                nameView.setText(userProfile.getUserName());
                            }
                            if(fieldId == R.string.Contacts){
                                values.put("FirstName", value);
                                userProfile.setFirstName(value);
                                contactsView.setText(userProfile.getFirstName());
                            }
                            if (fieldId == R.string.PhoneNumber) {
                                values.put("CellPhone", value);
                                userProfile.setCellPhone(value);
                                phoneView.setText(userProfile.getCellPhone());
                            }
                            if (fieldId == R.string.email) {
                                values.put("PrimaryEmail", value);
                                userProfile.setPrimaryEmail(value);
                                emailView.setText(userProfile.getPrimaryEmail());
                            }
                            if (fieldId == R.string.address) {
                                values.put("Address", value);
                                userProfile.setAddress(value);
                                addressView.setText(userProfile.getAddress());
                            }
                            UserCache dao = new UserCache();
                            dao.updateUser(userProfile.getUserId(), values);
                        } else {
                            ToastUtils.makeText(R.string.alter_fail).show();
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is printed and dropped. The view and the cache keep their old
                    // values, and no toast is shown.
                    e.printStackTrace();
                }
            }
        });
        client.execute(args);
    }

    /**
     * 将byte转换成16进制string
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder("");
        // Null or empty input returns null, not an empty string.
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a signed byte into 0 to 255, and one-digit results are padded with a
            // leading 0. For example, byte -1 gives 255 and "ff", and byte 10 gives "a", which
            // becomes "0a". The output is always twice as long as the input.
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                builder.append(0);
            }
            builder.append(hv);
        }
        return builder.toString();
    }

    /**
     * 更新界面
     *
     * @param fromDao 是否先从本地缓存读取用户
     */
    private void refreshViews(boolean fromDao) {
        // When true, the profile comes from the cache entry for "SelectUserID". When false, the
        // userProfile already filled by onResult is used unchanged.
        if (fromDao) {
            userProfile = userInfoDao.getUser(AppPreferences.getInstance().getInt("SelectUserID"));
        }
        // ImageLoader fetches the head image URL asynchronously into headView, using the listener
        // it is given.
        ImageLoader.getInstance().displayImage(userProfile.getHeadImg(), headView, new ImageDisplayListener());
        nameView.setText(userProfile.getUserName());
        // The login name shown comes from the "LoginUser" preference, not from the profile.
        loginNameView.setText(AppPreferences.getInstance().getString("LoginUser"));
        contactsView.setText(userProfile.getFirstName());
        phoneView.setText(userProfile.getCellPhone());
        emailView.setText(userProfile.getPrimaryEmail());
        addressView.setText(userProfile.getAddress());
    }

    /**
     * 应用系统样式到顶部
     */
    private void applyTitleBackground() {
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
    }

    private void handleCropResult(Intent data) {
        Bundle bundle = data.getExtras();
        if (bundle != null && bundle.getParcelable("data") != null) {
            // The crop activity returns the image in the "data" extra because cropImage asks for
            // return-data. A cancelled or failed crop returns none, and nothing is sent.
            Bitmap bitmap = (Bitmap) bundle.getParcelable("data");
            headView.setImageBitmap(bitmap);
            // The bitmap is PNG-encoded and then hex-encoded, so the uploaded text is twice the
            // PNG's byte length.
            byte[] buffer = bitmapToBytes(bitmap);
            //将Byte[] 转换成字符串
            headPhotoHex = bytesToHex(buffer);
            uploadHeadPhoto();
        }
    }

    @Override
    public void onResult(String methodName, int requestId,String result) {
        try {
            JSONObject object = new JSONObject(result);
            if (requestId == resultGetInfo) {
                // Each key is read with getInt or getString, which throw JSONException if the key
                // is missing. One missing key skips the remaining fields, the cache write and the
                // refresh.
                if(object.getInt("Code")==1){
                    userProfile.setUserId(object.getInt("UserID"));
                    userProfile.setUserName(object.getString("UserName"));
                    userProfile.setLoginName(object.getString("LoginName"));
                    userProfile.setHeadImg(object.getString("HeadImg"));
                    userProfile.setFirstName(object.getString("FirstName"));
                    userProfile.setCellPhone(object.getString("CellPhone"));
                    userProfile.setPrimaryEmail(object.getString("PrimaryEmail"));
                    userProfile.setAddress(object.getString("Address1"));
                    userProfile.setIsSOS(object.getString("IsSOS"));
                    userProfile.setIsVibrate(object.getString("IsVibrate"));
                    userProfile.setIsOffLine(object.getString("IsOffLine"));
                    userProfile.setIsLowbat(object.getString("IsLowbat"));
                    userProfile.setIsPowerOff(object.getString("IsPowerOff"));
                    userProfile.setIsEnter(object.getString("IsEnter"));
                    userProfile.setIsExit(object.getString("IsExit"));
                    userProfile.setIsExpired(object.getString("IsExpired"));
                    userProfile.setIsOpen(object.getString("IsOpen"));
                    userProfile.setIsSound(object.getString("IsSound"));
                    userProfile.setIsShake(object.getString("IsShake"));
                    // The server sends these flags as strings, and only "1" counts as on.
                    AppPreferences.getInstance().putBoolean("IsNoti", userProfile.getIsOpen().equals("1"));
                    AppPreferences.getInstance().putBoolean("IsNotiSound", userProfile.getIsSound().equals("1"));
                    AppPreferences.getInstance().putBoolean("IsNotiVibrate", userProfile.getIsShake().equals("1"));
                    //更新本地缓存
                    userInfoDao.updateUser(AppPreferences.getInstance().getInt("SelectUserID"), userProfile);

                    //仅中文环境显示
                    if (object.has("gaPhone") && (Locale.getDefault().toString().toLowerCase().contains("zh"))) {
                        ((TextView) findViewById(R.id.tv_gaPhone)).setText(object.getString("gaPhone"));
                        // The gaPhone row is shown only when the reply has "gaPhone" and the
                        // default locale string contains "zh". Otherwise the row keeps its layout
                        // visibility.
                        findViewById(R.id.rl_gaPhone).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_gaPhone_title).setVisibility(View.VISIBLE);
                    }
                    // The views are redrawn from the freshly filled userProfile without rereading
                    // the cache.
                    refreshViews(false);
                }else{
                    ToastUtils.makeText(R.string.get_user_info_fail).show();
                }
            } else if (requestId == resultUpdatePhoto) {
                if (object.getInt("Code") == 1) {
                    // The cache entries for the old head URL are evicted before the new PhotoUrl
                    // replaces it, so a cached copy of the old image is not shown again.
                    DiskCacheUtils.removeFromCache(userProfile.getHeadImg(), ImageLoader.getInstance().getDiskCache());
                    MemoryCacheUtils.removeFromCache(userProfile.getHeadImg(), ImageLoader.getInstance().getMemoryCache());
                    userProfile.setHeadImg(object.getString("PhotoUrl"));
                    headPhotoHex = "";
                } else {
                    ToastUtils.makeText(R.string.alter_fail).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
        return out.toByteArray();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera result is handled outside the data check because, with EXTRA_OUTPUT set, the
        // camera may return null data. The photo is compressed in place, and it is cropped only if
        // the file exists.
        if (requestCode == 0) {
            PhotoCompressor.compressPhoto(photoName);
            File tempFile = new File(Environment.getExternalStorageDirectory() + "/" + photoName);
            if (tempFile.exists()) {
                cropImage(Uri.fromFile(tempFile));
            }
        }
        // The album pick (request 1) and the crop (request 2) both deliver their results in the
        // returned Intent.
        if (data != null) {
            if (requestCode == 1) {
                cropImage(data.getData());
            } else if (requestCode == 2) {
                handleCropResult(data);
            }
        }
    }

    /**
     * 按键处理事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
                break;
            case R.id.rl_contacts:
                // Each edit dialog opens with the current value. Empty input is ignored, and the
                // current value is passed as oldValue so that an unchanged entry sends no request.
                EditDialog contactsDialog = new EditDialog(activity, R.string.Contacts, InputType.TYPE_CLASS_TEXT);
                contactsDialog.setText(userProfile.getFirstName());
                contactsDialog.setOnETClickListener(new EditDialog.OnEtClickListener() {
                    @Override
                    public void onEtClick(String text) {
                        if (!TextUtils.isEmpty(text)) {
                            updateUserField(R.string.Contacts, text, userProfile.getFirstName());
                        }
                    }
                });
                contactsDialog.show();
                break;
            case R.id.rl_phone_no:
                EditDialog phoneDialog = new EditDialog(activity, R.string.PhoneNumber, InputType.TYPE_CLASS_PHONE);
                phoneDialog.setText(userProfile.getCellPhone());
                phoneDialog.setOnETClickListener(new EditDialog.OnEtClickListener() {

                    @Override
                    public void onEtClick(String text) {
                        if (!TextUtils.isEmpty(text)) {
                            updateUserField(R.string.PhoneNumber, text, userProfile.getCellPhone());
                        }
                    }
                });
                phoneDialog.show();
                break;
            case R.id.rl_email:
                EditDialog emailDialog = new EditDialog(activity, R.string.email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                emailDialog.setText(userProfile.getPrimaryEmail());
                emailDialog.setOnETClickListener(new EditDialog.OnEtClickListener() {

                    @Override
                    public void onEtClick(String text) {
                        if (!TextUtils.isEmpty(text)) {
                            updateUserField(R.string.email, text, userProfile.getPrimaryEmail());
                        }
                    }
                });
                emailDialog.show();
                break;
            case R.id.rl_address:
                EditDialog addressDialog = new EditDialog(activity, R.string.address, InputType.TYPE_CLASS_TEXT);
                addressDialog.setText(userProfile.getAddress());
                addressDialog.setOnETClickListener(new EditDialog.OnEtClickListener() {

                    @Override
                    public void onEtClick(String text) {
                        if (!TextUtils.isEmpty(text)) {
                            updateUserField(R.string.address, text, userProfile.getAddress());
                        }
                    }
                });
                addressDialog.show();
                break;
            case R.id.iv_head:
                // The camera writes photoName on external storage, which request 0 reads back; the
                // album hands a picked image to request 1.
                final MessageDialog photoDialog = new MessageDialog(activity, R.string.alter_head, true);
                photoDialog.show();
                photoDialog.leftButton.setText(R.string.camera);
                photoDialog.leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        photoDialog.dismiss();
                        // A timestamp names the shot. photoName is saved in onSaveInstanceState so
                        // that request 0 can still find the file if the activity is recreated
                        // while the camera is open.
                        photoName = System.currentTimeMillis() + ".jpg";
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), photoName)));
                        startActivityForResult(cameraIntent, 0);
                    }
                });
                photoDialog.rightButton.setText(R.string.album);
                photoDialog.rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        photoDialog.dismiss();
                        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
                    }
                });
                break;
            case R.id.rl_gaPhone:
                Intent phoneIntent = new Intent(this, BindPhoneAct.class);
                // The phone-binding screen receives the selected user id and a TypeID of 0.
                phoneIntent.putExtra("ID", AppPreferences.getInstance().getInt("SelectUserID"));
                phoneIntent.putExtra("TypeID", 0);
                startActivity(phoneIntent);
                break;
            case R.id.tv_name:
                EditDialog nameDialog = new EditDialog(activity, R.string.user_name, InputType.TYPE_CLASS_TEXT);
                nameDialog.setText(userProfile.getUserName());
                nameDialog.setOnETClickListener(new EditDialog.OnEtClickListener() {

                    @Override
                    public void onEtClick(String text) {
                        if (!TextUtils.isEmpty(text)) {
                            updateUserField(R.string.user_name, text, userProfile.getUserName());
                        }
                    }
                });
                nameDialog.show();
                // Names are limited to 20 characters.
                nameDialog.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        // This restores the camera file name kept by onSaveInstanceState, which request 0 needs.
        if (savedInstanceState != null) {
            photoName = savedInstanceState.getString("photoName");
        }
        App.getInstance().addActivity(this);
        activity = this;
        userInfoDao = new UserCache();
        /**按键事件**/
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.rl_contacts).setOnClickListener(this);
        findViewById(R.id.rl_phone_no).setOnClickListener(this);
        findViewById(R.id.rl_email).setOnClickListener(this);
        findViewById(R.id.rl_address).setOnClickListener(this);
        findViewById(R.id.rl_gaPhone).setOnClickListener(this);
        headView = (ImageView) findViewById(R.id.iv_head);
        headView.setOnClickListener(this);
        nameView = (TextView) findViewById(R.id.tv_name);
        nameView.setOnClickListener(this);
        loginNameView = (TextView) findViewById(R.id.tv_login_name);
        contactsView = (TextView) findViewById(R.id.tv_contacts);
        phoneView = (TextView) findViewById(R.id.tv_phone_no);
        emailView = (TextView) findViewById(R.id.tv_email);
        addressView = (TextView) findViewById(R.id.tv_address);

        // Cached data fills the screen before onResume's network reply arrives.
        refreshViews(true);
        applyTitleBackground();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The profile is reloaded on every resume, including after returning from the camera, crop
        // or phone-binding screens.
        loadUserInfo();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("photoName", photoName);
        super.onSaveInstanceState(outState);
    }

    /**
     * 调用系统裁剪功能
     *
     * @param uri 图片地址
     */
    public void cropImage(Uri uri) {
        // The system crop is asked for a square (1:1) region scaled to 128 by 128. return-data
        // puts the bitmap in the result extras, which request 2 hands to handleCropResult.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 128);
        intent.putExtra("outputY", 128);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 2);
    }
}
