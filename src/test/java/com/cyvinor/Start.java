package com.cyvinor;

import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: runs the app from its launcher activity in Robolectric and lets a person use it by typed lines.
 * tap|hold|release|seek|type NAME [N] [VALUE]: NAME is a view id name or a visible text, N picks the Nth match
 * (from 0); type NAME N with nothing after types an empty text; menu ID; scroll NAME (scrolls the list down until
 * NAME shows); back (on the last screen it closes the app; a screen that moves its task to the back sends the app
 * to the background); allow|deny (the permission asked for); wait MS;
 * shot FILE.png; wifi on|off; background; foreground; sound AMPLITUDE (the loudest sample that the microphone
 * hears, 0-32767); quit. After each line it prints the screen's texts. APP_SETTINGS names the vendor's appSettings
 * flags that are set true before the launch.
 */
public class Start {
    public static void main(String[] args) {
        // The exit code is 0 only when the session passed.
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            AppHost.installAndroidHttp();
            AppHost host = new AppHost();
            AppHost.setWifi(true);
            String appSettings = System.getenv("APP_SETTINGS");
            if (appSettings != null && !appSettings.trim().isEmpty()) {
                Map<String, Object> flags = new HashMap<>();
                // Split on commas or whitespace. For example, "a, b c" sets a, b and c to true.
                for (String flag : appSettings.trim().split("[,\\s]+")) {
                    flags.put(flag, true);
                }
                // Written before the launch. setValue replaces the whole appSettings node with
                // only these flags.
                FirebaseDatabase.getInstance().getReference().child("appSettings").setValue(flags);
            }
            String link = System.getProperty("link");
            // -Dlink sets the data URI; without it the intent has no data. launch() supplies the
            // component.
            host.launch(new Intent(Intent.ACTION_MAIN).setData(link == null ? null : android.net.Uri.parse(link)));
            host.pump(1000);
            System.out.print(host.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                // Splits into the command word and the rest; the rest is kept whole, so names can
                // contain spaces.
                String[] w = line.trim().split("\\s+", 2);
                String rest = w.length > 1 ? w[1] : "";
                try {
                    switch (w[0]) {
                        case "quit":
                            return;
                        case "back":
                            host.back();
                            break;
                        case "wait":
                            // A bad number throws NumberFormatException, a RuntimeException, so it
                            // is printed and the session goes on.
                            host.pump(Long.parseLong(rest));
                            break;
                        case "shot":
                            host.shot(new File(rest));
                            System.out.println("(wrote " + rest + ")");
                            break;
                        case "allow":
                        case "deny":
                            host.answerPermissionRequest(w[0].equals("allow"));
                            break;
                        case "background":
                            host.toBackground();
                            break;
                        case "foreground":
                            host.toForeground();
                            break;
                        case "sound":
                            ShadowPhoneMicrophone.heard = Integer.parseInt(rest);
                            break;
                        case "wifi":
                            AppHost.setWifi(rest.equals("on"));
                            break;
                        case "menu":
                            host.menu(rest);
                            break;
                        case "scroll":
                            host.scrollTo(rest);
                            break;
                        case "tap":
                        case "hold":
                        case "release":
                        case "seek":
                        case "type":
                            act(host, w[0], rest);
                            break;
                        // A blank line does nothing here, but it still pumps and reprints the
                        // screen.
                        case "":
                            break;
                        default:
                            System.out.println("(unknown: " + line + ")");
                    }
                } catch (RuntimeException e) {
                    // Only RuntimeExceptions are caught; a checked one, such as an IOException
                    // from shot, ends the session.
                    System.out.println("(failed: " + e + ")");
                }
                // 300 ms pass after each line, so the printed screen shows the line's effects.
                host.pump(300);
                if (host.top() == null) {
                    System.out.println("(the app closed: no screen is left)");
                    return;
                }
                if (host.followTaskMovedToBack()) {
                    System.out.println("(the app went to the background: foreground brings it back)");
                }
                System.out.print(host.screen());
            }
        }

        private static void act(AppHost host, String verb, String rest) throws Exception {
            String[] a = rest.split("\\s+");
            if (verb.equals("seek") || verb.equals("type")) {
                String[] b = rest.split("\\s+", 3);
                // seek NAME N reads N as the value; type NAME N types an empty text into the Nth field
                boolean numbered = b.length > 1 && b[1].matches("\\d+") && (b.length > 2 || verb.equals("type"));
                int index = numbered ? Integer.parseInt(b[1]) : 0;
                // Without an index, the value is everything after the name. For example, "type
                // city New York" types "New York" into the first "city" field. The name here is a
                // single word.
                String value = numbered ? (b.length > 2 ? b[2] : "") : rest.substring(b[0].length()).trim();
                if (verb.equals("seek")) {
                    host.seek(b[0], index, Integer.parseInt(value));
                } else {
                    host.type(b[0], index, value);
                }
                return;
            }
            // A numeric last word is the index. For example, "tap Add zone 2" taps the third "Add
            // zone". A lone word such as "tap 5" stays the name, because it needs more than one
            // word.
            boolean numbered = a.length > 1 && a[a.length - 1].matches("\\d+");
            int index = numbered ? Integer.parseInt(a[a.length - 1]) : 0;
            String name = numbered ? rest.substring(0, rest.lastIndexOf(' ')).trim() : rest;
            if (verb.equals("tap")) {
                host.tap(name, index);
            } else {
                host.touch(name, index, verb.equals("hold"));
            }
        }
    }
}
