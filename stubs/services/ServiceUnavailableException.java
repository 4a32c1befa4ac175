// Stand-in for Play services' "not available" exception, which can't be had here.
package services;

/**
 * Carries no error code, unlike Play services' exception.
 */
public final class ServiceUnavailableException extends Exception {
}
