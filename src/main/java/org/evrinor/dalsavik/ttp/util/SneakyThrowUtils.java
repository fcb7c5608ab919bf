/*
 * Adapts lambdas that throw checked exceptions, written against the throwing-function library,
 * into plain java.util.function types so they can be passed to streams and other standard APIs,
 * while their checked exceptions still propagate unwrapped. Most adapters delegate to the
 * library's own sneaky factories. The binary operator adapter builds its own wrapper around
 * sneakyThrow. The notSneaky overloads do nothing at run time; calling one lets the compiler
 * accept a catch block or throws clause for checked types that only a sneaky lambda can raise.
 */
package org.evrinor.dalsavik.ttp.util;

import com.pivovarit.function.ThrowingBiConsumer;
import com.pivovarit.function.ThrowingBiFunction;
import com.pivovarit.function.ThrowingBiPredicate;
import com.pivovarit.function.ThrowingBinaryOperator;
import com.pivovarit.function.ThrowingConsumer;
import com.pivovarit.function.ThrowingFunction;
import com.pivovarit.function.ThrowingIntFunction;
import com.pivovarit.function.ThrowingPredicate;
import com.pivovarit.function.ThrowingRunnable;
import com.pivovarit.function.ThrowingSupplier;
import com.pivovarit.function.ThrowingUnaryOperator;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public class SneakyThrowUtils
{
    /**
     * Checks and ensures that an exception can not be thrown by a lambda -> declare it in signature.<br>
     * Empty method.
     *
     * @param <T>
     *            type of exception
     * @param exceptionClass
     * @throws T
     */
    public static <T extends Exception> void notSneaky(Class<T> exceptionClass) throws T
    {
        // Empty method needs to have a throws T in signature
    }

    /**
     * Same effect for two checked exception types at once.
     */
    public static <T1 extends Exception, T2 extends Exception> void notSneaky(Class<T1> exceptionClass1, Class<T2> exceptionClass2)
            throws T1, T2
    {
        // Empty method needs to have a throws T in signature
    }

    public static <T1 extends Exception, T2 extends Exception, T3 extends Exception> void notSneaky(Class<T1> exceptionClass1,
            Class<T2> exceptionClass2, Class<T3> exceptionClass3) throws T1, T2, T3
    {
        // Empty method needs to have a throws T in signature
    }

    /**
     * Each adapter returns a standard functional interface whose calls rethrow the wrapped
     * lambda's checked exceptions as they are.
     */
    public static Runnable sneakyR(final ThrowingRunnable<?> runnable)
    {
        return ThrowingRunnable.sneaky(runnable);
    }

    public static <T> Supplier<T> sneakyS(ThrowingSupplier<T, ?> throwingSupplier)
    {
        return ThrowingSupplier.sneaky(throwingSupplier);
    }

    public static <T> Consumer<T> sneakyC(ThrowingConsumer<T, ?> throwingConsumer)
    {
        return ThrowingConsumer.sneaky(throwingConsumer);
    }

    public static <T1, T2> BiConsumer<T1, T2> sneakyBC(ThrowingBiConsumer<T1, T2, ?> throwingConsumer)
    {
        return ThrowingBiConsumer.sneaky(throwingConsumer);
    }

    public static <T, R> Function<T, R> sneakyF(ThrowingFunction<? super T, ? extends R, ?> throwingFunction)
    {
        return ThrowingFunction.sneaky(throwingFunction);
    }

    public static <T1, T2, R> BiFunction<T1, T2, R> sneakyBF(ThrowingBiFunction<? super T1, ? super T2, ? extends R, ?> throwingFunction)
    {
        return ThrowingBiFunction.sneaky(throwingFunction);
    }

    public static <R> IntFunction<R> sneakyIF(ThrowingIntFunction<? extends R, ?> throwingFunction)
    {
        return ThrowingIntFunction.sneaky(throwingFunction);
    }

    public static <T> Predicate<T> sneakyP(ThrowingPredicate<T, ?> throwingPredicate)
    {
        return ThrowingPredicate.sneaky(throwingPredicate);
    }

    public static <T1, T2> BiPredicate<T1, T2> sneakyBP(ThrowingBiPredicate<T1, T2,?> throwingPredicate)
    {
        return ThrowingBiPredicate.sneaky(throwingPredicate);
    }

    public static <T> UnaryOperator<T> sneakyUO(ThrowingUnaryOperator<T, ?> throwingUnaryOperator)
    {
        return ThrowingUnaryOperator.sneaky(throwingUnaryOperator);
    }

    public static <T> BinaryOperator<T> sneakyBO(ThrowingBinaryOperator<T,?> throwingBinaryOperator) {
        // Rejects null when the operator is built, so the failure does not wait until the first
        // apply.
        Objects.requireNonNull(throwingBinaryOperator);

        return (t1, t2) -> {
            try {
                return throwingBinaryOperator.apply(t1, t2);
            } catch (Exception e) {
                // Runtime exceptions are caught here too and rethrown as the same object, so
                // callers see the original type; the return only satisfies the compiler, since
                // sneakyThrow never returns normally.
                return sneakyThrow(e);
            }
        };
    }

	@SuppressWarnings("unchecked")
	public static <T extends Exception, R> R sneakyThrow(Exception t) throws T {
		throw (T) t;
	}
	
    /**
     * The private constructor keeps the class limited to its static members.
     */
    private SneakyThrowUtils()
    {
        // no instantiation needed
    }
}
