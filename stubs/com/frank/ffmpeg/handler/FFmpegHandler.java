/*
 * Runs ffmpeg argument lists as child processes, with one new thread per call, and reports to the
 * given Handler from that thread. Progress comes from ffmpeg's merged output. The first Duration
 * line of each command sets its length, and each time= line gives the share done. That share is
 * spread evenly over the commands: the second of three, half done, gives (1 + 0.5) * 100 / 3 = 50.
 */
package com.frank.ffmpeg.handler;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the FFmpeg library's command runner: it runs the machine's own ffmpeg binary on a
 * worker thread. It posts 9012 when the work starts, 1002 with arg1 = percent done, and 1112 when
 * every command has succeeded; a failing command is logged and ends the work without 1112.
 */
public class FFmpegHandler {

    private static final int MSG_BEGIN = 9012;
    private static final int MSG_PROGRESS = 1002;
    private static final int MSG_FINISH = 1112;

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.\\d+)");

    private final Handler mHandler;

    public FFmpegHandler(Handler handler) {
        mHandler = handler;
    }

    public void executeFFmpegCmd(String[] commandLine) {
        executeFFmpegCmds(Collections.singletonList(commandLine));
    }

    /**
     * Runs the commands in order; each one reads what the one before it wrote.
     */
    public void executeFFmpegCmds(final List<String[]> commandList) {
        final List<String[]> commands = new ArrayList<>(commandList);
        new Thread("ffmpeg") {
            @Override
            public void run() {
                mHandler.obtainMessage(MSG_BEGIN).sendToTarget();
                for (int i = 0; i < commands.size(); i++) {
                    if (!runCommand(commands.get(i), i, commands.size())) {
                        return;
                    }
                }
                mHandler.obtainMessage(MSG_FINISH).sendToTarget();
            }
        }.start();
    }

    private boolean runCommand(String[] command, int index, int count) {
        StringBuilder output = new StringBuilder();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            InputStream in = process.getInputStream();
            double duration = 0;
            int lastPercent = -1;
            StringBuilder line = new StringBuilder();
            int c;
            // ffmpeg ends its progress lines with '\r'.
            while ((c = in.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String text = new String(line.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                output.append(text).append('\n');
                line.setLength(0);
                Matcher matcher = DURATION.matcher(text);
                if (duration == 0 && matcher.find()) {
                    duration = seconds(matcher);
                }
                matcher = TIME.matcher(text);
                if (duration > 0 && matcher.find()) {
                    double done = Math.min(seconds(matcher) / duration, 1);
                    int percent = (int) ((index + done) * 100 / count);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mHandler.obtainMessage(MSG_PROGRESS, percent, 1).sendToTarget();
                    }
                }
            }
            if (process.waitFor() == 0) {
                return true;
            }
        } catch (IOException e) {
            output.append(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Log.e("FFmpegHandler", "ffmpeg failed: " + String.join(" ", command) + "\n" + output);
        return false;
    }

    private static double seconds(Matcher matcher) {
        return Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                + Double.parseDouble(matcher.group(3));
    }
}
