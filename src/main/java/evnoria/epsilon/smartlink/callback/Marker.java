package evnoria.epsilon.smartlink.callback;

/**
 * Marker interface implemented by
 * {@link evnoria.epsilon.smartlink.service.SmartLinkService}.
 */

public interface Marker {

}
