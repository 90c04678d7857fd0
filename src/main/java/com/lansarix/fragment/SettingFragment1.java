/*
 * Settings screen that lists six entries in a RecyclerView and writes edits into
 * Global.configInfo: the image and video folders, the IP address, the control and video ports, and
 * the display mode. Folder rows first ask for write access to external storage through
 * EasyPermissions. Once access is granted, the Explorer activity is opened, and its result comes
 * back through onActivityResult. The clicked row is kept in tempTextView so that the permission
 * and activity callbacks, which get no view, know which row to update. Text rows open a dialog
 * through Tools.showDialog, and their callbacks parse the new value into the config.
 */
package com.lansarix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansarix.R;
import com.lansarix.activity.Explorer;
import com.lansarix.adapter.MyAdapter;
import com.lansarix.config.ConfigInfo;
import com.lansarix.config.Global;
import com.lansarix.config.SettingInfo;
import com.lansarix.config.Tools;
import com.lansarix.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Request codes passed to getPermissions are 0 and 1 for the video folder and 2 and 3 for the
 * image folder. The odd codes come from a long click and pass the row's current path to Explorer;
 * the even ones pass none.
 */
public class SettingFragment1 extends Fragment implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "SettingFragment1";
    private View mView=null;
    /**
     * Rebuilt from scratch by every initContent call, so the reset button gets rows filled with
     * the values just restored in Global.configInfo.
     */
    private List<SettingInfo> content=null;
    private Context context=null;
    /**
     * Held as fields so onActivityResult can store the chosen folder in the right row after
     * Explorer returns.
     */
    private SettingInfo videoPath;
    private SettingInfo imagePath;
    /**
     * Last folder row clicked or long-clicked, read later by onPermissionsGranted and
     * onActivityResult.
     */
    private TextView tempTextView;
    private ConfigInfo configInfo_t;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated only once and then reused, while the list on it is rebuilt each
        // time.
        if(mView==null){
            mView=inflater.inflate(R.layout.activity_setting,container,false);
        }
        context =getContext();
        configInfo_t = Global.configInfo;
        RecyclerView recyclerView=mView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Must run before the adapter is built, because content stays null until initContent fills
        // it.
        initContent();
        final MyAdapter myAdapter=new MyAdapter(content);
        recyclerView.setAdapter(myAdapter);
        mView.findViewById(R.id.btn_default_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: defaults go into Global first so initContent reads them, then the
                // adapter gets the new list and the config is saved.
                Global.setToDefault();
                initContent();
                myAdapter.setContent(content);
                // Setting the adapter again makes the RecyclerView rebind every row from the new
                // list.
                recyclerView.setAdapter(myAdapter);
                Tools.saveConfig(getContext(), Global.configInfo);
                Global.check.check();
            }
        });
        return mView;
    }

    public void initContent(){
        content=new ArrayList<>();
        // Logs true when Global.configInfo is null; the lines below read from it, so it must be
        // loaded before this runs.
        LogUtil.d(TAG, "initContent: " + (Global.configInfo == null));

        //得到或者设置imagePath
        imagePath=new SettingInfo("Image Path",Global.configInfo.getImagePath());
        //设置onClick监听事件
        imagePath.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                // A click asks for code 2, which opens Explorer without a start path.
                tempTextView= (TextView) view;
                getPermissions(2);
            }
        });
        //设置longClick事件
        imagePath.setOnItemLongClickListener(new SettingInfo.OnItemLongClickListener() {
            @Override
            public void onLongClick(View view) {
                // A long click asks for code 3, which opens Explorer at the path shown on the row.
                tempTextView= (TextView) view;
                getPermissions(3);
            }
        });
        content.add(imagePath);

        //得到或者设置videoPath
        videoPath=new SettingInfo("Video Path",Global.configInfo.getVideoPath());
        videoPath.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                tempTextView= (TextView) view;
                getPermissions(0);
            }
        });
        videoPath.setOnItemLongClickListener(new SettingInfo.OnItemLongClickListener() {
            @Override
            public void onLongClick(View view) {
                tempTextView=(TextView) view;
                getPermissions(1);
            }
        });
        content.add(videoPath);
        //输入ip地址
        final SettingInfo settingInfo = new SettingInfo("IP Address", Global.configInfo.getIp());
        // Only digits and dots are accepted as typed characters; the full format is checked by the
        // regex set below.
        settingInfo.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return "0123456789.".toCharArray();
            }
            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        });
        settingInfo.setSettingCallBack(new SettingInfo.SettingCallBack() {
            @Override
            public void setConfigInfo() {
                Global.configInfo.setIp(settingInfo.getValue());
            }
        });
        settingInfo.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                Tools.showDialog(context,view,settingInfo);
            }
        });
        settingInfo.setMatchRegex("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\."
                +"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
                +"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
                +"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
        content.add(settingInfo);

        //通讯端口端口
        final SettingInfo controlSet = new SettingInfo("Control Port", "" + Global.configInfo.getControlPort());
        controlSet.setSettingCallBack(new SettingInfo.SettingCallBack() {
            @Override
            public void setConfigInfo() {
                // Integer.parseInt throws on text that is not a number; any value matching the
                // port regex below parses without error.
                Global.configInfo.setControlPort(Integer.parseInt(controlSet.getValue()));
            }
        });
        controlSet.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                Tools.showDialog (context,view,controlSet);
            }
        });
        // Ports 1 to 65535 without leading zeros: 8080 matches the first group and 65535 the last,
        // while 0, 065 and 65536 fail.
        controlSet.setMatchRegex("^(([1-9][0-9]{0,3})|([1-5]\\d{4})|(6[0-4]\\d{3})|(65[0-4]\\d{2})|(655[0-2]\\d)|(6553[0-5]))$");
        content.add(controlSet);
        //视频端口
        final SettingInfo videoSet = new SettingInfo("Video Port", "" + Global.configInfo.getVideoPort());
        videoSet.setSettingCallBack(new SettingInfo.SettingCallBack() {
            @Override
            public void setConfigInfo() {
                Global.configInfo.setVideoPort(Integer.parseInt(videoSet.getValue()));
            }
        });
        videoSet.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                Tools.showDialog(context,view,videoSet);
            }
        });
        videoSet.setMatchRegex("^(([1-9][0-9]{0,3})|([1-5]\\d{4})|(6[0-4]\\d{3})|(65[0-4]\\d{2})|(655[0-2]\\d)|(6553[0-5]))$");
        content.add(videoSet);
        //显示帧
        SettingInfo displayMode = new SettingInfo("DISPLAY_MODE", "" + Global.VIDEOMODE);
        displayMode.setOnItemClickListener(new SettingInfo.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between 1 and 2; any other current value becomes 1.
                if (Global.VIDEOMODE == 1) {
                    Global.VIDEOMODE = 2;
                } else {
                    Global.VIDEOMODE = 1;
                }
                ((TextView)view).setText("" + Global.VIDEOMODE);
            }
        });
        content.add(displayMode);

    }
    @Override
    public void onActivityResult(int requestCode ,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Result code 1 from Explorer means a folder was chosen; any other result leaves
        // everything unchanged. Both folder kinds read the "videoPath" extra, and a slash is
        // appended, so "/sdcard/Movies" becomes "/sdcard/Movies/".
        if(requestCode==1&&resultCode==1){
            String path = data.getStringExtra("videoPath")+'/';
            // The row text is updated only when a row was recorded, but the stored value and the
            // config are set either way.
            if (tempTextView!=null){
                tempTextView.setText(path);
            }
            videoPath.setValue(path);
            Global.configInfo.setVideoPath(path);
        }else if(requestCode==2&&resultCode==1){
            String path=data.getStringExtra("videoPath")+'/';
            if(tempTextView!=null){
                tempTextView.setText(path);
            }
            imagePath.setValue(path);
            Global.configInfo.setImagePath(path);
        }
    }

    /**
     * 动态得到外部存储器的写权限
     */
    public void getPermissions(int requestCode){

        // The answer arrives in onRequestPermissionsResult below, and EasyPermissions then routes
        // it with the same requestCode to onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.requestPermissions(this,getResources().getString(R.string.requestPerStr),R.string.yes,R.string.no,requestCode,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Creates the folder shown on the clicked row if it does not exist yet, before Explorer is
        // opened, so a long click can start browsing there.
        File file = new File(tempTextView.getText().toString());
        if(!file.exists())file.mkdirs();
        // Codes 0 and 1 start Explorer with request 1 (video folder), and codes 2 and 3 with
        // request 2 (image folder), matching the branches of onActivityResult.
        switch(requestCode){
            case 0:{
                Intent intent = new Intent(getContext(),Explorer.class);
                startActivityForResult(intent,1);
            }break;
            case 1:{
                Intent intent = new Intent(getContext(),Explorer.class);
                intent.putExtra("path",tempTextView.getText().toString());
                startActivityForResult(intent,1);
            }break;
            case 2:{
                Intent intent = new Intent(getContext(),Explorer.class);
                startActivityForResult(intent,2);
            }break;
            case 3:{
                Intent intent = new Intent(getContext(),Explorer.class);
                intent.putExtra("path",tempTextView.getText().toString());
                startActivityForResult(intent,2);
            }break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Builds one permission name per line, and the last newline is then cut off, so two
        // permissions A and B give "A\nB".
        StringBuffer stringBuffer=new StringBuffer();
        for (String perm:perms
                ) {
            stringBuffer.append(perm);
            stringBuffer.append('\n');
        }
        stringBuffer.replace(stringBuffer.length()-1,stringBuffer.length(),"");
        // The settings dialog appears only when some permission is permanently denied; an ordinary
        // denial shows nothing.
        if(EasyPermissions.somePermissionPermanentlyDenied(this, perms)){
            new AppSettingsDialog.Builder(this).setRationale(getResources().getString(R.string.needStr)+stringBuffer+getResources().getString(R.string.permissionStr)).setPositiveButton(getResources().getString(R.string.yes)).setNegativeButton(getResources().getString(R.string.no)).build().show();
        }
    }
    /**
     * These lifecycle overrides only log and save nothing; settings are saved only by the reset
     * button here.
     */
    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop: ");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy: ");
    }

    /**
     * Nothing extra is stored, so after recreation onCreateView rebuilds the list from
     * Global.configInfo.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
