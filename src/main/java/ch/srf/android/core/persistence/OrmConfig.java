package ch.srf.android.core.persistence;

import android.content.Context;

import androidx.annotation.RawRes;

import ch.srf.android.core.intf.aware.ContextAware;

/**
 * What an OrmHelper needs to open a database: context, file name, schema version, the raw resource
 * with the ORMLite table configuration and the lifecycle that creates and migrates the tables. The
 * helper is created on first use and kept.
 */
public class OrmConfig implements ContextAware {

  private Context context;
  private String databaseName;
  private int databaseVersion;
  @RawRes
  private int configFileId;
  private OrmLifeCycle lifeCycle;
  private OrmHelper helper;

  public OrmConfig() {
  }

  @Override
  public Context getContext() {
    return context;
  }

  @Override
  public void setContext(Context context) {
    this.context = context;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public int getDatabaseVersion() {
    return databaseVersion;
  }

  public void setDatabaseVersion(int databaseVersion) {
    this.databaseVersion = databaseVersion;
  }

  @RawRes
  public int getConfigFileId() {
    return configFileId;
  }

  public void setConfigFileId(@RawRes int configFileId) {
    this.configFileId = configFileId;
  }

  public OrmLifeCycle getLifeCycle() {
    return lifeCycle;
  }

  public void setLifeCycle(OrmLifeCycle lifeCycle) {
    this.lifeCycle = lifeCycle;
  }

  /**
   * The helper for this configuration, created on the first call; the settings must be complete by
   * then.
   */
  public synchronized OrmHelper getHelper() {
    if (helper == null) {
      if (context == null || databaseName == null) {
        throw new IllegalStateException("database context and name must be set - name: " + databaseName);
      }
      helper = new OrmHelper(this);
    }
    return helper;
  }
}
