package ch.srf.android.core.intf;

/**
 * Something that holds listeners or resources and releases them when dispose() is called.
 */
public interface Disposeable {

  void dispose();
}
