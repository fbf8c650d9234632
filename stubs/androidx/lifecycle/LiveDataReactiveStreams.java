// Stand-in for androidx.lifecycle:lifecycle-reactivestreams' LiveDataReactiveStreams (the
// artifact is not served): a LiveData that follows a Reactive Streams publisher while it has
// active observers.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicReference;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public final class LiveDataReactiveStreams {
  private LiveDataReactiveStreams() {
  }

  /**
   * Subscribes to the publisher when the LiveData gets its first active observer and cancels when
   * the last one goes, so a publisher that restarts on subscription restarts then. Items may come
   * on any thread. A publisher error is thrown on the main thread: errors are for the publisher to
   * turn into items upstream.
   */
  public static <T> LiveData<T> fromPublisher(Publisher<T> publisher) {
    return new PublisherLiveData<>(publisher);
  }

  private static final class PublisherLiveData<T> extends LiveData<T> {
    private final Publisher<T> publisher;
    private final AtomicReference<ItemSubscriber> current = new AtomicReference<>();

    PublisherLiveData(Publisher<T> publisher) {
      this.publisher = publisher;
    }

    @Override
    protected void onActive() {
      ItemSubscriber subscriber = new ItemSubscriber();
      current.set(subscriber);
      publisher.subscribe(subscriber);
    }

    @Override
    protected void onInactive() {
      ItemSubscriber subscriber = current.getAndSet(null);
      if (subscriber != null) {
        subscriber.cancel();
      }
    }

    private final class ItemSubscriber implements Subscriber<T> {
      private final AtomicReference<Subscription> subscription = new AtomicReference<>();
      private volatile boolean cancelled;

      @Override
      public void onSubscribe(Subscription s) {
        if (cancelled || !subscription.compareAndSet(null, s)) {
          s.cancel();
        } else {
          s.request(Long.MAX_VALUE);
        }
      }

      @Override
      public void onNext(T item) {
        if (!cancelled) {
          postValue(item);
        }
      }

      @Override
      public void onError(final Throwable error) {
        current.compareAndSet(this, null);
        if (cancelled) {
          return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            throw new RuntimeException("LiveData does not handle publisher errors", error);
          }
        });
      }

      @Override
      public void onComplete() {
        current.compareAndSet(this, null);
      }

      void cancel() {
        cancelled = true;
        Subscription s = subscription.getAndSet(null);
        if (s != null) {
          s.cancel();
        }
      }
    }
  }
}
