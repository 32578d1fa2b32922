/*
 * Hands the raw resource id to the base reader and opens it through the application from
 * Srf.Configuration, so no caller context is needed.
 */
package ch.srf.android.core.util.reader;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import ch.srf.android.Srf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a raw resource of the application as UTF-8 text.
 */
public class RawResourceReader extends AbstractProcessableReader<Integer> {

  public RawResourceReader(@RawRes int rawResId) {
    super(rawResId);
  }

  @Override
  protected InputStream openInputStream(@NonNull Integer rawResId) throws IOException {
    return Srf.Configuration.getApplication().getResources().openRawResource(rawResId);
  }
}
