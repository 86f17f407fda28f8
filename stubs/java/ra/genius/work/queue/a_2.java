// Stand-in for the work-queue library's operation type (not served by a registry; the code names
// it only by these short names): execute() runs on a worker thread, callback() on the main thread.
package ra.genius.work.queue;

public interface a_2<T> {
    T execute();

    void callback(T result);
}
