package shz.core.serializable;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * 可序列化的字符串Predicate
 */
@FunctionalInterface
public interface SerializableStringPredicate extends Predicate<String>, Serializable {
}
