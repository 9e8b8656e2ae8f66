// Stand-in for RxFFmpeg (com.github.microshow:RxFFmpeg), which no registry here serves: runs the
// system ffmpeg (system property "rxffmpeg.binary", default /usr/bin/ffmpeg) with the same arguments
// on a background thread; its -progress output feeds onProgress, and its exit code onFinish/onError,
// all called on the main thread.
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke instance = new RxFFmpegInvoke();
    private boolean debug;

    public static RxFFmpegInvoke getInstance() {
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Command runCommandRxJava(String[] args) {
        return new Command(args);
    }

    public class Command {
        private final String[] args;

        Command(String[] args) {
            this.args = args;
        }

        // Starts ffmpeg at once; throws UncheckedIOException when it cannot be started.
        public void subscribe(final RxFFmpegSubscriber subscriber) {
            List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("rxffmpeg.binary", "/usr/bin/ffmpeg"),
                    "-nostdin", "-progress", "pipe:1", "-nostats"));
            // like the library, a leading "ffmpeg" is the program name, not an argument
            command.addAll(Arrays.asList(args).subList(args.length > 0 && args[0].equals("ffmpeg") ? 1 : 0, args.length));
            final Process process;
            try {
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String lastLine = "";
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                                final long time = Long.parseLong(line.substring(12));
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The percent is always 0 here, the value meant for an
                                        // unknown percentage, so only the output time in
                                        // microseconds carries progress.
                                        subscriber.onProgress(0, time);
                                    }
                                });
                            } else if (line.indexOf('=') < 0 || line.contains(" ")) {
                                lastLine = line;
                                if (debug) {
                                    Log.d("RxFFmpeg", line);
                                }
                            }
                        }
                        final int code = process.waitFor();
                        final String message = "ffmpeg exited with " + code + ": " + lastLine;
                        // A run here ends only in onFinish or onError, and onCancel is never
                        // called, as nothing can stop the process; in the library, cancelling a
                        // run calls onCancel.
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (code == 0) {
                                    subscriber.onFinish();
                                } else {
                                    subscriber.onError(message);
                                }
                            }
                        });
                    } catch (IOException | InterruptedException e) {
                        final String message = String.valueOf(e);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                subscriber.onError(message);
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
