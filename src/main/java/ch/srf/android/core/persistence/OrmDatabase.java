/*
 * Generic data-access base built on ORMLite's RuntimeExceptionDao, giving subclasses count, find,
 * update and delete calls for any entity class. Each call first resolves a DAO for the class
 * through getDao, which asks the OrmConfig helper once per class and caches the result.
 * Query-style calls turn a map of column names to values into a WHERE clause joined with AND, run
 * it inside checkedException, and time it with a Profiler. setOrmConfig must be called before the
 * first DAO lookup for each class. update creates or updates depending on the id and then marks
 * the entity unchanged.
 */
package ch.srf.android.core.persistence;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.entity.Entity;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.Profiler;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import static ch.srf.android.core.helper.LogHelper.DEBUG;
import static ch.srf.android.core.helper.LogHelper.VERBOSE;
import static ch.srf.android.core.helper.LogHelper.log;
import static ch.srf.android.core.util.Functions.checkedException;

/**
 * S is the entity type the cached DAOs are typed to, with Integer ids; callers pass the concrete
 * class separately, so one instance can serve several tables.
 */
public class OrmDatabase<S extends Entity> {

    /**
     * Cache of DAOs keyed by entity class, filled lazily by getDao. The concurrent map lets reads
     * skip the lock, and getDao's synchronized block keeps two threads from both creating a DAO
     * for the same class.
     */
    private Map<Class<?>, RuntimeExceptionDao<S, Integer>> daos = new ConcurrentHashMap<>();

    /**
     * Read only on a class's first getDao lookup; if it is still null then, getDao fails with a
     * NullPointerException.
     */
    private OrmConfig ormConfig;

    public @Nullable OrmConfig getOrmConfig() {
        return ormConfig;
    }

    public void setOrmConfig(@Nullable OrmConfig ormConfig) {
        this.ormConfig = ormConfig;
    }

    protected long getCount(@NonNull Class<?> entityClass) {
        if (LogHelper.isEnabled(VERBOSE)) {
            log(this, VERBOSE, "getCount - class: {0}", entityClass);
        }
        return getDao(entityClass).countOf();
    }

    /**
     * Wraps one attribute/value pair in a map. Unlike findAll, the count path passes a null value
     * straight to eq instead of turning it into isNull.
     */
    protected long getCount(@NonNull Class<?> entityClass, @NonNull String attribute, @Nullable Object value) {
        Map<String, Object> conditions = new HashMap<>();
        conditions.put(attribute, value);
        return getCount(entityClass, conditions);
    }

    /**
     * setCountOf(true) makes the prepared statement return a row count instead of rows. Conditions
     * are joined with AND, e.g. {"type": 3, "state": "x"} gives WHERE type = 3 AND state = 'x'. An
     * empty map adds no WHERE clause, so every row is counted.
     */
    protected long getCount(@NonNull Class<?> entityClass, @NonNull Map<String, Object> conditions) {
        if (LogHelper.isEnabled(VERBOSE)) {
            log(this, VERBOSE, "getCount - class: {0}, conditions: {1}", entityClass, conditions);
        }
        Profiler profiler = new Profiler().start();
        long result = checkedException(() -> {
            QueryBuilder<S, Integer> qb = getDao(entityClass).queryBuilder().setCountOf(true);
            Where<S, Integer> where = null;
            // The first key opens the WHERE clause and each later key chains onto it with and().
            // HashMap order is arbitrary, but that does not matter for a pure AND.
            for (String key : conditions.keySet()) {
                if (where == null) {
                    where = qb.where().eq(key, conditions.get(key));
                } else {
                    where.and().eq(key, conditions.get(key));
                }
            }
            return getDao(entityClass).countOf(qb.prepare());
        });
        profiler
                .out("ORM get count for class: {0}, with conditions: {1}", entityClass, conditions)
                .stop();
        return result;
    }

    protected @Nullable S findSingle(@NonNull Class<?> entityClass, @NonNull String attribute, @Nullable Object value) {
        Map<String, Object> conditions = new HashMap<>();
        conditions.put(attribute, value);
        return findSingle(entityClass, conditions);
    }

    /**
     * Runs findAll with a limit of 1 and returns null when nothing matches. No orderBy is given,
     * so when several rows match, which one comes back is up to the database.
     */
    protected @Nullable S findSingle(@NonNull Class<?> entityClass, @NonNull Map<String, Object> conditions) {
        List<S> result = findAll(entityClass, conditions, 1);
        return result.size() > 0 ? result.get(0) : null;
    }

    protected @NonNull List<S> findAll(@NonNull Class<?> entityClass) {
        if (LogHelper.isEnabled(VERBOSE)) {
            log(this, VERBOSE, "findAll - class: {0}", entityClass);
        }
        return getDao(entityClass).queryForAll();
    }

    /**
     * The shorter findAll overloads all end in the map-based form. A limit of 0 means no limit,
     * and a null orderBy means no ORDER BY.
     */
    protected @NonNull List<S> findAll(@NonNull Class<?> entityClass, @Nullable String attribute, @Nullable Object value) {
        return findAll(entityClass, attribute, value, null, false, 0);
    }

    protected @NonNull List<S> findAll(@NonNull Class<?> entityClass, @Nullable String orderBy, boolean asc) {
        return findAll(entityClass, null, null, orderBy, asc, 0);
    }

    protected @NonNull List<S> findAll(@NonNull Class<?> entityClass, @Nullable String orderBy, boolean asc, long limit) {
        return findAll(entityClass, null, null, orderBy, asc, limit);
    }

    protected @NonNull List<S> findAll(@NonNull Class<?> entityClass, @Nullable String attribute, @Nullable Object value, @Nullable String orderBy, boolean asc) {
        return findAll(entityClass, attribute, value, orderBy, asc, 0);
    }

    /**
     * A null attribute leaves the condition map empty, so the query returns every row, optionally
     * ordered and limited.
     */
    protected @NonNull List<S> findAll(@NonNull Class<?> entityClass, @Nullable String attribute, @Nullable Object value, @Nullable String orderBy, boolean asc, long limit) {
        Map<String, Object> conditions = new HashMap<>();
        if (attribute != null) {
            conditions.put(attribute, value);
        }
        return findAll(entityClass, conditions, limit, orderBy, asc);
    }

    protected @NonNull List<S> findAll(@NonNull Class<?> entityClass, @NonNull Map<String, Object> conditions) {
        return findAll(entityClass, conditions, 0);
    }

    protected @NonNull List<S> findAll(@NonNull Class<?> entityClass, @NonNull Map<String, Object> conditions, @Nullable String orderBy, boolean asc) {
        return findAll(entityClass, conditions, 0, orderBy, asc);
    }

    protected @NonNull List<S> findAll(@NonNull Class<?> entityClass, @NonNull Map<String, Object> conditions, long limit) {
        return findAll(entityClass, conditions, limit, null, false);
    }

    /**
     * Builds the query in this order: limit, then ordering, then one condition per map entry
     * joined with AND. It returns whatever qb.query() yields.
     */
    protected @NonNull List<S> findAll(@NonNull Class<?> entityClass, @NonNull Map<String, Object> conditions, long limit, String orderBy, boolean asc) {
        if (LogHelper.isEnabled(VERBOSE)) {
            log(this, VERBOSE, "findAll - class: {0}, conditions: {1}, limit: {2}, orderBy: {3}, ascending: {4}", entityClass, conditions, limit, orderBy, asc);
        }
        return checkedException(() -> {
            Profiler profiler = new Profiler().start();
            QueryBuilder<S, Integer> qb = getDao(entityClass).queryBuilder();
            // Only a positive limit is applied; 0 or a negative value leaves the query unbounded.
            if (limit > 0) {
                qb.limit(limit);
            }
            if (orderBy != null) {
                qb.orderBy(orderBy, asc);
            }
            Where<S, Integer> where = null;
            for (String key : conditions.keySet()) {
                Object value = conditions.get(key);
                // where is reassigned to the result of and(), so the next condition attaches after
                // the AND.
                if (where == null) {
                    where = qb.where();
                } else {
                    where = where.and();
                }
                // A null value becomes IS NULL, an Iterable becomes IN, and anything else becomes
                // equality. For example, {"id": [1, 2, 3]} gives id IN (1, 2, 3), and {"parent":
                // null} gives parent IS NULL.
                if (value == null) {
                    where.isNull(key);
                } else if (value instanceof Iterable) {
                    where.in(key, (Iterable) value);
                } else {
                    where.eq(key, value);
                }
            }
            List<S> result = qb.query();
            profiler
                    .out("ORM find all for class: {0}, with conditions: {1}", entityClass, conditions)
                    .stop();
            return result;
        });
    }

    protected void updateProperty(@NonNull S entity, @NonNull String key, @Nullable Object value) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(key, value);
        updateProperty(entity, properties);
    }

    /**
     * Writes only the given columns, and only when entity.isChanged() is true; otherwise nothing
     * is written, but the profiler still logs the call. The target row is matched on the "id"
     * column. Unlike update, this does not call setUnchanged, so the entity keeps its changed
     * flag.
     */
    protected void updateProperty(@NonNull S entity, @NonNull Map<String, Object> properties) {
        if (LogHelper.isEnabled(VERBOSE)) {
            log(this, VERBOSE, "> updateProperty - entity: {0}", entity);
        }
        Profiler profiler = new Profiler().start();
        if (entity.isChanged()) {
            UpdateBuilder<S, Integer> ub = getDao(entity.getClass()).updateBuilder();
            checkedException(() -> {
                for (String key : properties.keySet()) {
                    ub.updateColumnValue(key, properties.get(key));
                }
                ub.where().eq("id", entity.getId());
                ub.update();
            });
        } else if (LogHelper.isEnabled(VERBOSE)) {
            log(this, VERBOSE, "entity not changed");
        }
        profiler
                .out("ORM update entity: {0}, values: {1}", entity, properties)
                .stop();
    }

    /**
     * No WHERE clause is added, so every row of the class's table receives these column values.
     */
    protected void updateAll(@NonNull Class<?> entityClass, @NonNull Map<String, Object> properties) {
        Profiler profiler = new Profiler().start();
        if (LogHelper.isEnabled(VERBOSE)) {
            log(this, VERBOSE, "updateAll - class: {0}", entityClass);
        }
        UpdateBuilder<S, Integer> ub = getDao(entityClass).updateBuilder();
        checkedException(() -> {
            for (String key : properties.keySet()) {
                ub.updateColumnValue(key, properties.get(key));
            }
            ub.update();
        });
        profiler
                .out("ORM update all of class: {0}, values: {1}", entityClass, properties)
                .stop();
    }

    /**
     * Each element is cast to S and passed to update, so each one is created, updated or skipped
     * by the same rules. An element that is not an Entity fails the cast. The same list instance
     * is returned.
     */
    protected @NonNull <T> List<T> updateAll(@NonNull List<T> entities) {
        for (T entity : entities) {
            update((S) entity);
        }
        return entities;
    }

    protected @NonNull S update(@NonNull S entity) {
        return update(entity, false);
    }

    /**
     * An id of 0 marks a new entity, which is inserted. Otherwise a row is written only when force
     * is true or the entity reports a change. For example, a changed entity with id 42 and no row
     * 42 in the table gets 0 rows from update, logs a warning, and is then inserted.
     */
    protected @NonNull S update(@NonNull S entity, boolean force) {
        Profiler profiler = new Profiler().start();
        if (entity.getId() == 0) {
            if (getDao(entity.getClass()).create(entity) != 1) {
                throw new RuntimeException("Not created " + entity);
            }
            profiler
                    .out("ORM create entity: {0}", entity)
                    .stop();
        } else if (force || entity.isChanged()) {
            int rows = getDao(entity.getClass()).update(entity);
            // Zero updated rows means the record is missing, so the code falls back to create,
            // making this an upsert. More than one updated row is treated as an error.
            if (rows == 0) {
                LogHelper.log(this, LogHelper.WARN, "no record found for update - id: {0}, entity class: {1}", entity.getId(), entity.getClass().getSimpleName());
                if (getDao(entity.getClass()).create(entity) != 1) {
                    throw new RuntimeException("not updated: " + entity);
                }
            } else if (rows != 1) {
                throw new RuntimeException("not updated: " + entity);
            }
            profiler
                    .out("ORM update entity: {0}", entity)
                    .stop();
        } else if (LogHelper.isEnabled(VERBOSE)) {
            log(this, VERBOSE, "entity not changed");
        }
        profiler.reset();
        // Runs on every path, including when nothing was written, so a later update without force
        // skips the write until the entity changes again.
        entity.setUnchanged();
        return entity;
    }

    /**
     * Throws unless exactly one row was removed, for example when the entity was already deleted.
     */
    protected void delete(@NonNull S entity) {
        Profiler profiler = new Profiler().start();
        if (LogHelper.isEnabled(VERBOSE)) {
            log(this, VERBOSE, "delete - model: {0}", entity);
        }
        if (getDao(entity.getClass()).delete(entity) != 1) {
            throw new RuntimeException("Not deleted " + entity);
        }
        profiler
                .out("ORM delete entity: {0}", entity)
                .stop();
    }

    /**
     * Deletes one entity at a time through delete. The first failure throws and stops the loop,
     * and deletions already done are not undone here.
     */
    protected void deleteAll(@NonNull Collection<S> entities) {
        for (S entity : entities) {
            delete(entity);
        }
    }

    protected void delete(@NonNull Class<?> entityClass, @NonNull String attribute, @Nullable Object value) {
        Map<String, Object> conditions = new HashMap<>();
        conditions.put(attribute, value);
        delete(entityClass, conditions);
    }

    /**
     * A null or empty condition map adds no WHERE clause, so every row of the class's table is
     * deleted. Non-null conditions use equality joined with AND, with no isNull or IN handling.
     */
    protected void delete(@NonNull Class<?> entityClass, @Nullable Map<String, Object> conditions) {
        if (LogHelper.isEnabled(VERBOSE)) {
            log(this, VERBOSE, "delete - class: {0}, conditions: {1}", entityClass, conditions);
        }
        Profiler profiler = new Profiler().start();
        checkedException(() -> {
            DeleteBuilder<S, Integer> db = getDao(entityClass).deleteBuilder();
            if (conditions != null) {
                Where<S, Integer> where = null;
                for (String key : conditions.keySet()) {
                    if (where == null) {
                        where = db.where().eq(key, conditions.get(key));
                    } else {
                        where.and().eq(key, conditions.get(key));
                    }
                }
            }
            int rows = db.delete();
            if (LogHelper.isEnabled(DEBUG)) {
                log(this, DEBUG, "deleted entites - rows: {0}, entity class: {1}", rows, entityClass);
            }
        });
        profiler
                .out("ORM delete for class: {0}, with conditions: {1}", entityClass, conditions)
                .stop();

    }

    /**
     * Removes rows whose attribute is strictly earlier than the given date; rows equal to the date
     * stay.
     */
    protected void deleteBefore(@NonNull Class<?> entityClass, @NonNull String attribute, @NonNull Date date) {
        Profiler profiler = new Profiler().start();
        checkedException(() -> {
            DeleteBuilder<S, Integer> db = getDao(entityClass).deleteBuilder();
            db.where().lt(attribute, date);
            int rows = db.delete();
            if (LogHelper.isEnabled(DEBUG)) {
                log(this, DEBUG, "deleted old " + entityClass.getSimpleName() + " states - rows: {0}", rows);
            }
        });
        profiler
                .out("delete old " + entityClass.getSimpleName() + " states")
                .stop();

    }

    /**
     * Empties the whole table for the class through TableUtils.clearTable, using the cached DAO's
     * connection source. Unlike delete, this builds no WHERE clause.
     */
    protected void flush(@NonNull Class<?> entityClass) {
        if (LogHelper.isEnabled(VERBOSE)) {
            log(this, VERBOSE, "flush - class: {0}", entityClass);
        }
        Profiler profiler = new Profiler().start();
        checkedException(() -> TableUtils.clearTable(getDao(entityClass).getConnectionSource(), entityClass));
        profiler
                .out("ORM flush for class: {0}", entityClass)
                .stop();
    }

    /**
     * Double-checked lookup: the unlocked read serves cached DAOs, and the second check inside the
     * lock stops two first-time callers from both storing a DAO. A null DAO from the helper means
     * the class is not registered, and the code throws.
     */
    protected @NonNull RuntimeExceptionDao<S, Integer> getDao(@NonNull Class<?> entityClass) {
        if (daos.get(entityClass) == null) {
            synchronized (this) {
                if (daos.get(entityClass) == null) {
                    RuntimeExceptionDao<S, Integer> dao = (RuntimeExceptionDao<S, Integer>) ormConfig.getHelper().getRuntimeExceptionDao(entityClass);
                    if (dao == null) {
                        throw new RuntimeException("Unknown domain class: " + entityClass.getName());
                    }
                    daos.put(entityClass, dao);
                }
            }
        }
        // requireNonNull does not trigger here, because the entry was either present or stored
        // above.
        return Objects.requireNonNull(daos.get(entityClass));
    }

    /**
     * Copies the entries into a new list with an unchecked cast to T. Because of erasure, no type
     * check happens here, so a mismatch only shows up where the caller reads an element as T.
     */
    protected @NonNull <T> List<T> toEntityList(@NonNull List<Entity> list) {
        List<T> result = new ArrayList<>();
        for (Entity entity : list) {
            result.add((T) entity);
        }
        return result;
    }

}
