package ch.srf.android.core.util;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.helper.LogHelper;

import java.util.Map;

import static ch.srf.android.core.helper.LogHelper.log;

/**
 * Collection of helpers to deal with certain "common sense" problems
 *
 * <ul>
 *   <li>use {@link #sleep(int)} to put thread to sleep without bothering about checked exceptions.</li>
 *   <li>use {@link #uncheckedException(Fn)} to enrich checked exceptions with reasonable default values</li>
 *   <li>use {@link #checkedException(Fn)} to enrich checked exceptions with {@link RuntimeException}s</li>
 * </ul>
 */
public class Functions
{
	/** Put thread to sleep without bothering about checked exceptions */
	public static void sleep(int milliseconds)
	{
		// Thread.sleep clears the interrupted status when it throws; it is set again here. The
		// interruption is only logged at DEBUG and the method returns early.
		uncheckedException(() ->
		{
			try
			{
				Thread.sleep(milliseconds);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw e;
			}
		}, "interrupted", LogHelper.DEBUG);
	}

	/** Function interface to handle common problems with exceptions in functions */
	public interface Fn<T>
	{
		/** Execute the call
		 *
		 * @return the result
		 * @throws Throwable on error
		 */
		T call() throws Throwable;
	}

	/** Function interface to handle common problems with exceptions in functions */
	public interface FnVoid
	{
		/** Execute the call having no return value
		 *
		 * @throws Throwable on error
		 */
		void call() throws Throwable;
	}

	/** Execute with unchecked Exception. Exception is logged and return value is null, false or 0.
	 *
	 * @param function lambda to execute
	 * @return false or zero on failure or supplied return value from function
	 */
	@SuppressWarnings("unchecked")
	public static <T> T uncheckedException(@NonNull Fn<T> function)
	{
		// The cast picks the Class overload rather than the String one; a null type means null is
		// returned on failure.
		return uncheckedException(function, (Class<?>)null);
	}

	/** Execute with unchecked Exception. Exception is logged and return value is null, false or 0.
	 *
	 * @param function lambda to execute
	 * @return false or zero on failure or supplied return value from function
	 */
	public static <T> T uncheckedException(@NonNull Fn<T> function, Class<?> type)
	{
		return uncheckedException(function, null, type);
	}

	/** Execute with unchecked Exception. Exception is logged and return value is null, false or 0.
	 *
	 * @param function lambda to execute
	 * @param message optional message to log
	 * @return false or zero on failure or supplied return value from function
	 */
	@SuppressWarnings("unchecked")
	public static <T> T uncheckedException(@NonNull Fn<T> function,
		@Nullable String message)
	{
		return uncheckedException(function, message, LogHelper.ERROR);
	}

	/** Execute with unchecked Exception. Exception is logged and return value is null, false or 0.
	 *
	 * @param function lambda to execute
	 * @param type to instantiate if try block fails (only if type has default constructor)
	 * @return false or zero on failure or supplied return value from function
	 */
	public static <T> T uncheckedException(@NonNull Fn<T> function, @Nullable String message, Class<?> type)
	{
		return uncheckedException(function, message, LogHelper.ERROR, type);
	}

	/** Execute with unchecked Exception. Exception is logged with log level and return value is null, false or
	 * 0.
	 *
	 * @param function lambda to execute
	 * @param message optional message to log
	 * @param level to log with
	 * @return false or zero on failure or supplied return value from function
	 */
	@SuppressWarnings("unchecked")
	public static <T> T uncheckedException(@NonNull Fn<T> function,
		@Nullable String message, int level)
	{
		return uncheckedException(function, message, level, null);
	}

	/** Execute with unchecked Exception. Exception is logged with log level and return value is null, false or
	 * 0.
	 *
	 * @param function lambda to execute
	 * @param message optional message to log
	 * @param level to log with
	 * @param type to instantiate if try block fails (only if type has default constructor)
	 * @return false or zero on failure or supplied return value from function
	 */
	public static <T> T uncheckedException(@NonNull Fn<T> function,
		@Nullable String message, int level, Class<?> type)
	{
		// Every overload with a return value ends here. Failures are caught as Throwable, so
		// Errors are swallowed as well.
		return uncheckedException(function, message, level, type, null);
	}

	/** Execute with unchecked Exception. Exception is logged with log level and return value is null, false or
	 * zero.
	 *
	 * @param function lambda to execute
	 * @param message optional message to log
	 * @param level to log with
	 * @param type to instantiate if try block fails (only if type has default constructor)
	 * @param value currently ignored
	 * @return false or zero on failure or supplied return value from function
	 */
	public static <T> T uncheckedException(@NonNull Fn<T> function,
		@Nullable String message, int level, Class<?> type, T value)
	{
		try
		{
			return function.call();
		}
		catch (Throwable e)
		{
			logFailure(e, message, level);

			// Example: with type Boolean.class a failing call returns false; with Long.class it
			// returns 0L; with null it returns null.
			return getNullReturnValue(type);
		}
	}

	/** Execute with unchecked Exception. Exception is logged with log level ERROR
	 *
	 * @param function lambda to execute
	 */
	public static void uncheckedException(@NonNull FnVoid function)
	{
		// The String cast chooses the message overload, so the failure is logged at ERROR.
		uncheckedException(function, (String) null);
	}

	/** Execute with unchecked Exception. Exception is logged with log level
	 *
	 * @param function lambda to execute
	 * @param level to log with
	 */
	public static void uncheckedException(@NonNull FnVoid function, int level)
	{
		uncheckedException(function, null, level);
	}

	/** Execute with unchecked Exception. Exception is logged with log level ERROR
	 *
	 * @param function lambda to execute
	 * @param message optional message to log
	 */
	public static void uncheckedException(@NonNull FnVoid function,
		@Nullable String message)
	{
		uncheckedException(function, message, LogHelper.ERROR);
	}

	/** Execute with unchecked Exception. Exception is logged with log level.
	 *
	 * @param function lambda to execute
	 * @param message optional message to log
	 * @param level to log with
	 */
	public static void uncheckedException(@NonNull FnVoid function,
		@Nullable String message, int level)
	{
		try
		{
			function.call();
		}
		catch (Throwable e)
		{
			logFailure(e, message, level);
		}
	}

	/** Execute with unchecked Exception. Exception is logged with log level ERROR
	 *
	 * @param function lambda to execute
	 * @return supplied return value from function
	 * @throws RuntimeException on failure
	 */
	@SuppressWarnings("unchecked")
	public static <T> T checkedException(@NonNull Fn<T> function)
	{
		// Even a RuntimeException thrown by the function is wrapped in a new RuntimeException; the
		// original is the cause.
		return checkedException(function, null);
	}

	/** Execute with unchecked Exception. Exception is logged with log level ERROR
	 *
	 * @param function lambda to execute
     *
	 * @throws RuntimeException on failure
	 */
	public static void checkedException(@NonNull FnVoid function)
	{
		checkedException(function, null);
	}

	/** Execute with unchecked Exception. Exception is logged with log level ERROR
	 *
	 * @param function lambda to execute
	 * @param message optional message to log
     *
	 * @throws RuntimeException on failure
	 */
	public static void checkedException(@NonNull FnVoid function, @Nullable String message)
	{
		try
		{
			function.call();
		}
		catch (Throwable e)
		{
			logError(e, message);

			// The failure is logged before it is rethrown, so callers that log again will produce
			// two entries.
			throw new RuntimeException(e);
		}
	}

	/** Execute with unchecked Exception. Exception is logged with log level ERROR
	 *
	 * @param function lambda to execute
	 * @param message optional message to log
	 * @return supplied return value from function
	 * @throws RuntimeException on failure
	 */
	@SuppressWarnings("unchecked")
	public static <T> T checkedException(@NonNull Fn<T> function, @Nullable String message)
	{
		try
		{
			return function.call();
		}
		catch (Throwable e)
		{
			logError(e, message);

			throw new RuntimeException(e);
		}
	}

	/** Foreach in map
	 *
	 * @param map to handle
	 * @param op to execute
	 */
	public static <T> void each(Map<String, T> map, Op<Pair<String, T>> op)
	{
		// Each value is looked up again by key; order follows the map's key set.
		for (String key : map.keySet())
		{
			op.call(new Pair<>(key, map.get(key)));
		}
	}

	/** Simple Foreach operation */
	public interface Op<T>
	{
		void call(T t);
	}

	/** Foreach on list
	 *
	 * @param values to handle
	 * @param op to execute
	 */
	public static <T> void each(Iterable<T> values, Op<T> op)
	{
		for (T value : values)
		{
			op.call(value);
		}
	}

	/**
	 * Boxed and primitive classes map to the same zero value, for example int.class and
	 * Integer.class both give 0. Any other type is created through its no-argument constructor.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T getNullReturnValue(Class<?> type)
	{
		if (type == null)
		{
			return null;
		}
		else if (Boolean.class.isAssignableFrom(type))
		{
			return (T) Boolean.FALSE;
		}
		else if (boolean.class.isAssignableFrom(type))
		{
			return (T) Boolean.FALSE;
		}
		else if (Double.class.isAssignableFrom(type))
		{
			return (T) Double.valueOf(0);
		}
		else if (double.class.isAssignableFrom(type))
		{
			return (T) Double.valueOf(0);
		}
		else if (Float.class.isAssignableFrom(type))
		{
			return (T) Float.valueOf(0);
		}
		else if (float.class.isAssignableFrom(type))
		{
			return (T) Float.valueOf(0);
		}
		else if (long.class.isAssignableFrom(type))
		{
			return (T) Long.valueOf(0);
		}
		else if (Long.class.isAssignableFrom(type))
		{
			return (T) Long.valueOf(0);
		}
		else if (Integer.class.isAssignableFrom(type))
		{
			return (T) Integer.valueOf(0);
		}
		else if (int.class.isAssignableFrom(type))
		{
			return (T) Integer.valueOf(0);
		}
		else
		{
			// Types without an accessible no-argument constructor, such as Short, make this throw
			// a RuntimeException even from the unchecked variants.
			return checkedException(() -> (T) type.newInstance());
		}
	}

	private static void logError(@NonNull Throwable e, @Nullable String message)
	{
		logFailure(e, message, LogHelper.ERROR);
	}

	/**
	 * A null message is replaced by the exception's own message, which may itself be null.
	 */
	private static void logFailure(@NonNull Throwable e, @Nullable String message, int level)
	{
		if (message == null)
		{
			message = e.getMessage();
		}

		// The level is checked first so the message string is not built when that level is
		// disabled.
		if (LogHelper.isEnabled(level))
		{
			log(Functions.class, level, "Function call failed for: " + message, e);
		}
	}
}
