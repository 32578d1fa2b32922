package ch.srf.android.core.util;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * Keeps a serializable Dto and writes it to, and reads it back from, an instance state bundle.
 */
public class SavedInstanceState<Dto extends Serializable> {

  private static final String KEY = "ch.srf.android.core.util.SavedInstanceState.dto";

  private Dto dto;

  public Dto getDto() {
    return dto;
  }

  public void setDto(Dto dto) {
    this.dto = dto;
  }

  /**
   * Takes the Dto from the bundle; a null bundle, or one without a Dto, keeps the current one.
   */
  @SuppressWarnings("unchecked")
  public void load(@Nullable Bundle savedInstanceState) {
    if (savedInstanceState != null && savedInstanceState.containsKey(KEY)) {
      dto = (Dto) savedInstanceState.getSerializable(KEY);
    }
  }

  public void save(Bundle outState) {
    if (outState != null && dto != null) {
      outState.putSerializable(KEY, dto);
    }
  }
}
