/*
 * Process-wide mutable state shared across screens: network endpoints, storage paths, speed
 * settings, the chosen mode and two callback hooks. Tools.readConfig and Tools.saveConfig copy the
 * IP and both ports from a ConfigInfo into these fields. Tools.showDialog calls check after a
 * saved edit, so check must be assigned before that dialog's OK is pressed. setToDefault writes
 * through configInfo, which must be set first.
 */
package com.lansarix.config;

import android.os.Environment;

public class Global {
    public interface Check {
        void check();
    }

    /**
     * Invoked by Tools.showDialog after a new setting is saved; null until assigned.
     */
    public static Check check;

    public interface SendData {
        void sendData(byte[] buffer);
    }

    /**
     * Callback taking a raw byte buffer; null until assigned.
     */
    public static SendData sendData;

    public static String SERVER_IP = "192.168.0.238";  //SERVER IP地址
    public static int CONTROL_PORT = 2001;              //摄像机无线传输端口号

    /**
     * Read once when the class is initialised, so it stays fixed for the process.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();  //SD卡路径

    public static int VIDEO_PORT = 8080;               //视频流端口号
    public static int VIDEOMODE = 1;                      //视频流格式
    public static final String VIDEOPATH = "/lansarix/video/";  //录像的保存路径
    public static final String IMAGEPATH = "/lansarix/image/";  //照片的保存路径

    public static ConfigInfo configInfo;

    public static int offsetSpeed = 0;                     //左REG速度调节

    public static int offsetSpeed_temp = 0;                //左REG速度调节（暂时）
    public static int basicSpeed = 150;                    //右REG速度调节
    public static int basicSpeed_temp = 150;               //右REG速度调节（暂时）
    public static int offsetSpeedProgress = 50;
    public static int setShow = 0;                         //调节滑动条
    /**
     * Set to 1 or 2 by ModePagerAdapter just before it opens MainActivity.
     */
    public static int version = 1;
    /**
     * Set by ModePagerAdapter just before it opens BTActivity; empty until then.
     */
    public static String BluetoothVersion = "";   //蓝牙版本号

    public static void setToDefault() {
        // Only configInfo is reset here. SERVER_IP and the ports keep their values until
        // saveConfig or readConfig copies them over.
        configInfo.setIp("192.168.1.1");
        configInfo.setBasicSpeed(150);
        configInfo.setControlPort(2001);
        configInfo.setImagePath(Global.SDCARD_PATH + Global.IMAGEPATH);
        configInfo.setOffsetSpeed(0);
        configInfo.setVideoPort(8080);
        configInfo.setVideoPath(Global.SDCARD_PATH + Global.VIDEOPATH);
        configInfo.setOffsetSpeed(0);
        configInfo.setOffsetSpeedProgress(50);
    }
}
