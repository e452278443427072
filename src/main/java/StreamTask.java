/**
 * A transfer run on TaskThreads: connect (action 0), stream the data (action 1) and abort
 * (action 2, on its own thread because closing a blocked connection can block). Labels (a
 * download) is the one implementation.
 */
interface StreamTask {
    void connect();

    void process();

    /**
     * Runs on its own thread, so it can overlap connect or process.
     */
    void abort();
}
