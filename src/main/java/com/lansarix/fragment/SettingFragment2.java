package com.lansarix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lansarix.R;
import com.lansarix.activity.TabActivity;
import com.lansarix.config.Global;
import com.lansarix.config.Tools;
import com.lansarix.service.ConnectService;
import com.lansarix.util.LogUtil;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Motor speed screen. basicSeekBar sets the basic speed, and offsetSeekBar sets a left/right offset
 * whose range shrinks as the basic speed grows.
 */
public class SettingFragment2 extends Fragment {

    private View mView=null;
    private SeekBar offsetSeekBar=null;
    private SeekBar basicSeekBar=null;
    private TextView offsetText=null;
    private TextView basicText=null;
    private Switch aSwitch=null;
    private static final int MAXSPEED = 255;
    private ScheduledExecutorService pool;
    private static final String TAG = "SettingFragment2";
    private ConnectService service;
    String temp = "\r\n\n";

    /**
     * Every 500 ms, sends the speeds only if they changed since the last send. This runs on the
     * pool thread, not the UI thread. The snapshot is taken before the send, so a value changed
     * meanwhile differs from it and goes out at the next run.
     */
    private final TimerTask task=new TimerTask() {
        @Override
        public void run() {
            if((Global.offsetSpeed!=Global.offsetSpeed_temp)||(Global.basicSpeed!=Global.basicSpeed_temp)){
                Global.offsetSpeed_temp = Global.offsetSpeed;
                Global.basicSpeed_temp = Global.basicSpeed;
                sendData(3);
            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView==null){
            mView=inflater.inflate(R.layout.test_layout,container,false);
        }
        init();
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new pool is created here because onStop shuts the previous one down; a screen that
        // comes back keeps its view, so onCreateView is not called again.
        pool = Executors.newScheduledThreadPool(1);
        //设置定时器
        pool.scheduleAtFixedRate(task,100,500, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
         LogUtil.d(TAG, "onDestroyView: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop: ");
        if(pool!=null&&!pool.isShutdown()){
            pool.shutdownNow();//关闭线程
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Switches the current off when leaving the screen, so the device is not left running.
        if(aSwitch.isChecked()){
            aSwitch.setChecked(false);
            sendData(2);
        }
        LogUtil.d(TAG, "onPause: ");
        // Saves the basic speed, the offset and the slider position, so init can restore them.
        Global.configInfo.setBasicSpeed(Global.basicSpeed);
        Global.configInfo.setOffsetSpeed(Global.offsetSpeed);
        Global.configInfo.setOffsetSpeedProgress(Global.offsetSpeedProgress);
        Tools.saveConfig(getContext(), Global.configInfo);
    }

    /**
     * type 1 starts, 2 stops and 3 sends the speeds. With offsetSpeed=-50 and basicSpeed=155,
     * version 2 sends bytes {115, 155, 0, 50}; otherwise it sends "SZ_K-50T155\r\n\n".
     */
    public void sendData(final int type){

        // The host activity must be a TabActivity.
        if(service==null)service=((TabActivity)getActivity()).service;
            if(Global.version==2){
                switch (type){
                    case 1:service.sendData((byte)1);break;
                    case 2:service.sendData((byte)5);break;
                    case 3: {
                        byte data[] = new byte[4];
                        data[0] = 115;
                        data[1] = (byte)Global.basicSpeed;
                        // A positive offset goes in byte 2 (left), and a negative one as its
                        // magnitude in byte 3 (right).
                        if(Global.offsetSpeed>0){
                            data[2] = (byte)Math.abs(Global.offsetSpeed);
                            data[3] = (byte)0;
                        }else {
                            data[2] = (byte)0;
                            data[3] = (byte)Math.abs(Global.offsetSpeed);
                        }
                        service.sendData(data);
                    }break;
                }
            }else{
                switch (type){
                    case 1:service.sendData("MD_up");break;
                    case 2:service.sendData("MD_stop");break;
                    case 3:service.sendData("SZ_K"+Global.offsetSpeed+"T"+Global.basicSpeed+temp);break;
                }

            }

    }
    private void init(){


        Global.offsetSpeed =Global.configInfo.getOffsetSpeed();
        Global.basicSpeed =Global.configInfo.getBasicSpeed();

        Global.offsetSpeedProgress =Global.configInfo.getOffsetSpeedProgress();
        // Equal snapshots keep the timer from resending the values it just loaded.
        Global.offsetSpeed_temp = Global.offsetSpeed;
        Global.basicSpeed_temp = Global.basicSpeed;

        offsetSeekBar=mView.findViewById(R.id.seekBar);
        basicSeekBar=mView.findViewById(R.id.seekBar2);
        offsetText=mView.findViewById(R.id.textView);
        basicText=mView.findViewById(R.id.textView3);
        // basicSpeed is already loaded, so the offset range is right. The offset is recomputed from
        // the saved slider position.
        changeOffsetSpeed(Global.offsetSpeedProgress);
        offsetSeekBar.setProgress(Global.offsetSpeedProgress);
        basicSeekBar.setProgress(Global.basicSpeed);

        basicText.setText("Basic Speed:"+Global.basicSpeed);



        aSwitch=mView.findViewById(R.id.switch2);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    sendData(1);//开启电流
                }else{
                    sendData(2);
                }
            }
        });
        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                changeOffsetSpeed(i);//改变offsetText的值
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        basicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                Global.basicSpeed =i;

                basicText.setText("Basic Speed:"+Global.basicSpeed);
                // At MAXSPEED the range is 0, so the offset slider is centred and locked.
                if(Global.basicSpeed ==MAXSPEED){
                    offsetSeekBar.setProgress(50);
                    changeOffsetSpeed(50);
                    offsetSeekBar.setEnabled(false);
                }else{
                    if(!offsetSeekBar.isEnabled())offsetSeekBar.setEnabled(true);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * 改变offsetText的值为offsetSpeed
     * @param i
     */
    public void changeOffsetSpeed(int i){
        // With basicSpeed=155, min is 100. i=25 gives +50 (left), i=50 gives 0 and i=75 gives -50
        // (right).
        int min=MAXSPEED-Global.basicSpeed;
        if(i<50){
            Global.offsetSpeed=min*2*i/100;
            Global.offsetSpeed=min-Global.offsetSpeed;
        }else{
            Global.offsetSpeed=min*2*i/100;
            Global.offsetSpeed=Global.offsetSpeed-min;
            Global.offsetSpeed=-Global.offsetSpeed;//全局速度更改
        }
        Global.offsetSpeedProgress=i;
        if(Global.offsetSpeed>0){
            offsetText.setText("Left Speed:+"+Math.abs(Global.offsetSpeed));
        }else if(Global.offsetSpeed<0){
            offsetText.setText("Right Speed:+"+Math.abs(Global.offsetSpeed));
        }else{
            offsetText.setText("Left Speed:+0  Right Speed:+0");
        }

    }
    /**
     * Inverse of the left-hand branch: with offsetSpeed=50 and min=100, it returns 500*50/1000 = 25.
     * min must be non-zero, so basicSpeed must be below 255.
     */
    public int calcProgress(){
        int min=MAXSPEED-Global.basicSpeed;
        return 500*(min-Global.offsetSpeed)/(min*10);
    }


    /**
     * 当其它界面出现时使调速界面消失
     */
    public void disappear(){
        // This may be called before the view has been created.
        if(aSwitch==null)return;
        if(aSwitch.isChecked()){
            sendData(2);//关闭电流
            aSwitch.setChecked(false);
        }
    }

}
