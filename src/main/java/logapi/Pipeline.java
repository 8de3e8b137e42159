package logapi;

import logcore.LogAggregator;

/**
 * A log pipeline: the aggregator its entries go to, and whether it has started.
 */
public interface Pipeline {
   LogAggregator getAggregator();

   boolean initialized();
}
