/*
 * Helpers for the app's settings: Toast tips, saving a ConfigInfo to the private "config_data"
 * preferences and loading it back, an IPv4 check, a seconds-to-clock formatter, the numeric edit
 * dialog for a SettingInfo row, and byte/int conversions. saveConfig and readConfig both copy the
 * IP and the two ports into Global, so those fields follow whatever was last saved or read. In
 * showDialog, a valid entry updates the row, runs its callback, saves Global.configInfo and calls
 * Global.check, in that order.
 */
package com.lansarix.config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lansarix.R;

import java.lang.reflect.Field;

public class Tools {
    public static void tips(Context context, String string) {           //alert提醒框
        // Concatenating with "" turns a null string into the text "null" instead of throwing.
        Toast.makeText(context, "" + string, Toast.LENGTH_SHORT).show();
    }

    public static void saveConfig(Context context, ConfigInfo configInfo) {        //保存配置信息
        SharedPreferences.Editor editor = context.getSharedPreferences("config_data", Context.MODE_PRIVATE).edit();
        editor.putString("ip", configInfo.getIp());
        editor.putInt("videoPort", configInfo.getVideoPort());
        editor.putInt("controlPort", configInfo.getControlPort());
        editor.putString("videoUrl", configInfo.getVideoUrl());
        editor.putInt("speedLeft", configInfo.getSpeedLeft());
        editor.putInt("speedRight", configInfo.getSpeedRight());
        editor.putInt("basicSpeed", configInfo.getBasicSpeed());
        editor.putInt("offsetSpeed", configInfo.getOffsetSpeed());
        editor.putInt("offsetSpeedProgress", configInfo.getOffsetSpeedProgress());
        editor.putString("videoPath", configInfo.getVideoPath());
        editor.putString("imagePath", configInfo.getImagePath());

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a failed write is not reported here.
        editor.apply();


        Global.SERVER_IP = configInfo.getIp();
        Global.CONTROL_PORT = configInfo.getControlPort();
        Global.VIDEO_PORT = configInfo.getVideoPort();
    }

    public static ConfigInfo readConfig(Context context) {                //读取配置信息
        ConfigInfo configInfo = new ConfigInfo();

        SharedPreferences preferences = context.getSharedPreferences("config_data", Context.MODE_PRIVATE);

        // Defaults used for keys never saved. The IP default matches Global.setToDefault, and
        // videoUrl falls back to the literal text "null", not a null reference.
        configInfo.setIp(preferences.getString("ip", "192.168.1.1"));
        configInfo.setControlPort(preferences.getInt("controlPort", 2001));
        configInfo.setVideoPort(preferences.getInt("videoPort", 8080));
        configInfo.setVideoUrl(preferences.getString("videoUrl", "null"));
        configInfo.setSpeedLeft(preferences.getInt("speedLeft", 250));
        configInfo.setSpeedRight(preferences.getInt("speedRight", 200));
        configInfo.setBasicSpeed(preferences.getInt("basicSpeed", 150));
        configInfo.setOffsetSpeed(preferences.getInt("offsetSpeed", 0));
        configInfo.setOffsetSpeedProgress(preferences.getInt("offsetSpeedProgress", 50));
        configInfo.setImagePath(preferences.getString("imagePath", Global.SDCARD_PATH + Global.IMAGEPATH));
        configInfo.setVideoPath(preferences.getString("videoPath", Global.SDCARD_PATH + Global.VIDEOPATH));

        Global.SERVER_IP = configInfo.getIp();
        Global.CONTROL_PORT = configInfo.getControlPort();
        Global.VIDEO_PORT = configInfo.getVideoPort();

        return configInfo;
    }

    public static boolean matchRegex(String string) {                 //正则表达式
        if (string.matches("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$")) {
            return true;
        }
        return false;
    }

    /**
     * time is in seconds, and hours do not wrap at 24. For example, 90061 gives 25 hours, 61 / 60
     * = 1 minute and 1 second, so the result is "25:01:01".
     */
    public static String getTimeStr(long time) {

        //计算秒
        int sec = (int) (time % 60);
        //计算分钟
        int min = (int) ((time % 3600) / 60);
        //计算小时
        int hour = (int) (time / 3600);

        //输出为标准时间格式
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * Opens a number-only dialog prefilled from view, which must be a TextView. Each button sets
     * the private mShowing field of the Dialog two superclasses up by reflection. Setting it to
     * false before the built-in dismiss makes dismiss treat the dialog as hidden, so it stays
     * open. Setting it to true lets it close. If the reflection fails, the trace is printed and
     * the dialog closes as usual.
     */
    public static void showDialog(final Context context, final View view, final SettingInfo settingInfo) {    //Dialog提醒信息
        final TextView temp = (TextView) view;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(context.getResources().getString(R.string.inputStr));
        final EditText editText = new EditText(context);            //输入框
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);          //限制输入框内容，数字
        editText.setTextColor(Color.BLACK);                                 //字体颜色为黑色
        editText.setText(temp.getText());
        // A row's own KeyListener replaces the number-only input set above, so it decides which
        // characters can be typed.
        if (settingInfo.getKeyListener() != null)
            editText.setKeyListener(settingInfo.getKeyListener());
        // Stops the keyboard from switching to a full-screen editor, for example in landscape.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        builder.setView(editText);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String string = editText.getText().toString();
                // Empty input is dropped and the dialog closes as usual, keeping the old value;
                // mShowing is restored as below, in case an earlier entry was rejected.
                if (string == null || string.equals("")) {
                    try {
                        Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Rejected input shows a toast and keeps the dialog open with the typed text, so
                // the user can correct it.
                if (settingInfo.getMatchRegex() != null && !string.matches(settingInfo.getMatchRegex())) {
                    tips(context, settingInfo.getTitle() + context.getResources().getString(R.string.illegalStr));
                    Field field = null;
                    try {
                        field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Global.configInfo and Global.check must both be non-null when a valid value is
                // accepted.
                settingInfo.setValue(string);
                if (settingInfo.getSettingCallBack() != null)
                    settingInfo.getSettingCallBack().setConfigInfo();
                temp.setText(string);
                Tools.saveConfig(context, Global.configInfo);
                Global.check.check();

                Field field = null;
                try {
                    field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //退出
                Field field = null;
                try {
                    field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Turns off the back key and outside taps as ways to close the dialog.
        builder.setCancelable(false);                           //禁止返回键
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);               //点击空白区域可取消
        // That makes the dialog cancelable again, so the back key is consumed here.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for back consumes both its down and up events, so back never
                // closes the dialog. Other keys pass through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Moves the cursor after the prefilled text, then toggles the soft keyboard so it
                // appears together with the dialog.
                editText.setSelection(editText.getText().length());
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        dialog.show();
    }

    /**
     * Builds two upper-case hex digits, low nibble first and high nibble in front. The high nibble
     * is collected bit by bit with mask2 and then shifted down. For b = (byte) 0xAF, low is 15
     * giving "F" and high is 0xA0 >> 4 = 10 giving "A", so the result is "AF". The masks cover
     * only eight bits, so sign extension of a negative byte has no effect.
     */
    public static String printHEX(byte b) {
        int low = 0;
        int high = 0;
        String str = "";

        int mask = 1;
        for (int i = 0; i < 4; i++) {
            low = (b & mask) | low;
            mask = mask << 1;
        }

        if (low > 9)
            str += (char) (low - 10 + (int) 'A');
        else
            str += low;

        int mask2 = 16;
        for (int i = 0; i < 4; i++) {
            high = (b & mask2) | high;
            mask2 = mask2 << 1;
        }
        high = high >> 4;

        if (high > 9) {
            high -= 10;
            str = ((char) (high + (int) 'A')) + str;
        } else {
            str = (high + "") + str;
        }

        return str;
    }

    /**
     * Reads the first four bytes as a big-endian int. Each byte is masked with 0xff so a negative
     * byte does not sign-extend over the higher bytes. For example, {0, 0, 1, 2} gives 258. An
     * array shorter than four bytes throws ArrayIndexOutOfBoundsException, and extra bytes are
     * ignored.
     */
    public static int byteArrayToInt(byte[] data) {
        return (
                (0xff & data[3])
                        |
                        (0xff & data[2]) << 8
                        |
                        (0xff & data[1]) << 16
                        |
                        (0xff & data[0]) << 24);
    }

    /**
     * Inverse of byteArrayToInt, most significant byte first, so 258 becomes {0, 0, 1, 2}.
     */
    public static byte[] intToByteArray(int x) {
        return new byte[]{(byte) ((x >> 24) & 0xff),
                (byte) ((x >> 16) & 0xff),
                (byte) ((x >> 8) & 0xff),
                (byte) (x & 0xff)};
    }

    public static int bytetoInt(byte b) {
        // Reads b as unsigned, so (byte) 0xFF gives 255 rather than -1.
        return b & 0xff;
    }
}
