package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.application.MyApplication;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.data.UserInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.litepal.LitePalDB;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * Shared by the job tests: the backend stand-in on the port the app's settings name (started
 * in-process once per JVM; "admin1" may delete messages), a signed-in user, and a wait that runs
 * the main looper until the app's asynchronous work shows its result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String ADMIN = "admin1";
    protected static BackendServer server;
    /** Folders holding pipes the running test made. */
    private static final Set<File> pipeFolders = new HashSet<>();

    @BeforeClass
    public static void startServer() {
        if (server != null) return;
        try {
            server = BackendServer.start(18080);
            server.admins.add(ADMIN);
        } catch (UncheckedIOException alreadyRunning) {
            // Another test sandbox of this JVM (or a server started by hand) holds the port.
        }
    }

    protected static SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
    }

    /** Signs a new user in as CalcActivity does: ids, password, its database and UserInfo row. */
    protected static String signIn() {
        return signIn("u" + UUID.randomUUID().toString().substring(0, 8));
    }

    protected static String signIn(String userId) {
        prefs().edit().putBoolean("key_is_agreement", true)
                .putString(Constants.localPwd, "1234")
                .putString(Constants.userId, userId)
                .putString(Constants.userIdTrue, userId).commit();
        LitePal.use(LitePalDB.fromDefault("xm_safe" + userId));
        UserInfo userInfo = new UserInfo();
        userInfo.setAvailable(com.daldaria.beifen.activity.CalcActivity.NEW_USER_AVAILABLE);
        userInfo.save();
        return userId;
    }

    /** The transfer row as now stored. */
    protected static LoadInfoForDB find(LoadInfoForDB row) {
        return LitePal.where("id = ?", "" + row.getId()).findFirst(LoadInfoForDB.class);
    }

    /** Makes a named pipe at this path: work that opens it waits until the test opens the other end. */
    protected static File pipe(File path) throws Exception {
        path.getParentFile().mkdirs();
        path.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", path.getPath()).start().waitFor());
        pipeFolders.add(path.getParentFile());
        return path;
    }

    /**
     * Removes the pipes the test made (renamed ones too), first letting go any reader still waiting
     * at one: the image loader the tests share may have opened it for a screen left from an earlier
     * test, and would otherwise hang there for all later tests. Opening a pipe read-write never blocks.
     */
    @After
    public void removePipes() throws IOException {
        for (File folder : pipeFolders) {
            for (File file : folder.listFiles()) {
                if (Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther()) {
                    try (RandomAccessFile end = new RandomAccessFile(file, "rw")) {
                        file.delete();
                    }
                }
            }
        }
        pipeFolders.clear();
    }

    /** Waits until no thread runs code of the class's inner classes (its worker threads and callbacks). */
    protected static void waitForWorkersOf(Class<?> owner) {
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(owner.getName() + "$")));
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in time");
    }
}
