package unnamed;

/**
 * Application error.
 */
public final class AppError extends Error {

}
