/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.repository.service.internal.counters;

/**
 * Keeps the count, minimum, maximum and total of the values it is given.
 */
public class IIntegralRangeCounter {

    private long count;
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;
    private long total;

    public synchronized void update(long value) {
        count++;
        total += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }
}
