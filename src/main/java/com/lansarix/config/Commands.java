package com.lansarix.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Two lookup tables from action names to wire commands: text tokens and single-byte codes. Each is
 * built on first use.
 */
public class Commands {
    private static Map<String, String> command2;

    private static Map<String, Byte> command;

    public static String getStrCommand(String s){
        if (command2 == null)
            initArgs2();

        // Unknown names return null.
        return command2.get(s);
    }

    public static byte getByteCommand(String s){
        if (command == null)
            initArgs();

        // An unknown name throws NullPointerException when the missing Byte is unboxed, so callers
        // must pass a key present in initArgs.
        return command.get(s);
    }

    private static void initArgs2(){
        command2 = new HashMap<>();

        command2.put("car_forward", "MD_up");
        command2.put("car_back", "MD_down");
        command2.put("car_left", "MD_left");
        command2.put("car_right", "MD_right");
        command2.put("car_stop", "MD_stop");
        command2.put("car_forward_left", "MD_up_left");
        command2.put("car_forward_right", "MD_up_right");
        command2.put("car_back_left", "MD_down_left");
        command2.put("car_back_right", "MD_down_right");

        command2.put("camera_up", "DJ_up");
        command2.put("camera_down", "DJ_down");
        command2.put("camera_left", "DJ_left");
        command2.put("camera_right", "DJ_right");
        command2.put("camera_stop", "DJ_middle");

        command2.put("car_speed_left", "SZ_Qian*L");
        command2.put("car_speed_right", "R");

        command2.put("car_track", "track");
        command2.put("car_track_stop", "stop");
        command2.put("beep", "beep");
        command2.put("beep_stop", "beep_stop");
        command2.put("avoidance", "avoidance");
    }



    /**
     * Key sets differ from initArgs2. Only this table has car_left_stop, car_right_stop and
     * power_off; only the text table has diagonal moves, camera_stop and speeds.
     */
    private static void initArgs(){
        command = new HashMap<>();

        command.put("car_forward", (byte) 1);
        command.put("car_back", (byte) 3);
        command.put("car_left", (byte) 0);
        command.put("car_left_stop", (byte) 4);
        command.put("car_right", (byte) 2);
        command.put("car_right_stop", (byte) 6);
        command.put("car_stop", (byte) 5);
        command.put("camera_up", (byte) 9);
        command.put("camera_down", (byte) 10);
        command.put("camera_left", (byte) 7);
        command.put("camera_right", (byte) 8);
        command.put("car_track", (byte) 11);
        command.put("car_track_stop", (byte) 12);
        command.put("beep", (byte) 15);
        command.put("beep_stop", (byte) 16);
        command.put("avoidance", (byte) 17);
        command.put("power_off", (byte) 19);

    }
}
