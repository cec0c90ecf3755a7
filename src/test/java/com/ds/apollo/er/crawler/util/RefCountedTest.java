package com.ds.apollo.er.crawler.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Shared values (pooled end points): closed exactly when the last reference, the owner's included, is released. */
class RefCountedTest {

    @Test
    void closesOnceWhenTheLastReferenceIsReleased() {
        final AtomicInteger closes = new AtomicInteger();
        final Object value = new Object();
        final RefCounted<Object> shared = new RefCounted<Object>(value) {
            @Override
            protected void close() {
                closes.incrementAndGet();
            }
        };
        final Reference<Object> a = shared.acquireReference();
        final Reference<Object> b = shared.acquireReference();
        assertSame(value, a.get());
        assertEquals(3, shared.getRefCount());

        a.close();
        a.release(); // a second close of the same reference does not count
        assertEquals(2, shared.getRefCount());
        assertEquals(1, shared.release().getRefCount()); // the owner lets go, b still holds the value
        assertEquals(0, closes.get());

        b.close();
        assertEquals(1, closes.get());
        assertEquals(0, shared.getRefCount());
        assertThrows(IllegalStateException.class, shared::acquireReference);
        assertThrows(IllegalStateException.class, shared::release);
    }
}
