package ch.srf.android.core.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson factory that calls gsonPostProcess() on every object implementing {@link OnPostProcess}
 * right after Gson has read it:
 * {@code new GsonBuilder().registerTypeAdapterFactory(new PostProcessingTypeAdapterFactory())}.
 */
public class PostProcessingTypeAdapterFactory implements TypeAdapterFactory {

  /**
   * Implemented by entities that derive fields from what Gson read.
   */
  public interface OnPostProcess {
    void gsonPostProcess();
  }

  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    if (!OnPostProcess.class.isAssignableFrom(type.getRawType())) {
      return null;
    }
    final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
    return new TypeAdapter<T>() {
      @Override
      public void write(JsonWriter out, T value) throws IOException {
        delegate.write(out, value);
      }

      @Override
      public T read(JsonReader in) throws IOException {
        T value = delegate.read(in);
        if (value instanceof OnPostProcess) {
          ((OnPostProcess) value).gsonPostProcess();
        }
        return value;
      }
    };
  }
}
