package shz.core.serializable;

import java.io.Serializable;
import java.util.function.LongPredicate;

/**
 * 可序列化的LongPredicate
 */
@FunctionalInterface
public interface SerializableLongPredicate extends LongPredicate, Serializable {
}
