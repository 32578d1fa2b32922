package ch.srf.android.core.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.defer.DeferFactory;
import ch.srf.android.core.entity.Entity;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Helper class implementation for Ormlite
 * @see Migration to migrate data during database upgrades.
 */
public class OrmHelper extends OrmLiteSqliteOpenHelper {

  private DatabaseAccess databaseAccess;

  private final OrmConfig ormConfig;

  public OrmHelper(OrmConfig ormConfig) {
    // The null argument leaves the cursor factory at the platform default; the config file id lets
    // OrmLite read its table configuration instead of scanning annotations.
    super(ormConfig.getContext(), ormConfig.getDatabaseName(), null, ormConfig.getDatabaseVersion(), ormConfig.getConfigFileId());
    this.ormConfig = ormConfig;
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
    Log.d(getClass().getName(), "onCreate");
    // Reassigned with the database handed to onCreate, so lifecycle code creating tables reads the
    // same handle.
    databaseAccess = new DatabaseAccess(sqLiteDatabase);
    if (ormConfig.getLifeCycle() != null) {
      ormConfig.getLifeCycle().onCreate(this);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    Log.d(getClass().getName(), "onUpgrade");
    if (ormConfig.getLifeCycle() != null) {
      ormConfig.getLifeCycle().onUpgrade(this, oldVersion, newVersion);
    }
  }

  @Override
  public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    Log.d(getClass().getName(), "onDowngrade");
    if (ormConfig.getLifeCycle() != null) {
      // Binds a connection to this database for the downgrade, so DAO calls in the lifecycle use
      // it instead of reopening the helper while it is still being opened.
      doRecursive(database, () -> ormConfig.getLifeCycle().onDowngrade(OrmHelper.this, oldVersion, newVersion));
    }
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    super.onConfigure(db);
    db.execSQL("PRAGMA foreign_keys=ON;"); // enable foreign key constraint
    // onConfigure runs before onCreate, onUpgrade and onOpen, so every lifecycle callback,
    // including Migration.storeAll, can read the existing tables through getDatabaseAccess.
    databaseAccess = new DatabaseAccess(db);
    if (ormConfig.getLifeCycle() != null) {
      ormConfig.getLifeCycle().onConfigure(this);
    }
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);
    if (ormConfig.getLifeCycle() != null) {
      ormConfig.getLifeCycle().onOpen(this);
    }
  }

  public DatabaseAccess getDatabaseAccess() {
    return databaseAccess;
  }

  public OrmConfig getOrmConfig() {
    return ormConfig;
  }

  /**
   * Creates a migration object to migrate data from previous database into current version.
   * <br>
   * For example see {@link Migration#start()} or {@link Migration#finish()}
   * @param context the application context
   * @param entityClasses the entity classes to migrate
   * @return a migration helper to start the migration
   */
  public Migration createMigration(@NonNull Context context, @Nullable Class<?>... entityClasses) {
    return new Migration(context, this, entityClasses);
  }

  /**
   * Runs the runnable with a special connection bound to the given database. The special connection is
   * cleared afterwards if it was created here.
   */
  DatabaseConnection doRecursive(SQLiteDatabase db, Runnable runnable) {

    ConnectionSource cs = getConnectionSource();
    // A special connection already saved by an enclosing call is reused and left in place; only
    // one created here is cleared afterwards.
    DatabaseConnection specialDatabase = cs.getSpecialConnection(null);
    boolean isClear = specialDatabase == null;
    if (isClear) {
      // true opens the connection read-write.
      specialDatabase = new AndroidDatabaseConnection(db, true, cancelQueriesEnabled);

      try {
        cs.saveSpecialConnection(specialDatabase);
      } catch (SQLException e) {
        throw new IllegalStateException("Could not save special connection", e);
      }
    } else {
      isClear = false;
    }

    try {
      runnable.run();
    } finally {
      if (isClear) {
        cs.clearSpecialConnection(specialDatabase);
      }
    }

    // When created here, the returned connection has already been cleared from the source.
    return specialDatabase;
  }

  /**
   * Reads tables with raw SQL rather than DAOs, so rows can be exported even when the entity
   * classes no longer match the stored schema.
   */
  public static class DatabaseAccess {

    private final SQLiteDatabase database;

    /**
     * SimpleDateFormat is not thread-safe; this instance is shared by all calls on one
     * DatabaseAccess.
     */
    private final DateFormat DATE_FORMAT = new SimpleDateFormat("yyy-MM-dd HH:mm:ss.SSSSSS", Locale.getDefault());

    private DatabaseAccess(SQLiteDatabase database) {
      this.database = database;
    }

    /**
     * Retrieves the rows of the specified table, each as a JSON string.
     * @param tableName the table name
     * @param entityClazz the entity class used to detect boolean and date columns, may be null
     */
    public List<String> getDataAsJson(@NonNull String tableName, @Nullable Class<?> entityClazz) {
      List<String> data = new ArrayList<>();
      // The cursor is closed by try-with-resources; an empty table yields an empty list.
      try (Cursor rows = database.rawQuery("SELECT * FROM " + tableName, null)) {

        if (rows.moveToFirst()) {
          do {
            JsonObject jsonNode = new JsonObject();
            // The index walks the columns of the current row.
            for (int rowIndex = 0; rowIndex < rows.getColumnCount(); rowIndex++) {
              String columnName = rows.getColumnName(rowIndex);
              // NULL and BLOB values match no case, so those properties are absent from the JSON
              // and keep their defaults when read back.
              switch (rows.getType(rowIndex)) {
                case Cursor.FIELD_TYPE_INTEGER: {
                  // SQLite stores booleans as integers; they become true/false only for boolean
                  // fields so Gson can read them back.
                  if (entityClazz != null && isBoolean(columnName, entityClazz)) {
                    jsonNode.addProperty(columnName, parseBooleanProperty(columnName, rows.getInt(rowIndex)));
                  } else {
                    jsonNode.addProperty(columnName, rows.getLong(rowIndex));
                  }
                  break;
                }
                case Cursor.FIELD_TYPE_FLOAT: {
                  jsonNode.addProperty(columnName, rows.getDouble(rowIndex));
                  break;
                }
                case Cursor.FIELD_TYPE_STRING: {
                  jsonNode.addProperty(columnName, parseStringProperty(columnName, entityClazz, rows.getString(rowIndex)));
                  break;
                }
              }
            }
            data.add(jsonNode.toString());
          } while (rows.moveToNext());
        }
      }
      return data;
    }

    private String parseStringProperty(@NonNull String columnName, @Nullable Class<?> clazz, @Nullable String value) {
      if (clazz == null) {
        return value;
      }

      // Convert internal date format to ISO8601Utils.format
      if (value != null && isDate(columnName, clazz)) {
        // The stored date text is rewritten as ISO 8601, a form Gson's default date handling
        // parses in getFromStorage.
        return Functions.checkedException(() -> ISO8601Utils.format(Objects.requireNonNull(DATE_FORMAT.parse(value)), true));
      }

      return value;
    }

    private boolean isBoolean(String columnName, Class<?> clazz) {
      Field field = getField(columnName, clazz);
      return field != null && (Boolean.class.isAssignableFrom(field.getType()) || boolean.class.isAssignableFrom(field.getType()));
    }

    private boolean isDate(String columnName, Class<?> clazz) {
      Field field = getField(columnName, clazz);
      return field != null && Date.class.isAssignableFrom(field.getType());
    }

    /**
     * Walks up the superclasses so columns backed by inherited fields are found. The column name
     * must equal the field name exactly; otherwise null and the value is kept unconverted.
     */
    private Field getField(String name, Class<?> clazz) {
      try {
        return clazz.getDeclaredField(name);
      } catch (NoSuchFieldException e) {
        Class<?> superClass = clazz.getSuperclass();
        if (superClass != null) {
          return getField(name, superClass);
        }
      }
      return null;
    }

    private boolean parseBooleanProperty(@NonNull String columnName, int value) {
      // Any positive value is true; for example 1 gives true, while 0 or -1 gives false.
      return value > 0;
    }
  }

  /**
   * Helper class to migrate data during database upgrades.
   * <br>
   * {@link #start()} stores the data of the entity classes into migration files, deletes the database and
   * restarts the process. {@link #finish()} restores the stored data into the new database afterwards.
   */
  public class Migration {

    /**
     * Keyed by fully qualified class name; each list entry is one row as a JSON object.
     */
    private final Map<String, List<String>> storage = new HashMap<>();

    private final Context context;

    /**
     * Empty by default so the loops simply do nothing when no classes are given.
     */
    private Class<?>[] entityClasses = new Class[] {};

    private final OrmHelper helper;

    protected Migration(@NonNull Context context, @NonNull OrmHelper helper, @Nullable Class<?>... entityClasses) {
      this.context = context;
      this.helper = helper;
      if (entityClasses != null) {
        this.entityClasses = entityClasses;
      }
    }

    /**
     * Starts migration routine: stores the entity data into migration files, deletes the database and
     * restarts the process.
     * <br>
     * A call of {@link #finish} is necessary to trigger restore routine.
     * @see #createMigration(Context, Class[])
     */
    public void start() {
      final OrmConfig config = helper.getOrmConfig();
      for (Class<?> entityClass : entityClasses) {
        storeAll(entityClass.getName(), helper);
      }
      File parentPath = new File(context.getFilesDir() + "/migration");
      for (String key : storage.keySet()) {
        String path = parentPath + "/" + key;
        List<String> jsonList = storage.get(key);
        if (jsonList == null) {
          continue;
        }
        FileWriter writer = null;
        try {
          if (!parentPath.exists()) {
            // Returning here skips deleteDatabase, so the data stays in the database when files
            // cannot be written.
            if (!parentPath.mkdirs()) {
              // migration directory could not be created
              return;
            }
          }
          File entityFile = new File(path);
          // A file left by an earlier run is replaced rather than appended to.
          if (entityFile.exists()) {
            if (!entityFile.delete()) {
              LogHelper.log(this, LogHelper.WARN, "migration file not deleted: {0}", path);
            }
          }
          writer = new FileWriter(entityFile);
          for (String item : jsonList) {
            // One object per line; Gson escapes newlines inside strings, so onFinish can split on
            // lines safely.
            writer.write(item + "\n");
          }
        } catch (Exception e) {
          LogHelper.log(this, LogHelper.ERROR, "write migration storage", e);
          // Returning skips deleteDatabase, so the data stays in the database. The files written
          // so far are removed, so that finish does not restore their rows a second time.
          for (String written : storage.keySet()) {
            new File(parentPath, written).delete();
          }
          return;
        } finally {
          if (writer != null) {
            try {
              writer.close();
            } catch (Exception e) {
              LogHelper.log(this, LogHelper.ERROR, "close output stream", e);
            }
          }
        }
      }
      // Deletes only after every file was attempted; a failure throws before the restart.
      if (!context.deleteDatabase(config.getDatabaseName())) {
        throw new RuntimeException("failed to delete database");
      }
      // The new process reopens the helper, which recreates the schema; finish must then be called
      // there.
      ProcessPhoenix.triggerRebirth(context);
    }

    /**
     * Runs {@link #onFinish()} as an async task.
     */
    public Defer<Void> finish() {
      return DeferFactory.getInstance().forAsyncTask(this::onFinish);
    }

    /**
     * Finishes the migration routine.
     *
     * @return null
     * @see #createMigration(Context, Class[])
     */
    public Void onFinish() {
      // No directory means start never ran, so there is nothing to restore.
      File parentPath = new File(context.getFilesDir() + "/migration");
      if (!parentPath.exists()) {
        return null;
      }
      BufferedReader reader = null;
      List<String> migrationKeys = new ArrayList<>();
      // Only classes listed in this Migration are restored; other files are left untouched.
      for (Class<?> classModel : entityClasses) {
        File file = new File(parentPath + "/" + classModel.getName());
        if (!file.exists()) {
          LogHelper.log(this, LogHelper.DEBUG, "migration file not found: {0}", file);
          continue;
        }
        try {
          reader = new BufferedReader(new FileReader(file));
          String line;
          do {
            line = reader.readLine();
            if (line != null) {
              addToStorage(file.getName(), line);
            }
          } while (line != null);
          // Registered only after the whole file was read, so a read error skips restoring that
          // class.
          migrationKeys.add(file.getName());
        } catch (Exception ex) {
          LogHelper.log(this, LogHelper.ERROR, "read migration file", ex);
          LogHelper.log(this, LogHelper.ERROR, "read migration file: {0}", file);
        } finally {
          // Deleted whether or not reading succeeded, so each file is restored at most once.
          if (!file.delete()) {
            LogHelper.log(this, LogHelper.WARN, "migration file not deleted: {0}", file);
          }
          if (reader != null) {
            try {
              reader.close();
              reader = null;
            } catch (Exception e) {
              LogHelper.log(this, LogHelper.DEBUG, "close migration file reader", e);
            }
          }
        }
      }
      // Restores run after every file is loaded, so resolveForeignKeyRelations can search all
      // classes' rows. The order follows entityClasses: referenced classes must come before the
      // classes that point to them, because related objects are queried from the new database and
      // foreign keys are enforced.
      for (String key : migrationKeys) {
        restoreAll(key, helper);
      }
      return null;
    }

    /**
     * Flushes stored migration data.
     * @param key the identifier of stored data to remove
     */
    public void flushStorage(String key) {
      if (storage.get(key) == null) {
        storage.put(key, new ArrayList<>());
      }
      storage.get(key).clear();
    }

    /**
     * Adds a json string to the data storage.
     */
    public void addToStorage(String key, String jsonText) {
      if (storage.get(key) == null) {
        storage.put(key, new ArrayList<>());
      }
      storage.get(key).add(jsonText);
    }

    /**
     * Retrieves entities from the data storage.
     * @return the fetched entities
     */
    public List<Pair<Entity, String>> getFromStorage(String key) {
      // Only fields marked with @Expose are filled; others keep their defaults.
      Gson g = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
      List<Pair<Entity, String>> entities = new ArrayList<>();
      Class<?> clazz;
      try {
        clazz = Class.forName(key);
        List<String> dataRows = storage.get(key);
        if (dataRows != null) {
          for (String jsonText : dataRows) {
            // The key must name a class implementing Entity; otherwise the error is logged and the
            // rows parsed so far are returned.
            Entity entity = (Entity) g.fromJson(jsonText, clazz);
            entities.add(new Pair<>(entity, jsonText));
          }
        }
      } catch (Exception e) {
        LogHelper.log(this, LogHelper.ERROR, "error retrieving entities from store: " + key, e);
      }
      return entities;
    }

    /**
     *
     * @param key the identifier of stored data to check
     * @return true if storage for given key is empty
     * @see #storeAll(String, OrmHelper)
     */
    public boolean isEmptyStorage(String key) {
      List<String> strings = storage.get(key);
      return strings == null || strings.isEmpty();
    }

    /**
     * Stores migration data temporally into memory storage.
     * <br>
     * <i>ATTENTION: For simplicity the search is done by using simple class name. If a class with the same
     * is used twice by different packages, key needs to be precised.</i>
     * @see #isEmptyStorage(String)
     */
    private void storeAll(String key, OrmHelper helper) {
      // Skips keys already stored, so calling storeAll twice does not duplicate rows.
      if (!isEmptyStorage(key)) {
        return;
      }

      try {
        Class<?> clazz = Class.forName(key);
        DatabaseAccess databaseAccess = helper.getDatabaseAccess();
        // The table name is the lowercased simple class name; for example, a class named Show is
        // read from table "show".
        List<String> dataRows = databaseAccess.getDataAsJson(clazz.getSimpleName().toLowerCase(Locale.ROOT), clazz);
        for (String jsonText : dataRows) {
          addToStorage(key, jsonText);
        }
      } catch (Exception e) {
        LogHelper.log(this, LogHelper.ERROR, "error retrieving: " + key, e);
      }
    }

    private void restoreAll(String key, OrmHelper helper) {
      Class<?> clazz;
      Dao dao;
      try {
        clazz = Class.forName(key);
        dao = helper.getDao(clazz);
        List<Pair<Entity, String>> entities = getFromStorage(key);
        for (Pair<Entity, String> entityPair : entities) {
          try {
            // A row that fails to insert is logged and the remaining rows are still created.
            long storedId = entityPair.first.getId();
            dao.create(resolveForeignKeyRelations(entityPair));
            // The insert generates a new id; the row gets its stored one back, which the foreign
            // keys of the rows restored after it name.
            if (storedId != 0 && entityPair.first.getId() != storedId) {
              dao.updateId(entityPair.first, storedId);
            }
          } catch (Exception e) {
            LogHelper.log(this, LogHelper.ERROR, "error creating: " + entityPair.first, e);
          }
        }
      } catch (Exception e1) {
        LogHelper.log(this, LogHelper.ERROR, "error restore all: " + key, e1);
      }
    }

    /**
     * Resolves foreign key relations by using reflections.
     */
    private Entity resolveForeignKeyRelations(Pair<Entity, String> entityPair) {
      JSONObject jsonObject;
      try {
        jsonObject = new JSONObject(entityPair.second);
      } catch (Exception e) {
        LogHelper.log(this, LogHelper.ERROR, "parse raw data", e);
        return entityPair.first;
      }

      Class<?> entityClass = entityPair.first.getClass();
      // Only fields declared on the entity class itself are checked, not inherited ones.
      for (Field field : entityClass.getDeclaredFields()) { // fetch foreign model
        for (Class<?> classModel : entityClasses) {
          try {
            if (classModel != field.getType()) {
              continue;
            }
            // Foreign columns are named field name plus "_id"; for example, field "show" reads
            // "show_id". A missing key throws and the field is skipped.
            int expectedModelId = jsonObject.getInt(field.getName() + "_id");
            // check storage to find related stored model
            // find json model by id
            List<String> dataRows = storage.get(classModel.getName());
            if (dataRows == null) {
              continue;
            }
            for (String jsonText : dataRows) {
              try {
                JSONObject jsonObjectData = new JSONObject(jsonText);
                // Related rows must carry an "id" column.
                int actualModelId = jsonObjectData.getInt("id");
                if (expectedModelId != actualModelId) { // current entry is not related
                  continue;
                }
                // For example, field "show" gives "setShow".
                String methodName = "set" + field.getName().substring(0, 1).toUpperCase(Locale.ROOT) + field.getName().substring(1);
                Method m = entityClass.getMethod(methodName, classModel);
                // Loaded from the new database, not from storage, so the related row must already
                // be restored.
                m.invoke(entityPair.first, ((Dao) OrmHelper.this.getDao(classModel)).queryForId(expectedModelId));
                break;
              } catch (Exception e) {
                LogHelper.log(this, LogHelper.ERROR, "parse stored json: {0}", jsonText);
              }
            }
          } catch (Exception ee) {
            LogHelper.log(this, LogHelper.WARN, "error on try to resolve foreign key relation", ee);
          }
        }
      }

      return entityPair.first;
    }
  }

}
