package ch.srf.android.core.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Helpers for collections.
 */
public class CollectionUtils {

  /**
   * Decides whether an element stays.
   */
  public interface Predicate<T> {
    boolean test(T element);
  }

  /**
   * Removes, in place, every element the predicate rejects.
   */
  public static <T> void filter(Collection<T> collection, Predicate<? super T> predicate) {
    Iterator<T> iterator = collection.iterator();
    while (iterator.hasNext()) {
      if (!predicate.test(iterator.next())) {
        iterator.remove();
      }
    }
  }
}
