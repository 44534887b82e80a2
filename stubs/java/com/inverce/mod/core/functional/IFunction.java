// Stand-in for the IM core library's one-argument function type.
package com.inverce.mod.core.functional;

public interface IFunction<T, R> {
    R apply(T value);
}
