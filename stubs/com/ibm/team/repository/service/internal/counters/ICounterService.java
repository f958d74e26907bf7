/* Stand-in for the host server's interface of the same name (see README). */
package com.ibm.team.repository.service.internal.counters;

public interface ICounterService {

    IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String facet);

    void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value);
}
