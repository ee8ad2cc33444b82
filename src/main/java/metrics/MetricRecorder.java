package metrics;

/** {@link MetricRecorder} records metrics. */
public interface MetricRecorder extends Instrument {
    /**
     * The one-argument form takes only the value. The other also takes attributes.
     */
    void record(double value);

    void record(double value, common.Attributes attributes);
}
