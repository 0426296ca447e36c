package org.immutables.mongo.concurrent;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The future of a repository operation: a {@link ListenableFuture} that completes with the
 * operation's result, or fails with the error the operation raised.
 * @param <V> type of the result
 */
public final class FluentFuture<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
  private FluentFuture(ListenableFuture<V> delegate) {
    super(delegate);
  }

  /**
   * @param future the future to wrap
   * @param <V> type of the result
   * @return a fluent future completing as {@code future} does
   */
  public static <V> FluentFuture<V> from(ListenableFuture<V> future) {
    return future instanceof FluentFuture<?> ? (FluentFuture<V>) future : new FluentFuture<>(future);
  }
}
