// Stand-in for Play services' "repairable" exception, which can't be had here.
package services;

/**
 * Carries no status code or intent, unlike Play services' exception.
 */
public final class ServiceRepairableException extends Exception {
}
