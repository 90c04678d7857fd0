/*
 * A plain holder for the saved settings: each of its eleven fields has one getter that returns it
 * and one setter that stores the given value, with no checks and no derived values. On a new
 * instance the int fields read 0 and the String fields read null until a setter runs.
 */
package com.lansarix.config;

/**
 * The saved settings. Tools.readConfig fills it from the "config_data" preferences and
 * Tools.saveConfig writes it back.
 */
public class ConfigInfo {
    private String ip;
    /**
     * Ports are plain ints, and no range is enforced here, so 0 or a negative value is stored as
     * given.
     */
    private int controlPort;
    private int videoPort;
    /**
     * The videoUrl, ip and videoPort values are kept separately, and nothing in this class keeps
     * them consistent with one another.
     */
    private String videoUrl;
    private int speedLeft;
    private int speedRight;
    private int basicSpeed;
    private int offsetSpeed;
    /**
     * The offsetSpeed and offsetSpeedProgress values are independent fields; setting one never
     * changes the other.
     */
    private int offsetSpeedProgress;
    private String imagePath;
    private String videoPath;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getControlPort() {
        return controlPort;
    }

    public void setControlPort(int controlPort) {
        this.controlPort = controlPort;
    }

    public int getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getSpeedLeft() {
        return speedLeft;
    }

    public void setSpeedLeft(int speedLeft) {
        this.speedLeft = speedLeft;
    }

    public int getSpeedRight() {
        return speedRight;
    }

    public void setSpeedRight(int speedRight) {
        this.speedRight = speedRight;
    }

    public int getBasicSpeed() {
        return basicSpeed;
    }

    public void setBasicSpeed(int basicSpeed) {
        this.basicSpeed = basicSpeed;
    }

    public int getOffsetSpeed() {
        return offsetSpeed;
    }

    public void setOffsetSpeed(int offsetSpeed) {
        this.offsetSpeed = offsetSpeed;
    }

    public int getOffsetSpeedProgress() {
        return offsetSpeedProgress;
    }

    public void setOffsetSpeedProgress(int offsetSpeedProgress) {
        this.offsetSpeedProgress = offsetSpeedProgress;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
