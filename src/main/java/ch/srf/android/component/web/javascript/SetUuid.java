package ch.srf.android.component.web.javascript;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Tells the page the id of the fragment that shows it. The page sends it back with its page
 * properties and gallery clicks.
 */
public class SetUuid extends JSFunction<Void> {

  public SetUuid(@NonNull UUID uuid) {
    super("srfandroidfunctions.setUuid", null, '"' + uuid.toString() + '"');
  }
}
