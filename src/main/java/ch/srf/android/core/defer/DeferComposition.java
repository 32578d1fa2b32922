package ch.srf.android.core.defer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds Defers that each wait for a state number. done(state) completes, with that state, every
 * Defer added for it and forgets them; Defers waiting for other states stay until their state
 * comes.
 */
public class DeferComposition {

  private final List<Entry> entries = new ArrayList<>();

  /**
   * Returns a Defer that completes the next time done(state) is called with this state.
   */
  public Defer<Integer> add(int state) {
    Defer<Integer> defer = new Defer<>();
    synchronized (entries) {
      entries.add(new Entry(state, defer));
    }
    return defer;
  }

  /**
   * Completes, in the order they were added, the Defers waiting for this state.
   */
  public void done(int state) {
    List<Defer<Integer>> reached = new ArrayList<>();
    synchronized (entries) {
      Iterator<Entry> iterator = entries.iterator();
      while (iterator.hasNext()) {
        Entry entry = iterator.next();
        if (entry.state == state) {
          reached.add(entry.defer);
          iterator.remove();
        }
      }
    }
    for (Defer<Integer> defer : reached) {
      defer.done(state);
    }
  }

  private static class Entry {
    final int state;
    final Defer<Integer> defer;

    Entry(int state, Defer<Integer> defer) {
      this.state = state;
      this.defer = defer;
    }
  }
}
