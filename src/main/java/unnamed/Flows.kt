/*
 * Coroutine and flow glue: the small flows and collectors that the store, the constraint tracker
 * and the window layout build on.
 */
package unnamed

import android.app.job.JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Suspending one-argument function type on untyped values; any lambda of this shape fits it.
 */
typealias DataTransform = suspend (Any?) -> Any?

typealias KeySelector = (Any?) -> Any?
typealias KeyEquivalence = (Any?, Any?) -> Boolean
/**
 * Called as (accumulator, item) and returns the new accumulator, which the kind 2 collector stores
 * back into its FoldState.
 */
typealias FoldOperation = suspend (Any?, Any?) -> Any?

class FoldState(@JvmField var value: Any?)

fun interface SuspendSupplier {
    suspend fun get(): Any?
}

object AppScope {
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings or the scope.
     * Children run on Dispatchers.Default unless they ask for another dispatcher.
     */
    @JvmField val instance = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}

/**
 * The value and kind arguments are not kept. Invoking awaits the deferred and returns its result,
 * or rethrows its failure; the argument passed in is ignored.
 */
class AwaitBlock(@JvmField val deferred: Deferred<*>, value: Any?, kind: Int) :
    suspend (Any?) -> Any? {
    override suspend fun invoke(scope: Any?): Any? = deferred.await()
}

/**
 * Tags each item with the index of its source flow, so a single channel fed by several flows still
 * tells them apart. send suspends while the channel is full.
 */
class IndexedCollector(@JvmField val channel: SendChannel<Any?>, @JvmField val index: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = channel.send(IndexedValue(index, value))
}

/** Kind 1 passes an item only when its key differs from the previous one; kind 2 emits each fold. */
class ForwardingCollector(
    @JvmField val downstream: FlowCollector<Any?>,
    @JvmField val state: Any?,
    @JvmField val action: Any?,
    @JvmField val kind: Int
) : FlowCollector<Any?> {
    /**
     * Holding the collector itself marks "nothing passed yet", so the first item always passes,
     * even when its key is null.
     */
    private var previous: Any? = this

    override suspend fun emit(value: Any?) {
        when (kind) {
            1 -> {
                val key = (state as KeySelector)(value)
                // previous changes only when an item passes, so every key is compared with the
                // last emitted key. Example: keys a, a, b pass the first a, drop the second and
                // pass b.
                if (previous === this || !(action as KeyEquivalence)(previous, key)) {
                    previous = key
                    downstream.emit(value)
                }
            }
            else -> {
                // The FoldState is shared and updated in place, so every running total lives in
                // one holder. Example: start 0, a summing operation, items 1, 2, 3 emit 1, 3, 6.
                val holder = state as FoldState
                holder.value = (action as FoldOperation)(holder.value, value)
                downstream.emit(holder.value)
            }
        }
    }
}

/**
 * One object acts as both the producer's scope and the channel that consumers read, with every
 * channel call forwarded to queue. The coroutine's end closes queue: normal completion closes it
 * plainly, and cancellation closes it with the cause.
 */
@OptIn(InternalCoroutinesApi::class)
class ProducerJob(context: CoroutineContext, private val queue: Channel<Any?>) :
    AbstractCoroutine<Unit>(context, true, true), ProducerScope<Any?>,
    ReceiveChannel<Any?> by queue, SendChannel<Any?> by queue {
    /**
     * Returning this sends items through the delegation into queue.
     */
    override val channel: SendChannel<Any?> get() = this
    override val isActive: Boolean get() = super.isActive

    /**
     * The queue is cancelled first, dropping buffered items and failing receivers. Then the
     * coroutine is cancelled with the same exception, which gets a default message when none is
     * given.
     */
    override fun cancel(cause: CancellationException?) {
        val exception = cause ?: CancellationException("Producer was cancelled")
        queue.cancel(exception)
        cancelCoroutine(exception)
    }

    @Deprecated("Hidden", level = DeprecationLevel.HIDDEN)
    override fun cancel(cause: Throwable?): Boolean {
        cancel(null as CancellationException?)
        return true
    }

    override fun onCompleted(value: Unit) {
        // A plain close still lets receivers drain the buffered items before iteration ends.
        queue.close()
    }

    override fun onCancelled(cause: Throwable, handled: Boolean) {
        // After the buffered items are drained, receivers get cause thrown.
        queue.close(cause)
    }
}

class ChannelFlowSource(
    @JvmField val block: suspend (Any?) -> Any?,
    @JvmField val context: CoroutineContext = EmptyCoroutineContext,
    @JvmField val capacity: Int = -3,
    @JvmField val onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
) : Flow<Any?> {
    /**
     * Each collect opens a fresh scope and hands the collector, together with this source, to
     * MethodCallHandler kind 4. collect returns only after every coroutine started in that scope
     * has ended, and a failure in one cancels the others.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) = coroutineScope {
        MethodCallHandler(collector, this@ChannelFlowSource, 4).invoke(this)
        // Discards whatever the handler returns, so collect yields Unit.
        Unit
    }
}

/** Kind 0 is onStart (first: action, second: upstream); 3 is takeWhile, 2 dropWhile (first: upstream). */
class FlowOperator(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Flow<Any?> {
    /**
     * Any kind other than 0 or 3 falls to dropWhile. Example: for upstream 1, 2, 3, 1 and the
     * predicate "below 3", takeWhile emits 1, 2, while dropWhile emits 3, 1.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) = when (kind) {
        0 -> (second as Flow<Any?>).onStart { (first as suspend (Any?) -> Any?)(this) }.collect(collector)
        3 -> (first as Flow<Any?>).takeWhile { (second as suspend (Any?) -> Any?)(it) as Boolean }.collect(collector)
        else -> (first as Flow<Any?>).dropWhile { (second as suspend (Any?) -> Any?)(it) as Boolean }.collect(collector)
    }
}

/** Kind 2: the state is not a FinalState. */
class FlowPredicate(kind: Int) : suspend (Any?) -> Any? {
    /**
     * The Boolean is returned as Any? so it fits the function slots that FlowOperator casts back
     * to Boolean.
     */
    override suspend fun invoke(state: Any?): Any? = state !is FinalState
}

/** Kind 1 maps a DataState to its value. */
class MappedFlow(kind: Int, @JvmField val upstream: Flow<Any?>) : Flow<Any?> {
    /**
     * A ReadErrorState ends collection by throwing its error. Any other item must be a DataState,
     * or the cast throws.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) = upstream.collect {
        (it as? ReadErrorState)?.let { state -> throw state.error }
        collector.emit((it as DataState).value)
    }
}

class CompletingFlow(@JvmField val upstream: Flow<Any?>, @JvmField val action: suspend (Any?, Throwable?) -> Unit) :
    Flow<Any?> {
    /**
     * The action runs after upstream ends. It gets null on normal completion and the cause on
     * failure or cancellation.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) = upstream.onCompletion(action).collect(collector)
}

/**
 * Kind 0 applies a chunk's status update, 3 runs a channel flow's block in its producer, 15 reports
 * ConstraintsNotMet for connectivity when a network controller hears nothing in time, and 17
 * consumes the store's update messages.
 */
class CoroutineBlock : suspend (Any?) -> Unit {
    /**
     * kind selects the branch in invoke. Kind 15 also needs second, which only the three-argument
     * constructor sets.
     */
    @JvmField val kind: Int
    @JvmField val first: Any?
    @JvmField var second: Any? = null

    constructor(first: Any?, kind: Int) {
        this.first = first
        this.kind = kind
    }

    constructor(first: Any?, second: Any?, kind: Int) : this(first, kind) {
        this.second = second
    }

    override suspend fun invoke(receiver: Any?) {
        when (kind) {
            0 -> ParallelTasks.chunkStatus(first as MethodCall)
            3 -> (first as ChannelFlowSource).block(receiver)
            15 -> {
                // If the ConstraintListener cancels this job before the timeout, nothing is sent.
                // Otherwise, with the default 1000 ms, a silent network reports ConstraintsNotMet
                // after one second. trySend never suspends and drops the value if the channel is
                // closed.
                delay((first as NetworkConstraintController).timeoutMs)
                (second as ProducerJob).trySend(ConstraintsNotMet(STOP_REASON_CONSTRAINT_CONNECTIVITY))
            }
            else -> {
                // Handles one message per pass, in queue order. The transform sees the current
                // stored value and runs in the sender's context. A write happens only when the
                // result is not equal to the old value, and every outcome, including a failed read
                // or write, completes the message's ack. The loop stops once remainingMessages
                // falls to zero.
                val actor = first as WriteActor
                do {
                    val message = actor.messageQueue.receive() as UpdateMessage
                    try {
                        val state = StoreLambda(actor.store, 2).invoke(null)
                        if (state is ReadErrorState) throw state.error
                        val value = (state as DataState).value
                        val updated = withContext(message.context) { message.transform(value) }
                        if (updated != value) actor.store.writeData(updated, true)
                        message.ack.complete(updated)
                    } catch (e: Throwable) {
                        message.ack.completeExceptionally(e)
                    }
                } while (actor.remainingMessages.count.decrementAndGet() != 0)
            }
        }
    }
}
