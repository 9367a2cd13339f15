package org.solmerio.engine.core.stream;

import java.util.stream.Stream;

/**
 * Builder class for {@link IStreamWithException}.
 *
 * @param <T> the type of emitting streams
 */
public final class StreamWithExceptionBuilder<T> {

	private final Stream<T> stream;

	StreamWithExceptionBuilder(Stream<T> stream) {
		this.stream = stream;
	}

	public <E extends Exception> IStreamWithException<T, E> withException(Class<E> exceptionType) {
		// stream::close becomes the close handler, so closing the source closes the wrapped Stream
		// and runs its onClose actions.
		return IStreamWithException.of(IStreamSource.ofSpliterator(stream.spliterator(), stream::close, exceptionType));
	}
}
