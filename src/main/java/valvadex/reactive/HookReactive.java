/*
 * Carries the subscribing thread's trace context across Reactor operators. hookOperator lifts
 * every operator once, and each lifted subscriber captures the context that is local when it is
 * made. It then switches the delivering thread to that context around each signal it forwards. A
 * chain subscribed with no local context is left unwrapped.
 */
package valvadex.reactive;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Operators;
import reactor.util.context.Context;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class HookReactive {

    /**
     * Read and set only inside the synchronized hookOperator, so a second call returns without
     * registering the hook again.
     */
    private static boolean hooked;

    /**
     * Registers, once, a hook on each Reactor operator: a chain subscribed while a trace context is
     * local delivers each signal with that context attached to the delivering thread, and restores
     * that thread's own context after it.
     */
    public static synchronized void hookOperator() {
        if (hooked) {
            return;
        }
        hooked = true;
        // The hook is registered under the class name as a fixed key, so Reactor replaces, rather
        // than stacks, a hook with the same key.
        Hooks.onEachOperator(HookReactive.class.getName(), Operators.lift((scannable, subscriber) -> {
            // Read when the lifted operator is subscribed, on the subscribing thread; with no
            // context the original subscriber is returned and nothing is added.
            TraceContext ctx = TraceContextManager.getLocalContext();
            return ctx == null ? subscriber : new TraceSubscriber<>(subscriber, ctx);
        }));
    }

    static final class TraceSubscriber<T> implements CoreSubscriber<T> {

        private final CoreSubscriber<? super T> actual;
        private final TraceContext ctx;

        TraceSubscriber(CoreSubscriber<? super T> actual, TraceContext ctx) {
            this.actual = actual;
            this.ctx = ctx;
        }

        @Override
        public Context currentContext() {
            // The Reactor context is passed through unchanged; only the thread-local trace context
            // is switched.
            return actual.currentContext();
        }

        @Override
        public void onSubscribe(Subscription s) {
            attached(() -> actual.onSubscribe(s));
        }

        @Override
        public void onNext(T value) {
            attached(() -> actual.onNext(value));
        }

        @Override
        public void onError(Throwable thr) {
            attached(() -> actual.onError(thr));
        }

        @Override
        public void onComplete() {
            attached(actual::onComplete);
        }

        /**
         * Attaches the captured context, delivers the signal, then puts back whatever the thread
         * had before, even if the signal throws; prev may be null, which leaves the thread with no
         * context again.
         */
        private void attached(Runnable signal) {
            TraceContext prev = TraceContextManager.getLocalContext();
            TraceContextManager.attach(ctx);
            try {
                signal.run();
            } finally {
                TraceContextManager.attach(prev);
            }
        }
    }
}
