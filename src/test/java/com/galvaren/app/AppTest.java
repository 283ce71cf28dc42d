package com.galvaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.data.net.dto.AuthDto;
import com.galvaren.app.data.repo.AuthRepository;

import java.util.function.BooleanSupplier;

import stub.StubServer;

/** Base of the tests: the app on Robolectric against the stub server in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public abstract class AppTest {
    protected static StubServer server() { return TestApp.server; }

    /** Logs in on the stub through AuthRepository and saves the session as the login dialog does. */
    protected static void logIn(String login, String password) {
        try {
            AuthDto a = new AuthRepository().login(login, password).execute().body().data;
            DemoNewsApp.get().session().saveAuth(a.token, a.user_id, a.user_name, a.user_avatar);
            DemoNewsApp.get().notifyAuthChanged();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until no request is in flight, then runs the answers they handed to the main thread. */
    protected static void awaitCalls() {
        okhttp3.Dispatcher d = ((okhttp3.OkHttpClient) ApiClient.get().callFactory()).dispatcher();
        await(() -> d.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
