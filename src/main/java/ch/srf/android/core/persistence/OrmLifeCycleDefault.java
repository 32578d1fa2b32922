/*
 * Implements the lifecycle callbacks that OrmHelper forwards to: on creation it creates one table
 * per configured entity class with ORMLite, configure and open do nothing, and any version change
 * throws. The entity classes must be set through one of the two setters before OrmHelper triggers
 * onCreate.
 */
package ch.srf.android.core.persistence;

import ch.srf.android.core.util.Functions;

import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Creates a database table for each of the entity classes on database creation.
 * Version upgrades and downgrades are not supported.
 */
public class OrmLifeCycleDefault implements OrmLifeCycle {

  /**
   * Null until a setter runs, and onCreate iterates it.
   */
  private Collection<Class<?>> entityClasses;

  @Override
  public void onCreate(OrmHelper helper) {
    // Tables are created in the collection's iteration order, one createTable call per class.
    for (Class<?> clazz : entityClasses) {
      Functions.uncheckedException(
          () -> TableUtils.createTable(helper.getConnectionSource(), clazz),
          "Failed to create table for class: " + clazz.getName()
      );
    }
  }

  @Override
  public void onConfigure(OrmHelper helper) {}

  @Override
  public void onOpen(OrmHelper helper) {}

  @Override
  public void onUpgrade(OrmHelper helper, int oldVersion, int newVersion) {
    // The exception propagates out of OrmHelper.onUpgrade, so raising the database version needs a
    // different lifecycle.
    throw new UnsupportedOperationException("Version upgrade not supported [" + oldVersion + " --> " + newVersion + "]");
  }

  @Override
  public void onDowngrade(OrmHelper helper, int oldVersion, int newVersion) {
    throw new UnsupportedOperationException("Version downgrade not supported [" + oldVersion + " --> " + newVersion + "]");
  }

  public Collection<Class<?>> getEntityClasses() {
    return entityClasses;
  }

  public void setEntityClasses(Collection<Class<?>> entityClasses) {
    // Keeps the given collection itself, so later changes to it are seen by onCreate.
    this.entityClasses = entityClasses;
  }

  /**
   * Drains the iterator into a new list, leaving the iterator exhausted.
   */
  public void setEntityClasses(Iterator<Class<?>> entityClasses) {
    List<Class<?>> entityClassCollection = new ArrayList<>();
    while (entityClasses.hasNext()) {
      entityClassCollection.add(entityClasses.next());
    }
    this.entityClasses = entityClassCollection;
  }

}
