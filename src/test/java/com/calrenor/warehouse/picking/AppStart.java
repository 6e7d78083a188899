/*
 * Runs the app's main screen in a Robolectric sandbox as an interactive session. A Phone wraps the
 * activity, and each line from standard input is echoed with "> " and then passed, by its first
 * word, to one Phone call. The screen text is printed only on request. An exception from a command
 * becomes one "!" line, so a bad command does not end the session; only end of input stops it.
 */
package com.calrenor.warehouse.picking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: MainActivity under Robolectric, driven by lines on standard input (see README).
 * Not a test; the start script runs it with JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void run() throws Exception {
        // The user has allowed location and notifications (delivery tracking asks for both).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Phone phone = new Phone();
        // The start screen is printed before any input is read, so a script sees the first state
        // even with no commands.
        System.out.print(phone.show());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The argument is everything after the first space, so "tap Start picking" passes
            // "Start picking" whole; a one-word command gets "".
            String command = line.trim(), argument = command.contains(" ") ? command.substring(command.indexOf(' ') + 1) : "";
            if (command.isEmpty()) continue;
            System.out.println("> " + command);
            try {
                switch (command.split(" ", 2)[0]) {
                    case "show": System.out.print(phone.show()); break;
                    case "tap": phone.tap(argument); break;
                    // Splits at the first '=', so the value may itself contain '='. Without any
                    // '=' the substring call throws, and the catch below prints it.
                    case "type": phone.type(argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1)); break;
                    case "enter": phone.enter(); break;
                    case "check": phone.check(argument); break;
                    case "scan": phone.scan(argument); break;
                    case "back": phone.back(); break;
                    // With a number, the clock first moves on by that many seconds; in either case
                    // pending work is then awaited.
                    case "wait": if (!argument.isEmpty()) phone.pass(Duration.ofSeconds(Long.parseLong(argument))); phone.await(); break;
                    case "gps": phone.gps(Double.parseDouble(argument.split(",")[0].trim()), Double.parseDouble(argument.split(",")[1].trim())); break;
                    case "shot": phone.shot(argument); System.out.println("saved " + argument); break;
                    default: System.out.println("! commands: show, tap TEXT, type HINT=VALUE, enter, check TEXT, scan CODE, back, wait [SECONDS], gps LAT,LNG, shot FILE.png");
                }
            } catch (Exception e) {
                // The loop carries on after a failed command.
                System.out.println("! " + e.getMessage());
            }
        }
    }
}
