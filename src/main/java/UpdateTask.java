/**
 * A job that connects (TaskThread action 0) and then applies what it fetched (action 1).
 */
interface UpdateTask {
    void connect();

    /**
     * Applies what connect fetched, so it runs after connect.
     */
    void process();
}
