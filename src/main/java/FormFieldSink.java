/**
 * Receives the configuration pairs of <ucf type=K value=V> elements of an HTML page (V may be null).
 */
interface FormFieldSink {
    /**
     * Implementations must accept a null value.
     */
    void addField(String key, String value);
}
