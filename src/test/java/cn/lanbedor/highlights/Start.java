package cn.lanbedor.highlights;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as its users do, in its host (Robolectric, native graphics, a 1280x720
 * landscape screen, the stand-in server in-process; see Host), launching MainActivity and then
 * playing the steps given on the command line:
 * <pre>
 *   UP DOWN LEFT RIGHT ENTER BACK   a remote key, then 1 s passes
 *   WAIT &lt;seconds&gt;                  time passes
 *   SCAN                            the user approves the sign-in page on their phone, then 1 s passes
 *   --own &lt;lid&gt;                     (test code only) marks the lid owned in the stand-in first
 * </pre>
 * After the launch and after each step it prints the top activity and any new toast, and writes
 * target/screens/&lt;NN&gt;-&lt;step&gt;.png. Not a test: surefire's includes don't name it.
 */
public class Start {
    static final double SETTLE = 1;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("start.args", String.join(" ", args));
        Result result = new JUnitCore().run(Play.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
    public static class Play {
        private final File screens = new File("target/screens");
        private Host host;
        private int n;

        @Test
        public void play() {
            List<String[]> steps = new ArrayList<String[]>();
            String[] args = System.getProperty("start.args").trim().split("\\s+");
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                if (a.equals("--own")) {
                    Host.server().owned.add(Integer.valueOf(args[++i]));
                } else if (a.equals("WAIT")) {
                    String seconds = args[++i];
                    Double.parseDouble(seconds);
                    steps.add(new String[] {a, seconds});
                } else if (a.matches("UP|DOWN|LEFT|RIGHT|ENTER|BACK|SCAN")) {
                    steps.add(new String[] {a, ""});
                } else if (!a.isEmpty()) {
                    throw new IllegalArgumentException("unknown step " + a
                            + " (steps: UP DOWN LEFT RIGHT ENTER BACK WAIT <seconds> SCAN; option --own <lid>)");
                }
            }
            File[] old = screens.listFiles();
            if (old != null) {
                for (File f : old) {
                    f.delete();
                }
            }

            host = Host.launch();
            report("launch");
            for (String[] step : steps) {
                if (step[0].equals("WAIT")) {
                    host.frames(Double.parseDouble(step[1]));
                } else {
                    if (step[0].equals("SCAN")) {
                        host.scan();
                    } else {
                        host.key(step[0]);
                    }
                    host.frames(SETTLE);
                }
                report(step[0] + step[1]);
            }
        }

        private void report(String step) {
            Activity top = host.top();
            String toast = host.toast();
            System.out.println(String.format("%02d %-8s top: %s%s", n, step,
                    top == null ? "(none: the app has exited)" : top.getClass().getSimpleName(),
                    toast == null ? "" : "   toast: " + toast));
            host.screenshot(new File(screens, String.format("%02d-%s.png", n, step)));
            n++;
        }
    }
}
