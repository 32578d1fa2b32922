package ch.srf.android.core.persistence;

/**
 * Receives the lifecycle calls of the database that an OrmHelper opens.
 */
public interface OrmLifeCycle {

  /**
   * The database was just created; the tables are to be made here.
   */
  void onCreate(OrmHelper helper);

  /**
   * Called on every open, before onCreate, onUpgrade, onDowngrade and onOpen.
   */
  void onConfigure(OrmHelper helper);

  void onOpen(OrmHelper helper);

  void onUpgrade(OrmHelper helper, int oldVersion, int newVersion);

  void onDowngrade(OrmHelper helper, int oldVersion, int newVersion);
}
