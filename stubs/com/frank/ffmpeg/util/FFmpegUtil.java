package com.frank.ffmpeg.util;

/**
 * Stand-in for the FFmpeg library's command builder: each method gives the argument list of one
 * ffmpeg run, for FFmpegHandler. Video is encoded with mpeg4, which takes odd sizes too.
 */
public class FFmpegUtil {

    private static String[] filter(String input, String filter, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-vf", filter, "-c:v", "mpeg4", "-q:v", "3", "-c:a", "copy", output};
    }

    /**
     * Covers the region "x=..:y=..:w=..:h=.." by filling it from its surroundings (delogo).
     */
    public static String[] addWaterMark(String input, String output, String region) {
        return filter(input, "delogo=" + region, output);
    }

    public static String[] reverseVideo(String input, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-vf", "reverse", "-af", "areverse", "-c:v", "mpeg4", "-q:v", "3", output};
    }

    /**
     * Re-encodes at the same size.
     */
    public static String[] transformVideo(String input, String output) {
        return filter(input, "null", output);
    }

    public static String[] transformVideoWithEncode(String input, int width, int height, String output) {
        return filter(input, "scale=" + width + ":" + height, output);
    }

    /**
     * Keeps the part from start to end, in seconds, re-encoded.
     */
    public static String[] cutVideo(String input, int start, int end, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-ss", String.valueOf(start), "-to", String.valueOf(end),
                "-c:v", "mpeg4", "-q:v", "3", "-c:a", "aac", output};
    }

    /**
     * Mirrors left and right.
     */
    public static String[] levelrotare(String input, String output) {
        return filter(input, "hflip", output);
    }

    /**
     * Rotates by the angle in degrees, counter-clockwise for a positive one; any multiple of 90.
     */
    public static String[] rotare(String input, String output, int rotation) {
        int clockwise = ((-rotation) % 360 + 360) % 360;
        String turn = clockwise == 90 ? "transpose=clock" : clockwise == 180 ? "hflip,vflip"
                : clockwise == 270 ? "transpose=cclock" : "null";
        return filter(input, turn, output);
    }

    /**
     * Adds the image as the file's attached picture (its cover), in place of any cover it had.
     */
    public static String[] setcover(String input, String output, String image) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-i", image, "-map", "0:V", "-map", "0:a?", "-map", "1", "-c", "copy",
                "-c:v:1", "mjpeg", "-disposition:v:1", "attached_pic", output};
    }

    /**
     * Crops to "w:h:x:y".
     */
    public static String[] cropvideo(String input, String output, String region) {
        return filter(input, "crop=" + region, output);
    }
}
