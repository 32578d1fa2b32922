/*
 * Static array helpers built on reflection so that new arrays keep the runtime component type of
 * their input. Object arrays can be merged, searched, joined, trimmed, sliced, shrunk and grown by
 * one, and int arrays can be searched and grown. Every method that changes contents returns a
 * fresh array and leaves its argument unchanged, with add and remove building on copyArrayGrow1
 * and Array.newInstance.
 */
package ch.srf.android.core.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.Objects;

public class ArrayUtils {
	@SuppressWarnings("unchecked")
	@NonNull
	public static <T> T[] merge(@NonNull T [] array1, @NonNull T... array2) {
		// array2's element type must be assignable to array1's, e.g. Number[] with Integer[]
		// passes but not the reverse; the result keeps array1's component type.
		if (!array1.getClass().getComponentType().isAssignableFrom(array2.getClass().getComponentType())) {
			throw new IllegalArgumentException("Arrays with different types detected: " + array1.getClass().getComponentType() + " != " + array2.getClass().getComponentType());
		}
		
		T[] result = (T[]) Array.newInstance(array1.getClass().getComponentType(), array1.length + array2.length);
		
		System.arraycopy(array1, 0, result, 0, array1.length);
		System.arraycopy(array2, 0, result, array1.length, array2.length);
		
		return result;
	}

	public static <T> boolean contains(@NonNull T [] array, @Nullable T search) {
		return indexOf(array, search) != -1;
	}

	public static boolean contains(int array[], int search) {
		return indexOf(array, search) != -1;
	}
	
	public static <T> int indexOf(@NonNull T [] array, @Nullable T search) {
		for (int i=0; i<array.length; i++) {
			// Null matches null; other elements are compared with equals, so equal but distinct
			// objects match.
			if ((array[i] == null && search == null) || (array[i] != null && array[i].equals(search))) {
				return i;
			}
		}

		return -1;
	}
	
	public static int indexOf(final int[] array, final int value) {
		return indexOf(array, value, 0);
	}

	public static int indexOf(final int[] array, final int value, int start0) {
		if (array == null) {
			return -1;
		}
		
		int startIndex;
		// A negative start is clamped to 0; a start at or past the end finds nothing and returns
		// -1.
		if (start0 < 0) {
			startIndex = 0;
		}
		else {
			startIndex = start0;
		}
		
		for (int i=startIndex; i<array.length; i++) {
			if (value == array[i]) {
				return i;
			}
		}
		
		return -1;
	}

	public static <T> String join(String delim, @NonNull T [] elements) {
		String result = "";
		for (T element : elements) {
			// A delimiter is added only once the text is non-empty, so leading elements that print
			// as empty add none, e.g. ["", "a"] with "," gives "a"; null elements print as "null".
			if (result.length() > 0) {
				result += delim;
			}
			
			result += element;
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] rtrim(@NonNull T [] array, T value) {
		// Works on a copy so the caller's array is untouched.
		T[] result = (T[]) Array.newInstance(Objects.requireNonNull(array.getClass().getComponentType()), array.length);
		System.arraycopy(array, 0, result, 0, array.length);

		// Drops trailing elements equal to value, nulls included, e.g. [a, null, null] trimmed of
		// null gives [a]; each removal allocates a new shorter array.
		while (result.length > 0 && Objects.equals(value, result[result.length - 1])) {
			result = remove(result, result.length - 1);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] remove(@NonNull T[] array, int pos) {
		if (pos < 0 || pos >= array.length) {
			throw new IndexOutOfBoundsException("Index: "+pos+", Length: "+array.length);
		}
		
		T[] result = (T[]) Array.newInstance(Objects.requireNonNull(array.getClass().getComponentType()), array.length - 1);
		
		System.arraycopy(array, 0, result, 0, pos);
		
		// Skips the second copy when the last element is removed, since nothing follows it.
		if (pos < array.length-1) {
			System.arraycopy(array, pos+1, result, pos, array.length - pos - 1);
		}

		return result;
	}

	public static <T> T[] add(T [] array, T element) {
		// With a null array the element's runtime class sets the type, so the new one-element
		// array holds that class; when both are null nothing can be typed.
		Class<?> type = null;
		if (array != null) {
			type = array.getClass().getComponentType();
		}
		else if (element != null) {
			type = element.getClass();
		}
		else {
			throw new IllegalArgumentException("Arguments cannot both be null");
		}
		
		@SuppressWarnings("unchecked")
		T[] newArray = (T[]) copyArrayGrow1(array, type);
		newArray[newArray.length - 1] = element;
		
		return newArray;
	}

	public static int[] add(int [] array, int element) {
		// A null int array yields a new one-element array holding only the element.
		int[] newArray = (int[])copyArrayGrow1(array, Integer.TYPE);
		newArray[newArray.length - 1] = element;
		
		return newArray;
	}
	
	public static <T> T [] subarray(T[] array, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}

		if (startIndex < 0) {
			startIndex = 0;
		}

		// Indices are clamped to the array and endIndex is exclusive, e.g. length 5 with (-2, 9)
		// copies all five; an empty or reversed range returns a zero-length array of the same
		// type.
		if (endIndex > array.length) {
			endIndex = array.length;
		}

		int newSize = endIndex - startIndex;
		Class<?> type = array.getClass().getComponentType();
		
		if (newSize <= 0) {
			@SuppressWarnings("unchecked")
			T[] empty = (T[]) Array.newInstance(type, 0);
			return empty;
		}

		@SuppressWarnings("unchecked")
		T[] subarray = (T[]) Array.newInstance(type, newSize);
		System.arraycopy(array, startIndex, subarray, 0, newSize);

		return subarray;
	}

	private static Object copyArrayGrow1(Object array, Class<?> newArrayComponentType) {
		if (array != null) {
			int arrayLength = Array.getLength(array);
			// When an array is given its own component type is used and the passed type is
			// ignored; the last slot is left at its default for the caller to fill.
			Object newArray = Array.newInstance(array.getClass().getComponentType(), arrayLength + 1);
			System.arraycopy(array, 0, newArray, 0, arrayLength);
			
			return newArray;
		}
		
		return Array.newInstance(newArrayComponentType, 1);
	}
}
