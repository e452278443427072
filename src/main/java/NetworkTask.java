/**
 * A job that connects (TaskThread action 0) and then handles the response (action 1), each on
 * its own thread.
 */
interface NetworkTask {
    void connect();

    void process();
}
