/*
 * Null-safe emptiness checks for strings, collections and maps, each non form negating its is
 * form.
 */
package shz.core;

import java.util.Collection;
import java.util.Map;

/**
 * 空值判断
 */
public final class NullHelp {
	private NullHelp() {
	}

	/**
	 * null或只含空白字符时为空
	 */
	public static boolean isBlank(String s) {
		// trim strips characters up to U+0020, so "\t " is blank while a non-breaking space is
		// not.
		return s == null || s.trim().isEmpty();
	}

	public static boolean nonBlank(String s) {
		return !isBlank(s);
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean nonEmpty(Collection<?> c) {
		return !isEmpty(c);
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean nonEmpty(Map<?, ?> m) {
		return !isEmpty(m);
	}
}
