package ch.srf.android.core.helper;

import androidx.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a raw SQL query through an ORMLite Dao and turns each row into a T with the caller's
 * OnQueryRow, returning the rows as a list. IO or SQL failures are logged at ERROR level instead
 * of being thrown.
 */
public class GenericRawResultsHelper<T> {

    private Dao<?, ?> dao;
    private String sql;
    private String[] arguments;
    private OnQueryRow<T> onQueryRow;

    public GenericRawResultsHelper(Dao<?, ?> dao, String sql, OnQueryRow<T> onQueryRow, String... arguments) {
        this.onQueryRow = onQueryRow;
        this.dao = dao;
        this.sql = sql;
        this.arguments = arguments;
    }

    public List<T> execute() {
        // The result starts as an empty list, so a failed query returns an empty list rather than
        // null.
        List<T> result = new ArrayList<>();
        GenericRawResults<T> entities;
        try {
            // The arguments bind, in order, to the ? placeholders in sql. The mapper is called
            // once for every row.
            entities= dao.queryRaw(sql, (columnNames, resultColumns) -> onQueryRow.run(columnNames, resultColumns), arguments);
            result = entities.getResults();
            entities.close();
        } catch (IOException | SQLException e) {
            LogHelper.log(this, LogHelper.ERROR, e.getMessage());
        }
        return result;
    }

    /**
     * Maps one row. The two arrays run in parallel, so resultColumns[i] is the value of
     * columnNames[i]. The return value must not be null.
     */
    public interface OnQueryRow<T> {
        @NonNull
        T run(String[] columnNames, String[] resultColumns);
    }
}
