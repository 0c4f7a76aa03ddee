/*
 * Checks that the initializer creates a component only after the components it depends on, hands
 * back the same object when asked again, and rejects a dependency loop. First and Second record
 * each create call in the shared static list, so the list's order shows the creation order. Ping
 * and Pong only return themselves. Each test builds its own AppInitializer over the Robolectric
 * application and passes a new empty HashSet to every doInitialize call.
 */
package androidx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    /**
     * Static and shared by every test in the class, so a test that reads it clears it first.
     */
    static final List<String> created = new ArrayList<>();

    public static class First implements Initializer<String> {
        @Override public String create(Context context) { created.add("first"); return "first"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.emptyList(); }
    }

    public static class Second implements Initializer<StringBuilder> {
        @Override public StringBuilder create(Context context) { created.add("second"); return new StringBuilder("second"); }
        /**
         * First is Second's only dependency, so a request for Second has to create First before
         * it.
         */
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(First.class); }
    }

    public static class Ping implements Initializer<Object> {
        @Override public Object create(Context context) { return this; }
        /**
         * Ping and Pong each name the other as their one dependency, a loop with no component that
         * can be built first.
         */
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(Pong.class); }
    }

    public static class Pong implements Initializer<Object> {
        @Override public Object create(Context context) { return this; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(Ping.class); }
    }

    @Test
    public void createsDependenciesFirstAndCachesTheComponent() {
        created.clear();
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        StringBuilder second = initializer.doInitialize(Second.class, new HashSet<>());
        assertEquals(List.of("first", "second"), created);
        // The second request returns the very same StringBuilder, and the size check below shows
        // that neither create ran again: the list still holds 2 entries.
        assertSame(second, initializer.doInitialize(Second.class, new HashSet<>()));
        assertEquals(2, created.size());
    }

    @Test
    public void refusesACycle() {
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        StartupException e = assertThrows(StartupException.class,
                () -> initializer.doInitialize(Ping.class, new HashSet<>()));
        // The loop error arrives as the cause of the StartupException. String.valueOf turns a null
        // message into the text "null", so a missing message fails the assertion instead of
        // throwing a NullPointerException.
        assertTrue(String.valueOf(e.getCause().getMessage()).contains("Cycle detected"));
    }
}
