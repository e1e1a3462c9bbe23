package raldano.freightpublisher;

/**
 * Marker interface of the app's screens.
 */
public interface Constants {
}
