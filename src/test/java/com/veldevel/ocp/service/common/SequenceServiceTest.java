/*
 * Checks SequenceService. nextVal keeps a separate counter for each name, starting at 1.
 * setNextVal moves a counter only when the expected value it is given matches. Concurrent callers
 * never receive the same value.
 */
package com.veldevel.ocp.service.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.core.exception.UnexpectedException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class SequenceServiceTest {

    @Autowired
    private SequenceService sequenceService;

    @Test
    void nextValCountsUpPerName() {
        // The nanoTime suffixes give fresh names, so both counters start at 1 and the second
        // name's counter is unaffected by the first.
        String a = "seq-a-" + System.nanoTime();
        String b = "seq-b-" + System.nanoTime();
        assertEquals(1, sequenceService.nextVal(a));
        assertEquals(2, sequenceService.nextVal(a));
        assertEquals(1, sequenceService.nextVal(b));
        assertEquals(3, sequenceService.nextVal(a));

        // After three calls the next value of a would be 4. Passing 1 as the expected value
        // throws. Passing 4 succeeds and sets the counter so that nextVal returns 100.
        assertThrows(UnexpectedException.class, () -> sequenceService.setNextVal(a, 1, 100));
        sequenceService.setNextVal(a, 4, 100);
        assertEquals(100, sequenceService.nextVal(a));
    }

    @Test
    void concurrentCallersGetDistinctValues() throws Exception {
        String name = "seq-c-" + System.nanoTime();
        // the row exists before the callers race: each then waits for the row lock of the others
        Set<Long> values = ConcurrentHashMap.newKeySet();
        values.add(sequenceService.nextVal(name));
        // Six threads make 30 calls between them. With the first call that makes 31 values, and a
        // set of size 31 shows that none repeated.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            List<Future<Boolean>> futures = IntStream.range(0, 30)
                    .mapToObj(i -> pool.submit(() -> values.add(sequenceService.nextVal(name))))
                    .toList();
            for (Future<Boolean> f : futures) {
                f.get();
            }
        } finally {
            pool.shutdown();
        }
        assertEquals(31, values.size());
        // A next value of 32 shows that the 31 calls used 1 to 31 with no gaps.
        assertEquals(32, sequenceService.nextVal(name));
    }
}
