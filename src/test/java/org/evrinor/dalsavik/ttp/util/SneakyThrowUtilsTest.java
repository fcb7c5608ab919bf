/*
 * Checks that the sneaky wrappers let a lambda throw a checked exception through stream methods,
 * and that the same exception object reaches an ordinary catch.
 */
package org.evrinor.dalsavik.ttp.util;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SneakyThrowUtilsTest {
    @Test
    void checkedExceptionFromASneakyLambdaReachesItsCatchUnchanged() {
        IOException thrown = new IOException("disk");
        try {
            // The catch below compiles only if something in the try can throw IOException; this
            // call supplies that, since the stream calls declare nothing.
            SneakyThrowUtils.notSneaky(IOException.class);
            Stream.of("a").map(SneakyThrowUtils.sneakyF(s -> {
                throw thrown;
            })).toList();
            fail("no exception");
        } catch (IOException e) {
            assertSame(thrown, e);
        }
        try {
            SneakyThrowUtils.notSneaky(IOException.class);
            Stream.of(1, 2).reduce(SneakyThrowUtils.sneakyBO((a, b) -> {
                throw thrown;
            }));
            fail("no exception");
        } catch (IOException e) {
            assertSame(thrown, e);
        }
    }

    @Test
    void sneakyBOFailsAtOnceForNull() {
        // A null argument fails at once, when it is wrapped, rather than later when the operator
        // is first applied.
        assertThrows(NullPointerException.class, () -> SneakyThrowUtils.sneakyBO(null));
    }
}
