package md.cts.moldsign.transferobjects.models;

/**
 * The common type of what a worker returns.
 */
public interface WorkerResult {
}
