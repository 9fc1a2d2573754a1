// Stand-in for Amplify's callback type.
package com.amplifyframework.core;

public interface Consumer<T> {
    void accept(T value);
}
