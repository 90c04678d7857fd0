/*
 * Two lazily built lookup tables turn logical action names such as car_forward into the command
 * sent for them. getStrCommand returns a text form and getByteCommand a single-byte code. Each
 * table is filled on the first call to its getter and then kept in a static field for the rest of
 * the process. The two key sets overlap but differ, so a name valid for one getter may be absent
 * from the other.
 */
package com.lansarix.config;

import java.util.HashMap;
import java.util.Map;

public class Commands {
    private static Map<String, String> strCommands;

    private static Map<String, Byte> byteCommands;

    /**
     * Returns null for a name that is not in the text table.
     */
    public static String getStrCommand(String s){
        // Built on the first lookup only; later calls reuse the same map.
        if (strCommands == null)
            initStrCommands();

        return strCommands.get(s);
    }

    public static byte getByteCommand(String s){
        if (byteCommands == null)
            initByteCommands();

        // An unknown name throws NullPointerException when the missing Byte is unboxed, so callers
        // must pass a key present in initByteCommands.
        return byteCommands.get(s);
    }

    private static void initStrCommands(){
        strCommands = new HashMap<>();

        strCommands.put("car_forward", "MD_up");
        strCommands.put("car_back", "MD_down");
        strCommands.put("car_left", "MD_left");
        strCommands.put("car_right", "MD_right");
        strCommands.put("car_stop", "MD_stop");
        strCommands.put("car_forward_left", "MD_up_left");
        strCommands.put("car_forward_right", "MD_up_right");
        strCommands.put("car_back_left", "MD_down_left");
        strCommands.put("car_back_right", "MD_down_right");

        strCommands.put("camera_up", "DJ_up");
        strCommands.put("camera_down", "DJ_down");
        strCommands.put("camera_left", "DJ_left");
        strCommands.put("camera_right", "DJ_right");
        strCommands.put("camera_stop", "DJ_middle");

        strCommands.put("car_speed_left", "SZ_Qian*L");
        strCommands.put("car_speed_right", "R");

        // These values are not prefixed like the movement and camera strings. car_stop gives
        // "MD_stop", while car_track_stop gives plain "stop".
        strCommands.put("car_track", "track");
        strCommands.put("car_track_stop", "stop");
        strCommands.put("beep", "beep");
        strCommands.put("beep_stop", "beep_stop");
        strCommands.put("avoidance", "avoidance");
    }



    /**
     * Key sets differ from initStrCommands. Only this table has car_left_stop, car_right_stop and
     * power_off; only the text table has diagonal moves, camera_stop and speeds.
     */
    private static void initByteCommands(){
        byteCommands = new HashMap<>();

        // Codes do not follow key order: car_left is 0, car_forward 1 and car_right 2, with the
        // stop codes 4, 5 and 6 in between. The values 13, 14 and 18 are not assigned in this
        // table.
        byteCommands.put("car_forward", (byte) 1);
        byteCommands.put("car_back", (byte) 3);
        byteCommands.put("car_left", (byte) 0);
        byteCommands.put("car_left_stop", (byte) 4);
        byteCommands.put("car_right", (byte) 2);
        byteCommands.put("car_right_stop", (byte) 6);
        byteCommands.put("car_stop", (byte) 5);
        byteCommands.put("camera_up", (byte) 9);
        byteCommands.put("camera_down", (byte) 10);
        byteCommands.put("camera_left", (byte) 7);
        byteCommands.put("camera_right", (byte) 8);
        byteCommands.put("car_track", (byte) 11);
        byteCommands.put("car_track_stop", (byte) 12);
        byteCommands.put("beep", (byte) 15);
        byteCommands.put("beep_stop", (byte) 16);
        byteCommands.put("avoidance", (byte) 17);
        byteCommands.put("power_off", (byte) 19);

    }
}
