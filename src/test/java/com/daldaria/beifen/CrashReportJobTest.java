/*
 * Throws from a bare thread so that the process-wide uncaught-exception handler runs, and observes
 * its effects through a temporary SecurityManager. The manager records each host the process
 * connects to and turns System.exit into a SecurityException, saving the status. The test then
 * expects exit status 1, the open SettingActivity finishing, and a last crash report carrying the
 * user id and the stack trace. The earlier manager is restored in finally so later tests run
 * without this one.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.daldaria.beifen.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.Permission;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An exception nobody catches reaches the CrashHandler that MyApplication installs; it
 * sends the report to the crash_report_url setting (the server stand-in), closes the open screens
 * and ends the process (System.exit, stopped here by a security manager so the test JVM lives on)
 * within a few seconds.
 */
public class CrashReportJobTest extends AppTestBase {

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionReportsAndEndsTheProcess() throws Exception {
        String userId = signIn();
        Activity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // -1 means no exit has been attempted yet.
        AtomicInteger exitStatus = new AtomicInteger(-1);
        // A concurrent set, because the report may connect from another thread.
        Set<String> contacted = ConcurrentHashMap.newKeySet();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission check keeps the manager from blocking anything
            // except the exits it intercepts.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkConnect(String host, int port) {
                contacted.add(host);
            }

            @Override
            public void checkExit(int status) {
                exitStatus.set(status);
                // Throwing vetoes the exit, so the test JVM keeps running.
                throw new SecurityException("process end " + status);
            }
        });
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            // Waits up to 10 seconds; a handler still running after that fails the next assertion.
            crashing.join(10000);
            assertFalse("the handler hangs", crashing.isAlive());
            assertEquals(1, exitStatus.get());
            assertTrue(screen.isFinishing());
            // The report can land after the exit attempt, so the test polls for it.
            waitFor(() -> !server.crashReports.isEmpty());
            JSONObject report = server.crashReports.get(server.crashReports.size() - 1);
            assertEquals(userId, report.getString("UserID"));
            assertTrue(report.getString("Error").contains("java.lang.IllegalStateException: boom"));
            // The throwing lambda belongs to this class, so a frame naming it proves the stack
            // trace was sent.
            assertTrue(report.getString("Error").contains("at " + getClass().getName()));
            assertEquals(Set.of("127.0.0.1"), contacted);
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
