/*
 * Hosts a two-page settings screen: page 0 is SetupFragment and page 1 is MediaFileManageFragment,
 * built lazily and kept in fields so the activity can call them later. When callMediaFileList is
 * called with a sound type, it asks for the storage and phone-state runtime permissions. On
 * Android 6.0 and later it also sends the user to the system screen that grants write-settings
 * access. Once permission is granted, either through the permission listener or through
 * onActivityResult, setMediaFileList changes the title, moves to page 1 and tells the fragment
 * which type to list. Back navigation returns from page 1 to page 0 before leaving the screen.
 */
package com.elrotec.android.bellring365;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.elrotec.android.bellring365.fragment.MediaFileManageFragment;
import com.elrotec.android.bellring365.fragment.SetupFragment;
import com.elrotec.android.bellring365.util.LogUtil;

import java.util.ArrayList;

/**
 * Settings screen: a pager holding the setup fragment and the media file list fragment.
 */
public class SetupActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tag
     */
    public static final String TAG = SetupActivity.class.getSimpleName();

    /**
     * Id of the managed progress dialog made in onCreateDialog; public so other classes can refer
     * to it.
     */
    public static final int PROGRESS_DIALOG = 0;

    private ImageButton imgbtnBack;
    private TextView txtTile;
    private ViewPager viewPager;
    private SetupFragmentAdapter setupFragmentAdapter;

    /**
     * Remembered by callMediaFileList so that setMediaFileList can still use it after the detour
     * through the permission screens.
     */
    private int mediaType = RingtoneManager.TYPE_RINGTONE;   // 1:벨소리, 2:알림음 ;

    private SetupFragment setupFragment = null;
    private MediaFileManageFragment mediaFileManageFragment = null;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to continue
     * to the media list.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION_MEDIA_LIST = 1000;

    private class SetupFragmentAdapter extends FragmentPagerAdapter {

        private SetupFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The count is 2, so only positions 0 and 1 reach this switch; any other position
            // would return null.
            Fragment result = null;
            switch (position) {
                case 0:
                    // Each fragment is created only the first time the pager asks for it, and the
                    // same object is kept in a field for setMediaFileList and the getters.
                    if (setupFragment == null) {
                        setupFragment = SetupFragment.newInstance(position);
                    }

                    result = setupFragment;
                    break;
                case 1:
                    if (mediaFileManageFragment == null) {
                        mediaFileManageFragment = MediaFileManageFragment.newInstance(position);
                    }

                    result = mediaFileManageFragment;
                    break;
            }

            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while building the views is logged and not thrown again, so in that case
        // the activity opens with its fields still null.
        try {
            setContentView(R.layout.activity_setup);

            imgbtnBack = (ImageButton) findViewById(R.id.imgbtn_back);
            imgbtnBack.setOnClickListener(this);

            txtTile = (TextView) findViewById(R.id.txt_title);

            viewPager = (ViewPager) findViewById(R.id.viewpager);
            setupFragmentAdapter = new SetupFragmentAdapter(getSupportFragmentManager());
            viewPager.setAdapter(setupFragmentAdapter);
        } catch (Exception e) {
            LogUtil.e(e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION_MEDIA_LIST) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                // The result code is ignored; the code checks canWrite again, and if the user came
                // back without granting access, nothing is shown.
                if (Settings.System.canWrite(this)) {
                    LogUtil.d("TAG", "CODE_WRITE_SETTINGS_PERMISSION_MEDIA_LIST success");

                    setMediaFileList();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if(viewPager != null){
            // On the media list page, back returns to the setup page and puts back its title, so a
            // second press is needed to leave the screen.
            if(viewPager.getCurrentItem() != 0){
                txtTile.setText("설정");
                viewPager.setCurrentItem(0);
            }else{
                super.onBackPressed();
            }
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DIALOG:
                return ProgressDialog.show(this, "", "Loading. Please wait...", true);
        }
        return super.onCreateDialog(id);
    }

    /**
     * Requests the needed runtime permissions (and write-settings access on Android 6.0+),
     * then shows the media file list.
     *
     * @param mediaType 1:벨소리, 2:알림음
     */
    public void callMediaFileList(int mediaType) {
        this.mediaType = mediaType;

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                LogUtil.d("Permission onPermissionGranted");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Write-settings access cannot be requested like a runtime permission, so the
                    // user is sent to the system screen for this app, and onActivityResult
                    // continues from there.
                    if (!Settings.System.canWrite(SetupActivity.this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION_MEDIA_LIST);
                    } else {
                        setMediaFileList();
                    }
                } else {
                    setMediaFileList();
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                LogUtil.d("Permission Denied\n" + deniedPermissions.toString());
            }
        };

        // Before Android 6.0 permissions are granted at install time, so the list is shown at
        // once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The first branch runs only when all three permissions are denied and asks for all of
            // them. The second runs when both storage permissions are granted and phone state is
            // denied, and asks for phone state only. Any other mix, for example read storage
            // denied with phone state granted, reaches the last branch, which asks for the two
            // storage permissions. That last branch also covers the case where all three are
            // already granted.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED &&
                    checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                // R(External Storage) & W(External Storage) & READ_PHONE_STATE
                new TedPermission(this)
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage(getString(R.string.message_permission_denied_storage_n_phone_state))
                        .setPermissions(
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .check();
            } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                // READ_PHONE_STATE
                new TedPermission(this)
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage(getString(R.string.message_permission_denied_phone_state))
                        .setPermissions(
                                Manifest.permission.READ_PHONE_STATE
                        )
                        .check();
            } else {
                // R(External Storage) & W(External Storage)
                new TedPermission(this)
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage(getString(R.string.message_permission_denied_storage))
                        .setPermissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .check();


            }
        } else {
            setMediaFileList();
        }
    }

    /**
     * Sets the title and switches the pager to the media file list page.
     */
    private void setMediaFileList() {
        // Does nothing until the pager has created page 1, because the fragment field is set only
        // in getItem or through the setter.
        if (mediaFileManageFragment != null) {
            // TYPE_RINGTONE gets the ringtone title, and any other type, such as
            // TYPE_NOTIFICATION, gets the message notification title.
            if (mediaType == RingtoneManager.TYPE_RINGTONE) {
                txtTile.setText("벨소리 설정");
            } else {
                txtTile.setText("문자알림음 설정");
            }
            viewPager.setCurrentItem(1);

            // The type is passed to the fragment after the page switch, so it loads the list
            // matching the title just set.
            mediaFileManageFragment.setList(mediaType);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Only the back image button is handled, and it takes the same path as the system back
            // key, including the return to the setup page.
            if (v.equals(imgbtnBack)) {
                onBackPressed();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public SetupFragment getSetupFragment() {
        return setupFragment;
    }

    public void setSetupFragment(SetupFragment setupFragment) {
        this.setupFragment = setupFragment;
    }

    public MediaFileManageFragment getMediaFileManageFragment() {
        return mediaFileManageFragment;
    }

    public void setMediaFileManageFragment(MediaFileManageFragment mediaFileManageFragment) {
        this.mediaFileManageFragment = mediaFileManageFragment;
    }
}
